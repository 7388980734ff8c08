/*
 * Holds the app's one SQLite database, guide.db, and creates all its tables from SCHEMA on first
 * open. downloadTrip fills the guide tables from a trip data file in one transaction and then
 * hands the points of interest to ContentDownloader. The other methods read and write single
 * tables such as ZPICTURE, ZDOWNLOADRECORD and ZUSER_POI_RELATIONS. It is reached only through
 * getInstance, since the constructor is private. saveDownloadRecord and getDownloadRecords keep
 * the download bookkeeping, and the map they produce is what DownloadRecord.needsDownload takes.
 */
package com.velbevik.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.friendly_corsica.guide.R;
import com.velbevik.dao.entity.GuideItem;
import com.velbevik.dao.entity.record.DownloadRecord;
import com.velbevik.dao.entity.record.PictureEntry;
import com.velbevik.dao.services.download.ContentDownloader;
import com.velbevik.model.ProgressCallback;
import com.velbevik.network.client.HttpClient;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.ErrorLogger;
import com.velbevik.tools.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The app database: the Z-tables of the guides and the user's own rows.
 */
public final class DatabaseHelper extends Database {
    /**
     * Shared across threads through the synchronized getInstance, and replaced when the
     * application context changes.
     */
    private static DatabaseHelper instance;

