package com.velbevik.dao.services;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.velbevik.dao.DatabaseHelper;
import com.velbevik.dao.entity.GuideItem;
import com.velbevik.dao.services.download.ContentDownloader;
import com.velbevik.model.ProgressCallback;

/**
 * Downloads a guide (the "guide_id" extra, by default the app's guide 175) step by step.
 */
public class DownloadManadgerCTIntentService extends IntentService {
    public static final String GUIDE_ID = "guide_id";

    public DownloadManadgerCTIntentService() {
        super("DownloadManadgerCTIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        GuideItem guide = new GuideItem(intent.getIntExtra(GUIDE_ID, 175));
        ProgressReceiver receiver = new ProgressReceiver();
        ContentDownloader.downloadTripData(guide, receiver, this);
        ContentDownloader.downloadDocuments(guide, receiver, DatabaseHelper.getInstance(this));
        ContentDownloader.downloadWallpaper(guide, receiver, this);
        ContentDownloader.downloadWiki(guide, receiver, this, false);
        ContentDownloader.downloadPictures(guide, receiver, this, false);
        ContentDownloader.downloadMaps(guide, receiver, this, 0);
        ContentDownloader.downloadStreets(guide, receiver, this);
        ContentDownloader.downloadMetro(guide, receiver, this);
        ContentDownloader.downloadWeather(guide, receiver, this);
        receiver.running = false;
    }

    /**
     * Logs the progress of the download.
     */
    public static class ProgressReceiver implements ProgressCallback {
        public int pictureCount;
        boolean running = true;

        @Override
        public void update(double[] progress, String message, GuideItem guide) {
            Log.d("Download", (guide == null ? "" : "guide " + guide.id + ": ") + message + " " + progress[progress.length > 1 ? 1 : 0]);
        }

        @Override
        public boolean isRunning() {
            return running;
        }
    }
}
