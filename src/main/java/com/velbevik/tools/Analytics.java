/*
 * Writes screen, page and event hits to the Android log at info level; nothing is sent or stored.
 * init records the activity's simple class name as a screen.
 */
package com.velbevik.tools;

import android.app.Activity;
import android.util.Log;

/**
 * Screen, page and event tracking. Hits go to the log under the "Analytics" tag.
 */
public final class Analytics {
    private static final String TAG = "Analytics";

    public static void init(Activity activity) {
        trackScreen(activity.getClass().getSimpleName());
    }

    public static void trackScreen(String screen) {
        Log.i(TAG, "screen " + screen);
    }

    public static void trackPage(String page) {
        Log.i(TAG, "page " + page);
    }

    public static void trackEvent(String category, String action, String label) {
        // Null parts print as null: category sync, action done and no label give event
        // sync/done/null.
        Log.i(TAG, "event " + category + "/" + action + "/" + label);
    }
}
