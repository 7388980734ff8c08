/*
 * Resolves the app's storage locations under the files folder of the application context, with one
 * shared instance per application context. Each folder getter builds its path under the data
 * folder and creates the folder and any missing parents before returning the path, so callers can
 * write into it at once. The file-name helpers only build names keyed by guide id and don't touch
 * the disk.
 */
package com.velbevik.files;

import android.content.Context;

import java.io.File;

/**
 * Where the app keeps its files: the data folder (the app's files folder) and the folders in it.
 * A folder is made when asked for.
 */
public final class FilePaths {
    private static FilePaths instance;
    private final Context context;

    private FilePaths(Context context) {
        this.context = context;
    }

    public static synchronized FilePaths getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        // Application contexts are compared, not the passed context, so an activity and a service
        // of the same app get the same instance.
        if (instance == null || instance.context != appContext) instance = new FilePaths(appContext);
        return instance;
    }

    public String getDataDir() {
        return context.getFilesDir().getPath();
    }

    private String dir(String name) {
        File dir = new File(getDataDir(), name);
        // The result of mkdirs isn't checked, and it is false for a folder that already exists;
        // the path is returned either way.
        dir.mkdirs();
        return dir.getPath();
    }

    public String getTripDataDir() {
        return dir("trip_data");
    }

    public String getWikiDir() {
        return dir("wiki");
    }

    public String getPicturesDir() {
        return dir("pictures");
    }

    public String getImagesDir() {
        return dir("images");
    }

    public String getMapsDir() {
        return dir("maps");
    }

    public String getArticlesDir() {
        return dir("articles");
    }

    public static String getWikiFileName(boolean preview) {
        return preview ? "wikipedia_preview.zip" : "wikipedia.zip";
    }

    public String getWallpaperName(int guideId) {
        return "wallpaper_" + guideId + ".png";
    }

    // The documents index of a guide (-1: the app's own).
    public String getDocumentsPath(int guideId) {
        // Built by string concatenation, so no folder is made here; guide -1 gives
        // documents_-1.json in the data folder.
        return getDataDir() + "/documents_" + guideId + ".json";
    }

    public File getMapFile(int guideId) {
        // Goes through getMapsDir, so asking for the file creates the maps folder but not the
        // file; guide 12 gives maps/12.map.
        return new File(getMapsDir(), guideId + ".map");
    }

    public File getMetroFile(int guideId) {
        return new File(getMapsDir(), "metro_" + guideId + ".png");
    }
}
