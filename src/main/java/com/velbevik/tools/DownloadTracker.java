/*
 * Records the latest outcome of each download step, one value per tag, both in its own preferences
 * and in the log.
 */
package com.velbevik.tools;

import android.content.Context;
import android.util.Log;

/**
 * Keeps the outcome of each download step in the "download_reports" preferences, under the step's
 * tag: "ok", "failed", or "cancelled" when the download had stopped running.
 */
public final class DownloadTracker {

    public static void report(String tag, boolean success, boolean running, Context context, String extra) {
        // Cancellation wins over success, so a step that succeeded after running turned false is
        // still stored as cancelled; extra text follows a space, as in failed 404, and a later
        // report under the same tag overwrites the earlier one.
        String outcome = !running ? "cancelled" : success ? "ok" : "failed";
        if (!StringUtils.isEmpty(extra)) outcome += " " + extra;
        context.getSharedPreferences("download_reports", Context.MODE_PRIVATE).edit().putString(tag, outcome).apply();
        Log.i("DownloadTracker", tag + ": " + outcome);
    }
}