    /**
     * Every table has Z_PK as its key, and most carry ZIDMTRIP, the id from the trip data, which
     * downloadTrip uses to replace rows. ZDESCRIPTION allows one row per ZPOIIDLOCAL and ZLANGUAGE
     * pair, so a second insert of the same pair fails.
     */
    private static final String[] SCHEMA = {
            "CREATE TABLE ZLANGUAGE (Z_PK INTEGER PRIMARY KEY, ZIDMTRIP INTEGER, ZCODE TEXT, ZNAME TEXT, ZUSERLANGUAGE INTEGER DEFAULT 0)",
            "CREATE TABLE ZLANGUAGECONFITEM (Z_PK INTEGER PRIMARY KEY, ZIDMTRIP INTEGER, ZLANGUAGECONF INTEGER, ZLANGUAGE INTEGER, ZDEFAULTLANGUAGE INTEGER DEFAULT 0)",
            "CREATE TABLE ZGUIDE (Z_PK INTEGER PRIMARY KEY, ZIDMTRIP INTEGER, ZNAME TEXT, ZGUIDETYPE TEXT, ZLANGUAGECONF INTEGER, ZISSELECTED INTEGER DEFAULT 0, ZISDOWNLOADED INTEGER DEFAULT 0, ZICON TEXT, ZCONTENT TEXT)",
            "CREATE TABLE ZCITY (Z_PK INTEGER PRIMARY KEY, ZIDMTRIP INTEGER, ZNAME TEXT, ZGUIDE INTEGER, ZREGIONTYPE INTEGER, ZCURRENCY INTEGER)",
            "CREATE TABLE ZREGIONTYPE (Z_PK INTEGER PRIMARY KEY, ZIDMTRIP INTEGER, ZSKU TEXT)",
            "CREATE TABLE ZCURRENCY (Z_PK INTEGER PRIMARY KEY, ZIDMTRIP INTEGER, ZNAME TEXT, ZLONGNAME TEXT, ZSYMBOL TEXT, ZRATE REAL)",
            "CREATE TABLE ZARTICLECATEGORY (Z_PK INTEGER PRIMARY KEY, ZIDMTRIP INTEGER, ZNAME TEXT, ZSKU TEXT)",
            "CREATE TABLE ZARTICLE (Z_PK INTEGER PRIMARY KEY, ZIDMTRIP INTEGER, ZTITLE TEXT, ZARTICLECATEGORY INTEGER, ZSUPERARTICLE INTEGER, ZGUIDE INTEGER, ZCITY INTEGER, ZPOSITION INTEGER)",
            "CREATE TABLE ZDESCRIPTION (Z_PK INTEGER PRIMARY KEY, ZIDMTRIP INTEGER, ZARTICLE INTEGER, ZPOI INTEGER, ZPOIIDSHARE INTEGER, ZPOIIDLOCAL TEXT, ZLANGUAGE TEXT, ZTEXTHTML TEXT, ZSUBJECT TEXT, ZEXTERNALLINK TEXT, ZCREATEDAT INTEGER, ZUPDATEDAT INTEGER, ZSYNCED INTEGER, UNIQUE (ZPOIIDLOCAL, ZLANGUAGE))",
            "CREATE TABLE ZTRANSLATION (Z_PK INTEGER PRIMARY KEY, ZIDMTRIP INTEGER, ZMODELTYPE TEXT, ZMODELID INTEGER, ZLANGUAGE TEXT, ZNAME TEXT)",
            "CREATE TABLE ZSOURCE (Z_PK INTEGER PRIMARY KEY, ZIDMTRIP INTEGER, ZMODELTYPE TEXT, ZMODELID INTEGER, ZSOURCETYPE INTEGER)",
            "CREATE TABLE ZSOURCETYPE (Z_PK INTEGER PRIMARY KEY, ZIDMTRIP INTEGER, ZNAME TEXT)",
            "CREATE TABLE ZANCILLARY (Z_PK INTEGER PRIMARY KEY, ZIDMTRIP INTEGER, ZSOURCETYPE INTEGER, ZAFFILIATE_ID TEXT, ZISCUSTOM INTEGER DEFAULT 0)",
            "CREATE TABLE ZGROUPINFO (Z_PK INTEGER PRIMARY KEY, ZGROUPID INTEGER, ZUSER INTEGER, ZNAME TEXT, ZPHONE TEXT, ZEMAIL TEXT, ZWEBSITE TEXT, ZDESCRIPTION TEXT, ZFB_PAGE TEXT,"
                    + " ZPICTURE_BIG TEXT, ZPICTURE_BIG_X2 TEXT, ZPICTURE_APP TEXT, ZIDSHARE INTEGER, ZADDRESS1 TEXT, ZTWPAGE TEXT, ZADDRESS2 TEXT, ZCITY TEXT, ZCOUNTRY TEXT, ZZIP TEXT,"
                    + " ZFORWARD_EMAIL TEXT, ZHAS_REVIEW_ACTIVITIES INTEGER, ZGROUPCONTACTS TEXT, ZOFFICEID TEXT, ZCORPORATEID TEXT, ZLANGUAGE TEXT)",
            "CREATE TABLE ZGROUPANCILLARY (Z_PK INTEGER PRIMARY KEY, ZIDMTRIP INTEGER, ZGROUPID INTEGER)",
            "CREATE TABLE ZVOYAGE (Z_PK INTEGER PRIMARY KEY, ZIDMTRIP INTEGER, ZNAME TEXT, ZGROUPID INTEGER, ZISMAIN INTEGER DEFAULT 0, ZTRANSPORTS TEXT)",
            "CREATE TABLE ZOPERATIONHOURS (Z_PK INTEGER PRIMARY KEY, ZIDMTRIP INTEGER, ZPOI INTEGER, ZMONDAY INTEGER DEFAULT 0, ZTUESDAY INTEGER DEFAULT 0, ZWEDNESDAY INTEGER DEFAULT 0,"
                    + " ZTHURSDAY INTEGER DEFAULT 0, ZFRIDAY INTEGER DEFAULT 0, ZSATURDAY INTEGER DEFAULT 0, ZSUNDAY INTEGER DEFAULT 0, ZSTARTTIMEHOUR INTEGER, ZSTARTTIMEMIN INTEGER,"
                    + " ZENDTIMEHOUR INTEGER, ZENDTIMEMIN INTEGER, ZSTATE TEXT, ZRANGETYPE TEXT, ZONDATE INTEGER, ZENDDATE INTEGER, ZSTARTDATE INTEGER)",
            "CREATE TABLE ZPOI (Z_PK INTEGER PRIMARY KEY, ZIDMTRIP INTEGER, ZIDSHARE INTEGER, ZIDLOCAL TEXT, ZNAME TEXT, ZCITY INTEGER, ZCATEGORY INTEGER, ZLATITUDE REAL, ZLONGITUDE REAL,"
                    + " ZSCORE REAL, ZICON TEXT, ZSYNCED INTEGER, ZUPDATEDAT INTEGER)",
            "CREATE TABLE ZUSER_POI_RELATIONS (Z_PK INTEGER PRIMARY KEY, ZPOI_SHARE_ID INTEGER, ZMODELID INTEGER, ZPOSITION INTEGER)",
            "CREATE TABLE ZITINERARY (Z_PK INTEGER PRIMARY KEY, ZNAME TEXT, ZREF TEXT)",
            "CREATE TABLE ZPICTURE (Z_PK INTEGER PRIMARY KEY, ZIDMTRIP INTEGER, ZGUIDE INTEGER, ZURL TEXT)",
            "CREATE TABLE ZDOWNLOADRECORD (Z_PK INTEGER PRIMARY KEY, ZGUIDEID INTEGER, ZTYPE TEXT, ZTAG TEXT, ZGROUPID INTEGER, ZITEMID INTEGER, ZPENDING INTEGER, ZDOWNLOADEDAT INTEGER)",
            "CREATE TABLE ZWEATHER (Z_PK INTEGER PRIMARY KEY, ZGUIDE INTEGER, ZCONTENT TEXT, ZUPDATEDAT INTEGER)"};

