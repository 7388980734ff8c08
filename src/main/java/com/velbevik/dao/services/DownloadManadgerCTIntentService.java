/*
 * Runs a guide download as a background service: onHandleIntent calls the ContentDownloader steps
 * in turn, all reporting to one ProgressReceiver, then checks the downloaded guides and posts a
 * final notice. ProgressReceiver turns each progress array into a notification with a fixed id, so
 * each update replaces the last. Its running flag keeps the notification ongoing until the service
 * clears it.
 */
package com.velbevik.dao.services;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.friendly_corsica.guide.R;
import com.velbevik.dao.DatabaseHelper;
import com.velbevik.dao.entity.GuideItem;
import com.velbevik.dao.services.download.ContentDownloader;
import com.velbevik.model.DownloadedGuide;
import com.velbevik.model.ProgressCallback;

/**
 * Downloads a guide (the "guide_id" extra, by default the app's guide 175) step by step, and shows
 * its progress and its end in a notification.
 */
public class DownloadManadgerCTIntentService extends IntentService {
    public static final String GUIDE_ID = "guide_id";
    public static final int NOTIFICATION_ID = 175;
    private static final String CHANNEL_ID = "download";

    public DownloadManadgerCTIntentService() {
        super("DownloadManadgerCTIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService calls this on its worker thread, one intent at a time, so the steps never
        // run on the main thread.
        GuideItem guide = new GuideItem(intent.getIntExtra(GUIDE_ID, 175));
        ProgressReceiver receiver = new ProgressReceiver(this);
        ContentDownloader.downloadTripData(guide, receiver, this);
        ContentDownloader.downloadDocuments(guide, receiver, DatabaseHelper.getInstance(this));
        ContentDownloader.downloadWallpaper(guide, receiver, this);
        ContentDownloader.downloadWiki(guide, receiver, this, false);
        ContentDownloader.downloadPictures(guide, receiver, this, false);
        ContentDownloader.downloadMaps(guide, receiver, this, 0);
        ContentDownloader.downloadStreets(guide, receiver, this);
        ContentDownloader.downloadMetro(guide, receiver, this);
        ContentDownloader.downloadWeather(guide, receiver, this);
        // Cleared before the last notice, so that notice is no longer ongoing and the user can
        // dismiss it; isRunning also answers false from here on.
        receiver.running = false;
        boolean downloaded = false;
        // Success is judged by whether the guide now appears among the downloaded guides, not by
        // the results of the steps.
        for (DownloadedGuide done : DownloadedGuide.loadAll(DatabaseHelper.getInstance(this))) downloaded |= done.getId() == guide.id;
        // A total of 0, done 0 and a known total remove the progress bar from the notification.
        receiver.show(getString(downloaded ? R.string.The_guide_is_downloaded : R.string.The_download_failed), 0, 0, false);
    }

    /**
     * Logs the progress of the download and shows it in the service's notification.
     */
    public static class ProgressReceiver implements ProgressCallback {
        public int pictureCount;
        boolean running = true;
        private final Context context;
        private final NotificationManager notifications;

        public ProgressReceiver(Context context) {
            this.context = context;
            notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Notification channels exist only from API 26; on older versions the builder ignores
            // the channel id.
            if (Build.VERSION.SDK_INT >= 26) {
                notifications.createNotificationChannel(new NotificationChannel(CHANNEL_ID, context.getString(R.string.Download_guide), NotificationManager.IMPORTANCE_LOW));
            }
        }

        // The progress is {total, done}, or {content length, bytes read, speed} for a file; a total
        // that isn't known (0 or less) shows a bar without an end.
        @Override
        public void update(double[] progress, String message, GuideItem guide) {
            // The log shows the done value when there is one, and the total otherwise.
            Log.d("Download", (guide == null ? "" : "guide " + guide.id + ": ") + message + " " + progress[progress.length > 1 ? 1 : 0]);
            // Example: {10, 4} shows 4 of 10; {5000, 6000, 300} is capped at 5000 of 5000; {0} or
            // a negative length shows a bar without an end.
            int total = (int) progress[0], done = progress.length > 1 ? (int) progress[1] : 0;
            show(message == null ? context.getString(R.string.Downloading) : message, total, Math.min(done, total), total <= 0);
        }

        void show(String text, int total, int done, boolean unknownTotal) {
            // Using the same NOTIFICATION_ID makes each call replace the notification shown
            // before.
            notifications.notify(NOTIFICATION_ID, new NotificationCompat.Builder(context, CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_download)
                    .setContentTitle(context.getString(R.string.Download_guide))
                    .setContentText(text)
                    .setOngoing(running)
                    .setProgress(total, done, unknownTotal)
                    .build());
        }

        @Override
        public boolean isRunning() {
            return running;
        }
    }
}
