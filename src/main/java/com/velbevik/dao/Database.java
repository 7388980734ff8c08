/*
 * Base of the app database: builds SELECT statements from parts and forwards writes to the
 * writable SQLite database, which every method opens through getWritableDatabase. The shorter
 * query overloads pass null for joins and order, and the builder skips those parts.
 */
package com.velbevik.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;

import com.velbevik.tools.ErrorLogger;
import com.velbevik.tools.StringUtils;

/**
 * Query helpers over the app's SQLite database. Callers close the cursors they get.
 */
public abstract class Database extends SQLiteOpenHelper {
    public final Context context;

    protected Database(Context context, String name, int version) {
        super(context, name, null, version);
        this.context = context;
    }

    public Cursor query(String table, String joins, String[] columns, String where, String[] args, String orderBy) {
        // Example: table ZPICTURE, columns ZIDMTRIP and ZURL, where ZGUIDE=? and order ZIDMTRIP
        // give SELECT ZIDMTRIP, ZURL FROM ZPICTURE WHERE ZGUIDE=? ORDER BY ZIDMTRIP.
        StringBuilder sql = new StringBuilder("SELECT ").append(String.join(", ", columns)).append(" FROM ").append(table);
        if (!StringUtils.isEmpty(joins)) sql.append(' ').append(joins);
        if (!StringUtils.isEmpty(where)) sql.append(" WHERE ").append(where);
        if (!StringUtils.isEmpty(orderBy)) sql.append(" ORDER BY ").append(orderBy);
        return rawQuery(sql.toString(), args);
    }

    public Cursor query(String table, String[] columns, String where, String[] args, String orderBy) {
        return query(table, null, columns, where, args, orderBy);
    }

    public Cursor query(String table, String[] columns, String where, String[] args) {
        return query(table, null, columns, where, args, null);
    }

    public Cursor rawQuery(String sql, String[] args) {
        return getWritableDatabase().rawQuery(sql, args);
    }

    public boolean exists(String table, String where, String[] args) {
        Cursor cursor = null;
        try {
            // Selecting the constant 1 is enough, since the only thing read is whether a first row
            // exists.
            cursor = query(table, new String[]{"1"}, where, args);
            return cursor.moveToFirst();
        } finally {
            ErrorLogger.closeCursor(cursor);
        }
    }

    public long insert(String table, ContentValues values) {
        // Gives the new row id, or -1 when the insert fails.
        return getWritableDatabase().insert(table, null, values);
    }

    public int update(String table, String where, ContentValues values) {
        // No arguments are bound, so the where text must be complete.
        return getWritableDatabase().update(table, values, where, null);
    }

    public boolean delete(String table, String where, String[] args) {
        return getWritableDatabase().delete(table, where, args) > 0;
    }

    public boolean delete(String table, String where) {
        // A null where deletes every row of the table.
        return delete(table, where, null);
    }

    public void execute(String sql, Object[] args) {
        getWritableDatabase().execSQL(sql, args);
    }

    // -1 stands for NULL.
    public static int getNullableInt(Cursor cursor, int index) {
        // A stored -1 reads the same as NULL.
        return cursor.isNull(index) ? -1 : cursor.getInt(index);
    }
}
