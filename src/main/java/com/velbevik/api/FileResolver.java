/*
 * Builds a file's address on the data host from the host root, the folder, a slash and the name.
 */
package com.velbevik.api;

import android.content.Context;

public final class FileResolver {

    // The address of a file of the given folder on the data host.
    public static String resolveUrl(String name, String folder, Context context) {
        return "https://data.travelguide.example/" + folder + "/" + name;
    }
}
