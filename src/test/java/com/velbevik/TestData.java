/*
 * Shared helpers for the Robolectric tests. They insert rows through the app's Database, load the
 * bundled sample guide as the app would after a download, and pump the main looper until a
 * condition holds.
 */
package com.velbevik;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.os.Looper;

import com.velbevik.dao.Database;
import com.velbevik.dao.DatabaseHelper;
import com.velbevik.files.FilePaths;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

public final class TestData {

    // Puts a row in through the app's database: insert(db, "ZTABLE", "COLUMN", value, …).
    public static void insert(Database db, String table, Object... columnsAndValues) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            // Keys sit at even indexes and their values at the next odd index. Every non-null
            // value is stored as its toString, so numbers go in as text. A list of odd length
            // throws ArrayIndexOutOfBoundsException on its last key.
            values.put((String) columnsAndValues[i], columnsAndValues[i + 1] == null ? null : columnsAndValues[i + 1].toString());
        }
        db.insert(table, values);
    }

    // Loads the sample guide 175's trip data from stubs/ as the app does offline, marked downloaded.
    public static DatabaseHelper loadSampleGuide(Context context) throws Exception {
        String dir = FilePaths.getInstance(context).getTripDataDir();
        // Files.copy refuses an existing target, so a second call within the same test throws
        // FileAlreadyExistsException.
        Files.copy(new File("stubs/guideservice/files/Guides_data/175/trip_data.json").toPath(), new File(dir, "175_trip_data.json").toPath());
        DatabaseHelper db = DatabaseHelper.getInstance(context);
        db.downloadTrip(new String[]{"en"}, 175, dir, false, true, false, null, null, new double[]{1, 0});
        db.execute("UPDATE ZGUIDE SET ZISDOWNLOADED=1", new Object[0]);
        return db;
    }

    // Runs the main looper until the condition holds (background tasks post their results there).
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Polls every 10 ms for at most 10 seconds. Each pass first idles the paused main looper,
        // so that results posted to it have run before the condition is checked.
        for (long end = System.currentTimeMillis() + 10000; ; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
        }
    }
}
