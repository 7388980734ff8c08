/*
 * A map marker built from a JSON record and stored as a ZPOI row keyed by its share id. The
 * constructor copies the record's fields and defaults a missing score to 0. save writes the fields
 * back together with the sync flags, updating the matching row or inserting a new one.
 */
package com.velbevik.model;

import android.content.ContentValues;
import android.content.Context;

import com.velbevik.dao.DatabaseHelper;

import org.json.JSONObject;

/**
 * A point of interest of a guide (ZPOI).
 */
public final class PointOfInterest extends MapMarker {
    public int id, cityId, shareId;

    public PointOfInterest(JSONObject record) {
        // Missing coordinates give NaN through optDouble; shareId and cityId stay 0, because the
        // record isn't read for them.
        super(record.optDouble("latitude"), record.optDouble("longitude"));
        id = record.optInt("id");
        name = record.optString("name");
        score = (float) record.optDouble("score", 0);
        iconPath = record.optString("icon");
        enabled = true;
    }

    /**
     * Inserts the point, or updates the row of the same share id. A point changed here
     * (changedLocally) waits for the next sync; notify is not used by the table.
     */
    public static void save(PointOfInterest poi, boolean changedLocally, boolean notify, Context context) {
        ContentValues values = new ContentValues();
        values.put("ZIDMTRIP", poi.id);
        values.put("ZIDSHARE", poi.shareId);
        values.put("ZNAME", poi.name);
        values.put("ZCITY", poi.cityId);
        values.put("ZCATEGORY", poi.categoryId);
        values.put("ZLATITUDE", poi.latitude);
        values.put("ZLONGITUDE", poi.longitude);
        values.put("ZSCORE", poi.score);
        values.put("ZICON", poi.iconPath);
        // The flag is negated, so a point that came from the server (changedLocally false) gets
        // the synced flags.
        DatabaseHelper.putSyncFlags(!changedLocally, values);
        DatabaseHelper db = DatabaseHelper.getInstance(context);
        // The update comes first and the insert runs only when no row matched, so saving twice
        // with the same share id keeps one row.
        if (db.update("ZPOI", "ZIDSHARE=" + poi.shareId, values) <= 0) db.insert("ZPOI", values);
    }
}
