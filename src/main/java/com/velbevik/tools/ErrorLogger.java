/*
 * Shared helpers: logging exceptions under one tag, closing cursors, reading colors and date
 * formats, a device id kept in the settings, and pattern checks for links and email addresses.
 */
package com.velbevik.tools;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.util.Patterns;

import java.text.DateFormat;
import java.util.UUID;

/**
 * Logging and small checks shared by the whole app.
 */
public final class ErrorLogger {
    private static final String TAG = "Guide";

    /**
     * Logs an exception. A reported exception is logged as an error, any other as a warning.
     */
    public static void log(Throwable t, boolean report) {
        // String.valueOf lets a null throwable be logged as null instead of throwing.
        if (report) Log.e(TAG, String.valueOf(t), t);
        else Log.w(TAG, String.valueOf(t), t);
    }

    public static void logError(Throwable t, String tag, String message) {
        Log.e(tag, message, t);
    }

    public static void closeCursor(Cursor cursor) {
        // Accepts null and already-closed cursors, so finally blocks can call it whatever happened
        // in their try.
        if (cursor != null && !cursor.isClosed()) cursor.close();
    }

    public static int getColor(Context context, int colorId) {
        return ContextCompat.getColor(context, colorId);
    }

    public static String getLogTag(Context context) {
        return TAG + ":" + context.getPackageName();
    }

    // A random id made on first use and kept in the settings.
    public static String getUdid(Context context) {
        // Stored in the settings, so the id lasts as long as the app's data.
        AppSettings settings = AppSettings.getInstance(context);
        String udid = settings.getString("udid", null);
        // Made only when missing or empty, so later calls return the same id.
        if (StringUtils.isEmpty(udid)) {
            udid = UUID.randomUUID().toString();
            settings.put("udid", udid);
        }
        return udid;
    }

    public static boolean isValidLink(String url) {
        // Blank input is rejected before the pattern is tried.
        return !StringUtils.isBlank(url) && Patterns.WEB_URL.matcher(url).matches();
    }

    public static boolean isValidEmail(String email) {
        return !StringUtils.isBlank(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static DateFormat getDateFormat(Context context) {
        return android.text.format.DateFormat.getDateFormat(context);
    }

    // Reports are worth making while warnings of the app's tag are logged.
    public static boolean isEnabled(Context context) {
        // Depends on the log level set for the tag on the device, not on any app setting.
        return Log.isLoggable(TAG, Log.WARN);
    }
}
