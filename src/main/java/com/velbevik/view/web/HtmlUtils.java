/*
 * Builds small HTML fragments by wrapping text in a font tag with a colour, or in a bold tag.
 */
package com.velbevik.view.web;

public final class HtmlUtils {

    public static String colorize(String text, String colorHex) {
        return "<font color=\"" + colorHex + "\">" + text + "</font>";
    }

    public static String highlight(String text) {
        return "<b>" + text + "</b>";
    }
}
