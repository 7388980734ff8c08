/*
 * Reads and writes the itinerary row of ZITINERARY through DatabaseHelper. load takes the row with
 * the lowest Z_PK, or returns an unsaved object with id -1. save updates that row when given its
 * positive id and inserts a row otherwise, so passing the id from load keeps a single row.
 */
package com.velbevik.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.velbevik.dao.DatabaseHelper;
import com.velbevik.tools.ErrorLogger;

/**
 * The user's itinerary (ZITINERARY).
 */
public final class Itinerary {
    /**
     * -1 marks an itinerary that isn't in the table yet; save treats any id of 0 or less as new.
     */
    public int id = -1;
    public String name, ref;

    // The itinerary, or a new unnamed one (id -1) when there is none yet.
    public static Itinerary load(DatabaseHelper db) {
        Itinerary itinerary = new Itinerary();
        Cursor cursor = null;
        try {
            // The LIMIT is carried in the order-by argument, so only the first row by Z_PK is
            // fetched.
            cursor = db.query("ZITINERARY", new String[]{"Z_PK", "ZNAME", "ZREF"}, null, null, "Z_PK LIMIT 1");
            if (cursor.moveToFirst()) {
                itinerary.id = cursor.getInt(0);
                itinerary.name = cursor.getString(1);
                itinerary.ref = cursor.getString(2);
            }
        } finally {
            ErrorLogger.closeCursor(cursor);
        }
        return itinerary;
    }

    // Names the itinerary of this id, or a new one when the id is not positive.
    public static boolean save(DatabaseHelper db, String name, int id, String ref) {
        ContentValues values = new ContentValues();
        values.put("ZNAME", name);
        values.put("ZREF", ref);
        // Returns false when no row has that id, and doesn't fall back to an insert.
        if (id > 0) return db.update("ZITINERARY", "Z_PK=" + id, values) > 0;
        return db.insert("ZITINERARY", values) > 0;
    }

    public static void persist(DatabaseHelper db) {
        // Delegates to db.flush; no itinerary state is involved.
        db.flush();
    }
}
