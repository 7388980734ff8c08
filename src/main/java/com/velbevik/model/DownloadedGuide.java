/*
 * Loads every finished guide from ZGUIDE, sorted by name, into plain holders. A guide's title
 * falls back to the app name when its name is blank. Each call reads the table afresh, and nothing
 * is cached.
 */
package com.velbevik.model;

import android.content.res.Resources;
import android.database.Cursor;

import com.friendly_corsica.guide.R;
import com.velbevik.dao.Database;
import com.velbevik.tools.ErrorLogger;
import com.velbevik.tools.StringUtils;

import java.util.ArrayList;

/**
 * A guide whose download has finished (ZGUIDE.ZISDOWNLOADED).
 */
public final class DownloadedGuide {
    private int id;
    private String name, icon;
    /**
     * Public, and set only by loadAll; it holds ZCONTENT as stored, possibly null.
     */
    public String content;

    public static ArrayList<DownloadedGuide> loadAll(Database db) {
        ArrayList<DownloadedGuide> guides = new ArrayList<>();
        Cursor cursor = null;
        try {
            // The column order here fixes the indexes read below; an exception from the query
            // reaches the caller after the cursor is closed.
            cursor = db.query("ZGUIDE", new String[]{"ZIDMTRIP", "ZNAME", "ZICON", "ZCONTENT"}, "ZISDOWNLOADED = 1", new String[0], "ZNAME");
            while (cursor.moveToNext()) {
                DownloadedGuide guide = new DownloadedGuide();
                guide.id = cursor.getInt(0);
                guide.name = cursor.getString(1);
                guide.icon = cursor.getString(2);
                guide.content = cursor.getString(3);
                guides.add(guide);
            }
        } finally {
            ErrorLogger.closeCursor(cursor);
        }
        return guides;
    }

    public int getId() {
        return id;
    }

    // A guide without a name is the app's own.
    public String getTitle(Resources resources) {
        // Blank covers both null and whitespace-only names, so such guides show the app name.
        return StringUtils.isBlank(name) ? resources.getString(R.string.app_name) : name;
    }

    public String getIcon() {
        return icon;
    }
}
