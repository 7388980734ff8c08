/*
 * Syncs the signed-in user's data on a background task: start launches sync, which replaces the
 * ZVOYAGE rows and the group info with the server's answer. The task is kept in running so it can
 * be cancelled, and sync checks for cancellation once the request returns.
 */
package com.velbevik.dao.services;

import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;

import com.velbevik.api.VoyageRequests;
import com.velbevik.dao.DatabaseHelper;
import com.velbevik.model.GroupInfo;
import com.velbevik.network.client.HttpResponse;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.ErrorLogger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Brings the signed-in user's voyages (with their transports) and group info from the server.
 */
public final class SyncService {
    // The sync in progress, which AppTools.cancelOperations cancels.
    public static volatile AsyncTask<Void, Void, Boolean> running;

    public static void start(Context context) {
        // The application context keeps the task from holding a screen alive.
        final Context appContext = context.getApplicationContext();
        // Each start replaces the reference, so a cancel reaches only the newest task.
        running = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                // When the user is not signed in, this gives false without any request.
                return AppSettings.isLoggedIn(appContext) && sync(appContext);
            }
        };
        // The pool executor lets this run beside other tasks instead of waiting in the serial
        // queue.
        running.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    static boolean sync(Context context) {
        try {
            HttpResponse<String> response = VoyageRequests.getUserVoyages(context);
            if (response == null || response.statusCode != 200 || running.isCancelled()) return false;
            JSONObject answer = new JSONObject(response.body);
            DatabaseHelper db = DatabaseHelper.getInstance(context);
            // A null where clears the whole table, so voyages no longer on the server disappear.
            db.delete("ZVOYAGE", null);
            JSONArray voyages = answer.getJSONArray("voyages");
            for (int i = 0; i < voyages.length(); i++) {
                JSONObject voyage = voyages.getJSONObject(i);
                ContentValues values = new ContentValues();
                values.put("ZIDMTRIP", voyage.getInt("id"));
                values.put("ZNAME", voyage.optString("name"));
                values.put("ZGROUPID", voyage.optInt("group_id"));
                values.put("ZISMAIN", voyage.optBoolean("is_main") ? 1 : 0);
                // Transports are kept as JSON text, and as "[]" when the voyage has none.
                values.put("ZTRANSPORTS", voyage.optJSONArray("transports") == null ? "[]" : voyage.getJSONArray("transports").toString());
                db.insert("ZVOYAGE", values);
            }
            GroupInfo.deleteAll(db);
            GroupInfo.save(db, answer.optJSONArray("group_info"), AppSettings.getInstance(context).getCredentials(context).id, true);
            return true;
        } catch (Exception e) {
            ErrorLogger.log(e, false);
            return false;
        }
    }
}
