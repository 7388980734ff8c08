/*
 * Drives the guide download service and its ContentDownloader steps against the local server. It
 * checks what ends up in the database, in the files directories, in the per-step reports and in
 * the notification. download builds the intent service through Robolectric and calls
 * onHandleIntent directly, so a whole download runs on the test thread before the assertions.
 * Tests that stop the server to simulate an outage start a new one when they need it again.
 */
package com.velbevik.dao.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

import org.robolectric.RuntimeEnvironment;

import com.velbevik.TestData;
import com.velbevik.TestServer;
import com.velbevik.dao.DatabaseHelper;
import com.velbevik.dao.entity.GuideItem;
import com.velbevik.dao.entity.record.DownloadRecord;
import com.velbevik.dao.services.download.ContentDownloader;
import com.velbevik.files.FilePaths;
import com.velbevik.model.DownloadedGuide;
import com.velbevik.model.OperationHour;

import java.io.File;
import java.util.List;

import guideservice.GuideServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private GuideServer server;

    @Before
    public void setUp() throws Exception {
        server = TestServer.start(context);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void download() {
        Intent intent = new Intent(context, DownloadManadgerCTIntentService.class).putExtra(DownloadManadgerCTIntentService.GUIDE_ID, 175);
        // create attaches the service to the test context. onHandleIntent is then called by hand,
        // so no start command is queued and the download finishes before this method returns.
        Robolectric.buildService(DownloadManadgerCTIntentService.class, intent).create().get().onHandleIntent(intent);
    }

    private String notificationText() {
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Reads, through the Robolectric shadow, the notification the service posted under its
        // fixed id. If nothing was posted, the null notification makes the next line throw
        // NullPointerException.
        Notification notification = shadowOf(notifications).getNotification(DownloadManadgerCTIntentService.NOTIFICATION_ID);
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    // The outcome that DownloadTracker keeps for the step.
    private String report(String step) {
        return context.getSharedPreferences("download_reports", Context.MODE_PRIVATE).getString(step, null);
    }

    private int count(String sql) {
        try (Cursor cursor = DatabaseHelper.getInstance(context).rawQuery(sql, null)) {
            cursor.moveToFirst();
            // Only the first column of the first row is read, so the SQL must be a single-value
            // aggregate such as count or max.
            return cursor.getInt(0);
        }
    }

    @Test
    public void downloadsEveryPartOfTheGuide() {
        download();

        FilePaths paths = FilePaths.getInstance(context);
        // The stub guide 175 has points 500 and 501 with one picture each, which is what the
        // counts and file names below expect.
        assertEquals(1, count("SELECT count(*) FROM ZGUIDE WHERE ZIDMTRIP=175 AND ZISDOWNLOADED=1"));
        assertEquals(2, count("SELECT count(*) FROM ZPOI"));
        assertEquals(1, count("SELECT count(*) FROM ZDESCRIPTION WHERE ZPOIIDSHARE=500"));
        assertEquals(2, count("SELECT max(ZPOSITION) FROM ZUSER_POI_RELATIONS WHERE ZPOI_SHARE_ID=500"));
        assertEquals(1, count("SELECT count(*) FROM ZLANGUAGE WHERE ZUSERLANGUAGE=1 AND ZCODE='en'"));
        assertEquals(2, count("SELECT count(*) FROM ZDOWNLOADRECORD WHERE ZTYPE='poi_pictures'"));
        assertEquals(1, count("SELECT count(*) FROM ZWEATHER WHERE ZGUIDE=175"));
        assertTrue(new File(paths.getDataDir(), "doc_1").exists());
        assertTrue(new File(paths.getDataDir(), "wallpaper_175.png").exists());
        assertTrue(new File(paths.getWikiDir(), "wiki/corsica.html").exists());
        assertTrue(new File(paths.getPicturesDir(), "poi_500_1.png").exists());
        assertTrue(new File(paths.getPicturesDir(), "poi_501_1.png").exists());
        assertTrue(paths.getMapFile(175).exists());
        assertTrue(new File(paths.getMapsDir(), "streets_175.txt").exists());
        assertTrue(paths.getMetroFile(175).length() > 0);
        // Every step of a guide 175 download must have recorded ok. A step that failed or never
        // ran fails here, with its name as the assertion message.
        for (String step : new String[]{"trip_db_175", "Document_175", "Wallpaper_175", "wiki_175", "picture_175", "map_175_0", "street_175", "metro_175", "weather_175"}) {
            assertEquals(step, "ok", report(step));
        }
        List<DownloadedGuide> guides = DownloadedGuide.loadAll(DatabaseHelper.getInstance(context));
        assertEquals(1, guides.size());
        assertEquals("Corsica", guides.get(0).getTitle(context.getResources()));
        assertFalse(OperationHour.loadByPoi(DatabaseHelper.getInstance(context), 500, null, null).isEmpty());
        // The last notification the service posts reports that the download finished.
        assertEquals("The guide is downloaded", notificationText());
    }

    @Test
    public void withTheServiceStoppedTheNotificationSaysTheDownloadFailed() {
        // With the server stopped before the download, every request fails. No guide is listed,
        // the wiki step records failed, and the settings key for skipping wiki checks is never
        // written.
        server.stop();
        download();
        assertEquals("The download failed", notificationText());
        assertTrue(DownloadedGuide.loadAll(DatabaseHelper.getInstance(context)).isEmpty());
        assertEquals("failed", report("wiki_175"));
        assertFalse(context.getSharedPreferences("settings", Context.MODE_PRIVATE).contains("KY_DO_NOT_CHECK_WIKI_n175"));
    }

    @Test
    public void aFileMissingOnTheServerFailsItsStep() {
        // Guide 176 has no files on the stub server. downloadMetro returns false, while
        // downloadWeather still returns true, yet both steps record failed. For weather, the
        // return value and the report therefore disagree.
        GuideItem unknown = new GuideItem(176);
        DownloadManadgerCTIntentService.ProgressReceiver receiver = new DownloadManadgerCTIntentService.ProgressReceiver(context);
        assertFalse(ContentDownloader.downloadMetro(unknown, receiver, context));
        assertTrue(ContentDownloader.downloadWeather(unknown, receiver, context));
        assertEquals("failed", report("metro_176"));
        assertEquals("failed", report("weather_176"));
    }

    @Test
    public void picturesAlreadyRecordedAreNotFetchedAgain() throws Exception {
        ShadowLog.setLoggable("Guide", Log.ERROR); // warnings not logged: the outcome stays the same
        DatabaseHelper db = TestData.loadSampleGuide(context);
        DownloadRecord record = new DownloadRecord();
        record.type = "poi_pictures";
        record.tag = "";
        record.groupId = -1;
        record.itemId = 1;
        record.guideId = 175;
        record.downloadedAt = System.currentTimeMillis();
        // This poi_pictures record for item 1 of guide 175 makes downloadPictures skip that item.
        // poi_500_1.png is not written while poi_501_1.png is, and the receiver still counts both
        // pictures.
        db.saveDownloadRecord(record);

        DownloadManadgerCTIntentService.ProgressReceiver receiver = new DownloadManadgerCTIntentService.ProgressReceiver(context);
        ContentDownloader.downloadPictures(new GuideItem(175), receiver, context, false);
        assertEquals(2, receiver.pictureCount);
        String pictures = FilePaths.getInstance(context).getPicturesDir();
        assertFalse(new File(pictures, "poi_500_1.png").exists());
        assertTrue(new File(pictures, "poi_501_1.png").exists());
        assertEquals("ok", report("picture_175"));
    }

    @Test
    public void aPreviewGuideFetchesItsPicturesAndRecordsOnlyThoseFetched() throws Exception {
        TestData.loadSampleGuide(context);
        GuideItem preview = new GuideItem(175);
        preview.isPreview = true;
        DownloadManadgerCTIntentService.ProgressReceiver receiver = new DownloadManadgerCTIntentService.ProgressReceiver(context);
        // With the server stopped before the first call, a preview guide records nothing. Because
        // no record was written, the second call fetches both pictures once a new server is up.
        server.stop();
        ContentDownloader.downloadPictures(preview, receiver, context, false);
        assertEquals(0, count("SELECT count(*) FROM ZDOWNLOADRECORD"));
        assertEquals("failed", report("picture_pre_175"));

        // The new server gets a new port and rewrites the base URL. The field now holds this
        // server, so tearDown stops it rather than the stopped one.
        server = TestServer.start(context);
        ContentDownloader.downloadPictures(preview, receiver, context, false);
        assertEquals(2, count("SELECT count(*) FROM ZDOWNLOADRECORD"));
        assertTrue(new File(FilePaths.getInstance(context).getPicturesDir(), "poi_500_1.png").exists());
        assertEquals("ok", report("picture_pre_175"));
    }

    @Test
    public void notificationIdAndDefaultSizes() throws Exception {
        // As both assertions show, the label is lowercased and stripped of accents before
        // hashCode. The boolean and the last argument then add the amounts written out here.
        assertEquals(Integer.valueOf("evenement".hashCode() + 2 + 300 + 5), ContentDownloader.notificationId("Évènement", true, 5));
        assertEquals(Integer.valueOf("a".hashCode() + 2 + 400), ContentDownloader.notificationId("A", false, 0));
        // loadDefaultSize gives a JSON object keyed by content type, and its wiki entry is
        // expected to be 1500000.
        assertEquals(1500000, ContentDownloader.loadDefaultSize(context).getInt("wiki"));
    }
}