    private DatabaseHelper(Context context) {
        // Version 1: onCreate runs only when the file does not yet exist.
        super(context, "guide.db", 1);
    }

    // One helper for the application; a new application context (as in each test) gets a new one.
    public static synchronized DatabaseHelper getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        // Keeping the application context avoids holding an activity, and an identity comparison
        // decides whether the cached helper still fits.
        if (instance == null || instance.context != appContext) instance = new DatabaseHelper(appContext);
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Statements run in array order inside the transaction that SQLiteOpenHelper opens for
        // onCreate.
        for (String statement : SCHEMA) db.execSQL(statement);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void insertUserPoiRelation(int poiShareId, int modelId, int position) {
        ContentValues values = new ContentValues();
        values.put("ZPOI_SHARE_ID", poiShareId);
        values.put("ZMODELID", modelId);
        values.put("ZPOSITION", position);
        // Always adds a row, even when the same pair is already linked.
        insert("ZUSER_POI_RELATIONS", values);
    }

    // A row that came from the server is in sync; one changed here is not.
    public static void putSyncFlags(boolean synced, ContentValues values) {
        // Only ZPOI and ZDESCRIPTION have both ZSYNCED and ZUPDATEDAT, so these values belong in
        // rows of one of those tables.
        values.put("ZSYNCED", synced ? 1 : 0);
        values.put("ZUPDATEDAT", StringUtils.timestamp());
    }

    // Writes the journal back into the database file.
    public void flush() {
        try (Cursor cursor = rawQuery("PRAGMA wal_checkpoint(FULL)", null)) {
            cursor.moveToFirst();
        }
    }

