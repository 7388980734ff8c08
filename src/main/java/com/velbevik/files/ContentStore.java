/*
 * Installs the parts of a guide: finishing the trip data, copying the bundled wiki and pictures
 * from assets, and fetching maps, streets and metro from the data host. Fetched and copied files
 * land in the folders that FilePaths gives and then go through CommonUtils.unzip. The finishing
 * steps set flags in the database and in AppSettings.
 */
package com.velbevik.files;

import android.content.ContentValues;
import android.content.Context;

import com.velbevik.dao.DatabaseHelper;
import com.velbevik.dao.entity.GuideItem;
import com.velbevik.model.ProgressCallback;
import com.velbevik.network.client.HttpClient;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.CommonUtils;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Installs the parts of a guide into their folders, from the data host or from the app's assets.
 */
public final class ContentStore {
    private static final String GUIDES_URL = "https://data.travelguide.example/Guides_data/";

    /**
     * Marks the guide as downloaded and fetches its documents index, whose documents are then
     * pending. False when the trip data holds no such guide.
     */
    public static boolean finishTripData(int guideId, Context context) throws Exception {
        ContentValues values = new ContentValues();
        values.put("ZISDOWNLOADED", 1);
        // Zero rows changed means no ZGUIDE row has ZIDMTRIP equal to the id.
        if (DatabaseHelper.getInstance(context).update("ZGUIDE", "ZIDMTRIP=" + guideId, values) <= 0) return false;
        // Only a download reported as successful sets the flag; a failed one still returns true.
        if (HttpClient.download(GUIDES_URL + guideId + "/documents.json", FilePaths.getInstance(context).getDocumentsPath(-1), context)) {
            AppSettings.setDocumentsFlag(context, -1, true);
        }
        return true;
    }

    public static boolean installBundledWiki(Context context, ProgressCallback listener) throws Exception {
        FilePaths paths = FilePaths.getInstance(context);
        return installAsset(context, "wikipedia.zip", paths.getWikiDir() + "/" + FilePaths.getWikiFileName(false), listener);
    }

    public static boolean installBundledPictures(int guideId, Context context, ProgressCallback listener) throws Exception {
        // The asset and the target file share the name pictures_<id>.zip, e.g. pictures_12.zip.
        return installAsset(context, "pictures_" + guideId + ".zip", FilePaths.getInstance(context).getPicturesDir() + "/pictures_" + guideId + ".zip", listener);
    }

    public static boolean finishPictures(int guideId, Context context) {
        // A per-guide settings key, e.g. pictures_done_12 for guide 12.
        AppSettings.getInstance(context).putBoolean("pictures_done_" + guideId, true);
        return true;
    }

    public static boolean installMaps(Context context, ProgressCallback listener, GuideItem guide) throws Exception {
        // Unlike the other fetch methods, this one takes the guide id from guide itself.
        return fetch(GUIDES_URL + guide.id + "/maps.zip", FilePaths.getInstance(context).getMapsDir() + "/maps.zip", listener, guide);
    }

    public static boolean installStreets(int guideId, Context context, ProgressCallback listener, GuideItem guide) throws Exception {
        return fetch(GUIDES_URL + guideId + "/streets.zip", FilePaths.getInstance(context).getMapsDir() + "/streets.zip", listener, guide);
    }

    public static boolean installMetro(int guideId, Context context, ProgressCallback listener, GuideItem guide) throws Exception {
        // For guide 12, metro_12.png is fetched from the guide's folder and saved at the path
        // FilePaths gives for that guide.
        return fetch(GUIDES_URL + guideId + "/metro_" + guideId + ".png", FilePaths.getInstance(context).getMetroFile(guideId).getPath(), listener, guide);
    }

    // Downloads the file and, when it is an archive, extracts it where it lies.
    private static boolean fetch(String url, String path, ProgressCallback listener, GuideItem guide) throws Exception {
        // A failed download returns false before anything is unpacked.
        if (!HttpClient.download(url, path, null)) return false;
        CommonUtils.unzip(path, listener, guide);
        return true;
    }

    private static boolean installAsset(Context context, String asset, String path, ProgressCallback listener) throws Exception {
        // Both streams close at the end of this block, so the copy is complete on disk before
        // unzip reads it.
        try (InputStream in = context.getAssets().open(asset); OutputStream out = new FileOutputStream(path)) {
            CommonUtils.copy(in, out);
        }
        // No guide is passed to unzip for bundled assets.
        CommonUtils.unzip(path, listener, null);
        return true;
    }
}
