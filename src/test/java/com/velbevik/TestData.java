package com.velbevik;

import android.content.ContentValues;

import com.velbevik.dao.Database;

// Puts a row in through the app's database: insert(db, "ZTABLE", "COLUMN", value, …).
public final class TestData {

    public static void insert(Database db, String table, Object... columnsAndValues) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            values.put((String) columnsAndValues[i], columnsAndValues[i + 1] == null ? null : columnsAndValues[i + 1].toString());
        }
        db.insert(table, values);
    }
}