    /**
     * Fetches a guide's trip data (when online, else the copy on disk) and puts its rows in the
     * Z-tables: each table's rows replace those of the same ZIDMTRIP, the points of interest go
     * through ContentDownloader.saveDescriptions, and the given languages become the user's.
     */
    public boolean downloadTrip(String[] languages, int guideId, String tripDataDir, boolean preview, boolean silent,
                                boolean online, ProgressCallback progress, GuideItem guide, double[] progressRange) throws Exception {
        // A preview reads 12_trip_data_preview.json for guide 12, instead of 12_trip_data.json.
        String name = preview ? "trip_data_preview.json" : "trip_data.json";
        File file = new File(tripDataDir, guideId + "_" + name);
        // Online or not, the existence test below decides, so a file left on disk from before
        // serves when offline.
        if (online) HttpClient.download("https://data.travelguide.example/Guides_data/" + guideId + "/" + name, file.getPath(), context);
        // Without the file, nothing in the database changes.
        if (!file.exists()) return false;
        JSONObject data = new JSONObject(CommonUtils.readFile(new FileInputStream(file)));
        JSONObject tables = data.optJSONObject("tables");
        SQLiteDatabase db = getWritableDatabase();
        // All table rows and the language flags commit together; an exception skips
        // setTransactionSuccessful, so endTransaction rolls them all back.
        db.beginTransaction();
        try {
            // Each key of tables names a Z-table, and its value is the array of rows to insert.
            for (Iterator<String> names = tables.keys(); names.hasNext(); ) {
                String table = names.next();
                JSONArray rows = tables.getJSONArray(table);
                for (int i = 0; i < rows.length(); i++) {
                    JSONObject row = rows.getJSONObject(i);
                    ContentValues values = new ContentValues();
                    for (Iterator<String> columns = row.keys(); columns.hasNext(); ) {
                        String column = columns.next();
                        // Every value is stored as text; SQLite's column affinity turns numeric
                        // text back into numbers in INTEGER and REAL columns, and JSON null
                        // becomes SQL NULL.
                        values.put(column, row.isNull(column) ? null : row.get(column).toString());
                    }
                    // Deleting by ZIDMTRIP first makes a re-download replace rows instead of
                    // duplicating them. Within one file, a later row with the same ZIDMTRIP
                    // replaces the earlier one, and rows without ZIDMTRIP are only added.
                    if (row.has("ZIDMTRIP")) db.delete(table, "ZIDMTRIP=?", new String[]{row.getString("ZIDMTRIP")});
                    db.insert(table, null, values);
                }
            }
            ContentValues userLanguage = new ContentValues();
            userLanguage.put("ZUSERLANGUAGE", 0);
            // Clearing every flag first leaves only the given codes marked. With languages en and
            // fr, exactly the rows whose ZCODE is en or fr end with 1, and an empty array leaves
            // none.
            db.update("ZLANGUAGE", userLanguage, null, null);
            userLanguage.put("ZUSERLANGUAGE", 1);
            for (String language : languages) db.update("ZLANGUAGE", userLanguage, "ZCODE=?", new String[]{language});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // Descriptions are saved after the commit, so a failure there keeps the tables already
        // written; the range bounds are cut to whole numbers, 12.7 becoming 12.
        ContentDownloader.saveDescriptions(data.optJSONArray("pois"), this, (int) progressRange[0], (int) progressRange[1], progress);
        // A silent download or a null callback gets no message.
        if (progress != null && !silent) progress.update(progressRange, context.getString(R.string.Extracting_data), guide);
        return true;
    }

    public ArrayList<PictureEntry> getPictures(int guideId) {
        ArrayList<PictureEntry> pictures = new ArrayList<>();
        Cursor cursor = null;
        try {
            // Ordered by ZIDMTRIP; a guide without pictures gives an empty list.
            cursor = query("ZPICTURE", new String[]{"ZIDMTRIP", "ZURL"}, "ZGUIDE=?", new String[]{String.valueOf(guideId)}, "ZIDMTRIP");
            while (cursor.moveToNext()) pictures.add(new PictureEntry(cursor.getInt(0), cursor.getString(1)));
        } finally {
            ErrorLogger.closeCursor(cursor);
        }
        return pictures;
    }

    // The guide's download records, by DownloadRecord.key.
    public HashMap<String, DownloadRecord> getDownloadRecords(int guideId) {
        HashMap<String, DownloadRecord> records = new HashMap<>();
        Cursor cursor = null;
        try {
            // The record's guideId comes from the argument, not from a column.
            cursor = query("ZDOWNLOADRECORD", new String[]{"ZTYPE", "ZTAG", "ZGROUPID", "ZITEMID", "ZPENDING", "ZDOWNLOADEDAT"},
                    "ZGUIDEID=?", new String[]{String.valueOf(guideId)});
            while (cursor.moveToNext()) {
                DownloadRecord record = new DownloadRecord();
                record.guideId = guideId;
                record.type = cursor.getString(0);
                record.tag = cursor.getString(1);
                record.groupId = cursor.getInt(2);
                record.itemId = cursor.getInt(3);
                // Only the value 1 counts as pending.
                record.pending = cursor.getInt(4) == 1;
                record.downloadedAt = cursor.getLong(5);
                // Rows with the same key leave one entry, the last one the cursor returns, and the
                // query sets no order.
                records.put(DownloadRecord.key(guideId, record.type, record.tag, record.groupId, record.itemId), record);
            }
        } finally {
            ErrorLogger.closeCursor(cursor);
        }
        return records;
    }

    public void saveDownloadRecord(DownloadRecord record) {
        ContentValues values = new ContentValues();
        values.put("ZGUIDEID", record.guideId);
        values.put("ZTYPE", record.type);
        values.put("ZTAG", record.tag);
        values.put("ZGROUPID", record.groupId);
        values.put("ZITEMID", record.itemId);
        values.put("ZPENDING", record.pending ? 1 : 0);
        values.put("ZDOWNLOADEDAT", record.downloadedAt);
        // Always inserts, so saving an item again adds a row, which getDownloadRecords then folds
        // into one entry per key.
        insert("ZDOWNLOADRECORD", values);
    }
}
