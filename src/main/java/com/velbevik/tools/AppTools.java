package com.velbevik.tools;

import android.os.AsyncTask;

import com.velbevik.dao.services.SyncService;

/**
 * Holds app-wide actions; cancelOperations stops the running sync task through SyncService's
 * shared static reference.
 */
public final class AppTools {

    // Cancels the sync that is running, if any.
    public static void cancelOperations() {
        AsyncTask<?, ?, ?> sync = SyncService.running;
        // cancel(true) may interrupt the task's thread; a null reference means no sync is running.
        if (sync != null) sync.cancel(true);
    }
}
