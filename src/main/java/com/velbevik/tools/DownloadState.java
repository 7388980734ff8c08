/*
 * Answers download-state questions from settings flags and from the map files on disk. A pending
 * update is one int setting holding a guide id, with 0 meaning none. The picture flags and the
 * file checks are kept per guide id.
 */
package com.velbevik.tools;

import android.content.Context;

import com.velbevik.dao.DatabaseHelper;
import com.velbevik.files.FilePaths;

import java.util.Currency;
import java.util.Locale;

/**
 * What a guide download still has to do, read from the settings and the files on disk.
 */
public final class DownloadState {
    static final String PENDING_UPDATE = "pending_update_guide";

    /**
     * Whether an update is waiting: for this guide when forGuide is set, else for any guide.
     */
    public static boolean hasPendingUpdate(Context context, boolean forGuide, int guideId) {
        int pending = AppSettings.getInstance(context).getInt(PENDING_UPDATE);
        // With 5 pending, guide 5 gives true and guide 3 false; without forGuide, any non-zero
        // value gives true.
        return forGuide ? pending == guideId : pending != 0;
    }

    public static void clearPendingUpdate(Context context) {
        // Once the key is removed it reads as 0, so no update is pending.
        AppSettings.getInstance(context).remove(PENDING_UPDATE);
    }

    // ContentStore.finishPictures marks the pictures of a guide as complete.
    public static boolean needsPictures(Context context, int guideId) {
        return !AppSettings.getInstance(context).getBoolean("pictures_done_" + guideId);
    }

    public static boolean hasValidMaps(Context context, int guideId) {
        // length is 0 for a missing file as well as an empty one, so both count as absent.
        return FilePaths.getInstance(context).getMapFile(guideId).length() > 0;
    }

    public static boolean isMetroInstalled(Context context, int guideId, DatabaseHelper db) {
        return FilePaths.getInstance(context).getMetroFile(guideId).length() > 0;
    }

    // A locale with no country has no currency of its own: USD stands for it.
    public static Currency currencyOf(Locale locale) {
        try {
            // The currency comes from the locale's country: France gives EUR.
            return Currency.getInstance(locale);
        } catch (IllegalArgumentException e) {
            return Currency.getInstance("USD");
        }
    }
}
