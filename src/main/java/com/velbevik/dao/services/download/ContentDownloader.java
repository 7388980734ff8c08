/*
 * Downloads or installs each kind of guide content, one static step per kind: wallpaper,
 * documents, trip database, wiki, pictures, maps, streets, metro and weather. Most steps catch and
 * log their own exceptions and report the outcome to DownloadTracker in a finally block, using a
 * tag made of the content kind and guide id. Wiki and picture downloads go through downloadFile.
 * It adds a ProgressInterceptor to the shared OkHttp client, so the response body is read through
 * ProgressResponseBody and ProgressSource and the read counts reach the caller's ProgressCallback
 * before the file is unzipped. saveDescriptions writes point-of-interest JSON records into the
 * database.
 */
package com.velbevik.dao.services.download;

import android.content.ContentValues;
import android.content.Context;

import com.friendly_corsica.guide.R;
import com.velbevik.api.FileResolver;
import com.velbevik.dao.DatabaseHelper;
import com.velbevik.dao.entity.GuideItem;
import com.velbevik.dao.entity.record.DownloadRecord;
import com.velbevik.dao.entity.record.PictureEntry;
import com.velbevik.dao.services.DownloadManadgerCTIntentService;
import com.velbevik.files.ContentStore;
import com.velbevik.files.FilePaths;
import com.velbevik.model.ArticleDescription;
import com.velbevik.model.PointOfInterest;
import com.velbevik.model.ProgressCallback;
import com.velbevik.network.client.HttpClient;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.DownloadState;
import com.velbevik.tools.DownloadTracker;
import com.velbevik.tools.ErrorLogger;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.fragment.weather.WeatherLoader;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.BufferedSource;
import okio.Okio;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ContentDownloader {

    // Receives download progress from ProgressSource
    interface ProgressListener {
        /**
         * bytesRead is the running total for the response, speedBytesPerSecond is 0 when it cannot
         * be measured, and done is true once the stream reports end of data.
         */
        void onProgress(long bytesRead, long contentLength, long speedBytesPerSecond, boolean done);
    }

// Response body whose source reports read progress
static final class ProgressResponseBody extends ResponseBody {
    final ResponseBody body;
    final ProgressListener listener;
    /**
     * Built once on first use, so repeated source() calls share one wrapped stream and one running
     * byte count.
     */
    private BufferedSource cachedSource;

    ProgressResponseBody(ResponseBody body, ProgressListener listener) {
        this.body = body;
        this.listener = listener;
    }

    @Override
    public MediaType contentType() {
        return body.contentType();
    }

    @Override
    public long contentLength() {
        return body.contentLength();
    }

    @Override
    public BufferedSource source() {
        if (cachedSource == null) {
            BufferedSource rawSource = body.source();
            cachedSource = Okio.buffer(new ProgressSource(this, rawSource));
        }
        return cachedSource;
    }
}

    /**
     * Resolves the wallpaper URL for the guide and saves the file under the data directory with
     * the same name. It returns true whatever happens, so callers cannot detect a failure from the
     * result.
     */
    public static boolean downloadWallpaper(GuideItem mGuide, ProgressCallback guideProgress, Context context) {
        boolean code = false;
        try {
            // The wallpaper file name serves both as the remote name, resolved against the
            // "graphics" area, and as the local file name.
            String path = FileResolver.resolveUrl(FilePaths.getInstance(context).getWallpaperName(mGuide.id), "graphics", context);
            String fileName = FilePaths.getInstance(context).getWallpaperName(mGuide.id);
            String filePath = FilePaths.getInstance(context).getDataDir() + "/" + fileName;
            HttpClient.download(path, filePath, context);
            code = true;
        } catch (Exception e) {
            // a failed wallpaper download is still reported as done
            code = true;
            ErrorLogger.log(e, false);
        } finally {
            DownloadTracker.report("Wallpaper_" + mGuide.id, code, guideProgress.isRunning(), context, null);
        }
        return true;
    }

    /**
     * Reads the documents list from the JSON file at getDocumentsPath(-1) and fetches each entry
     * that has a "url". A missing list file counts as success and clears the documents flag.
     */
    public static boolean downloadDocuments(GuideItem mGuide, ProgressCallback documentsProgress, DatabaseHelper db) {
        boolean success = false;
        try {
            Context context = db.context;
            File file = new File(FilePaths.getInstance(context).getDocumentsPath(-1));
            if (!file.exists()) {
                AppSettings.setDocumentsFlag(context, -1, false);
                success = true;
                return true;
            }
            // The whole file is parsed as one JSON array, so malformed content throws, skips the
            // loop and returns false.
            JSONArray documents = new JSONArray(CommonUtils.readFile(new FileInputStream(file)));
            String dataDir = FilePaths.getInstance(context).getDataDir();
            for (int i = 0; i < documents.length(); i++) {
                JSONObject document = documents.getJSONObject(i);
                if (document.has("url")) {
                    // An entry without "id" gets 0 from optInt and is saved as "doc_0".
                    String fileName = "doc_" + document.optInt("id");
                    String url = document.optString("url");
                    String filePath = dataDir + "/" + fileName;
                    File documentFile = new File(filePath);
                    // download documents that are missing or empty
                    if ((!documentFile.exists() || documentFile.length() <= 0) && !StringUtils.isEmpty(fileName) && !StringUtils.isEmpty(url)) {
                        HttpClient.download(url, filePath, context);
                    }
                }
            }
            // Reached only when every entry was processed without an exception; on failure the
            // flag keeps its previous value.
            AppSettings.setDocumentsFlag(context, -1, false);
            success = true;
        } catch (Exception e) {
            ErrorLogger.log(e, true);
        } finally {
            DownloadTracker.report("Document_" + mGuide.id, success, documentsProgress.isRunning(), db.context, null);
        }
        return success;
    }

    /**
     * Saves each JSON record as a point of interest, together with its description and its user
     * relations. total and current feed the progress display. The loop stops early once
     * parentProgress is no longer running, and any Throwable ends the batch; records already
     * written stay saved.
     */
    public static void saveDescriptions(JSONArray descriptions, DatabaseHelper db, int total, int current, ProgressCallback parentProgress) {
        if (descriptions == null) {
                return;
        }
        try {
            ContentValues contentValues = new ContentValues();
            String string = db.context.getString(R.string.Extracting_data);
            int recordsCount = descriptions.length();
            // Reused for every update: index 0 holds the total and index 1 the current position.
            double[] progress = new double[2];
            double totalValue = progress[0] = total;
            progress[1] = current;
            for (int index = 0; index < recordsCount && (parentProgress == null || parentProgress.isRunning()); index++) {
                JSONObject record = descriptions.optJSONObject(index);
                int categoryId = record.optInt("category_id");
                int shareId = record.optInt("id");
                PointOfInterest pointOfInterest = new PointOfInterest(record);
                pointOfInterest.cityId = record.optInt("city_id");
                pointOfInterest.shareId = shareId;
                pointOfInterest.categoryId = categoryId;
                PointOfInterest.save(pointOfInterest, false, false, db.context);
                String description = record.optString("description");
                // The same ContentValues object is shared across records, so it must be cleared
                // before each one.
                contentValues.clear();
                if (!StringUtils.isEmpty(description)) {
                    contentValues.put("ZTEXTHTML", description);
                    contentValues.put("ZLANGUAGE", "en");
                    contentValues.put("zpoiidshare", Integer.valueOf(shareId));
                    DatabaseHelper.putSyncFlags(true, contentValues);
                    // Updates the existing description row for this share id; when no row matches,
                    // the record is inserted with a creation timestamp.
                    if (db.update("ZDESCRIPTION", "ZDESCRIPTION.zpoiidshare=".concat(String.valueOf(shareId)), contentValues) <= 0) {
                        contentValues.put("ZCREATEDAT", Long.valueOf(StringUtils.timestamp()));
                        db.insert("ZDESCRIPTION", contentValues);
                    }
                } else {
                    // An empty or absent description removes any stored description for this
                    // point.
                    ArticleDescription.deleteDescriptions(-1, -1, shareId, null, db);
                }
                JSONArray relations = record.optJSONArray("user_poi_relations");
                if (relations != null) {
                    int relationsCount = relations.length();
                    // Relations are replaced, not merged: all rows for the share id are deleted
                    // before the new list is inserted.
                    db.delete("ZUSER_POI_RELATIONS", "ZPOI_SHARE_ID=".concat(String.valueOf(shareId)));
                    int position = 0;
                    while (position < relationsCount && (parentProgress == null || parentProgress.isRunning())) {
                        int modelId = relations.optJSONObject(position).optInt("model_id");
                        // Incremented before the insert, so positions are 1-based; two relations
                        // get positions 1 and 2.
                        position++;
                        db.insertUserPoiRelation(shareId, modelId, position);
                    }
                }
                // current only advances when a callback exists. With total 50 and current 10, the
                // first record reports 10 of 50 and the next reports 11.
                if (parentProgress != null) {
                    progress[0] = totalValue;
                    progress[1] = current;
                    parentProgress.update(progress, string, null);
                    current++;
                }
            }
        } catch (Throwable th) {
            ErrorLogger.log(th, false);
        }
    }

    /**
     * Skips the trip database download when the guide says its trip data is ready, then finishes
     * the data through ContentStore. It returns true only if that finishing step succeeds.
     */
    public static boolean downloadTripData(GuideItem mGuide, ProgressCallback progress, Context context) {
        AppSettings instance = AppSettings.getInstance(context);
        boolean downloaded = false;
        boolean reportedState = true;
        try {
            DatabaseHelper newTripDb = DatabaseHelper.getInstance(context);
            // Requests only the current locale's language. The array {20.0, 1.0} is passed through
            // to downloadTrip unchanged.
            boolean dataDownloaded = mGuide.isTripDataReady() || newTripDb.downloadTrip(new String[]{instance.locale.getLanguage()},
                mGuide.id,
                FilePaths.getInstance(context).getTripDataDir(),
                mGuide.isPreview,
                mGuide.silent,
                !mGuide.offline,
                progress,
                mGuide,
                new double[]{20.0, 1.0});

            // A failed download leaves reportedState false, and finishTripData is not called.
            reportedState = true & dataDownloaded;
            if (reportedState) {
                downloaded = ContentStore.finishTripData(mGuide.id, context);
            }
            reportedState = downloaded;
        } catch (Exception e) {
            reportedState = false;
            ErrorLogger.log(e, ErrorLogger.isEnabled(context));
        } finally {
            // Silent guides produce no tracker report; preview guides use a separate tag prefix.
            if (!mGuide.silent) {
                DownloadTracker.report((mGuide.isPreview ? "trip_db_pre_" : "trip_db_") + mGuide.id, reportedState, progress.isRunning(), context, "");
            }
        }
        return downloaded;
    }

    /**
     * Installs the bundled wiki when wiki_db_downloaded is true; otherwise it downloads and
     * unpacks the guide's wikipedia.zip into the wiki directory.
     */
    public static boolean downloadWiki(GuideItem mGuide, ProgressCallback progress, Context mContext, boolean wiki_db_downloaded) {
        boolean z = false;
        try {
            if (wiki_db_downloaded) {
                z = ContentStore.installBundledWiki(mContext, progress);
            } else {
                z = downloadFile("https://data.travelguide.example/Guides_data/" + mGuide.id + "/wikipedia.zip", FilePaths.getInstance(mContext).getWikiDir() + "/" + FilePaths.getWikiFileName(mGuide.isPreview), progress, mGuide, true);
            }
            if (z) {
                // After success, a per-guide preference is set and any pending update for this
                // guide is cleared.
                AppSettings.getInstance(mContext).putBoolean("KY_DO_NOT_CHECK_WIKI_n" + mGuide.id, true);
                if (DownloadState.hasPendingUpdate(mContext, true, mGuide.id)) {
                    DownloadState.clearPendingUpdate(mContext);
                }
            }
        } catch (Exception e) {
            z = false;
            ErrorLogger.log(e, ErrorLogger.isEnabled(mContext));
        } finally {
            DownloadTracker.report("wiki_" + mGuide.id, z, progress.isRunning(), mContext, null);
        }
        return z;
    }

    /**
     * Streams url to filePath and then unzips it. Progress reaches progressCallback as
     * {contentLength, bytesRead, speed}. An empty url returns true without a request.
     */
    private static boolean downloadFile(final String url, String filePath, final ProgressCallback progressCallback, final GuideItem guide, final boolean requireFile) {
        if (StringUtils.isEmpty(url)) {
            return true;
        }
        try {
            Request request = new Request.Builder().url(url).build();

            ProgressListener progressListener = new ProgressListener() {
                boolean hasStartedDocuments = true;

                @Override
                public void onProgress(long bytesRead, long contentLength, long speedBytesPerSecond, boolean done) {
                    if (progressCallback == null) {
                        return;
                    }

                    if (!done) {
                        // The final callback, with done set, is not forwarded. The values are cast
                        // to int before being stored as doubles.
                        progressCallback.update(new double[]{(int) contentLength, (int) bytesRead, (int) speedBytesPerSecond},
                            null,
                            guide);
                    }
                }
            };

            // Create OkHttpClient with interceptor
            OkHttpClient client = HttpClient.getClient().newBuilder()
                .addNetworkInterceptor(new ProgressInterceptor(progressListener))
                .build();

            // Execute request
            try (Response response = client.newCall(request).execute()) {
                // a file missing on the server is skipped when requireFile is set
                if (CommonUtils.writeResponse(response, filePath) || response.code() != 404 || !requireFile) {
                    // Also reached when writeResponse fails with a non-404 code, or with any
                    // failure when requireFile is false; unzip then decides the result.
                    return CommonUtils.unzip(filePath, progressCallback, guide);
                }
            } catch (Exception e) {
                ErrorLogger.log(e, false);
                return false;
            }
        } catch (Exception e) {
            ErrorLogger.log(e, false);
            return false;
        }

        // Only a file missing on the server when requireFile is set, skipped, gives true here;
        // request, write and unzip errors are logged and give false.
        return true;
    }

    /**
     * Fetches the guide's pictures that have no download record yet, or installs the bundled set
     * when bundled is true. It always returns true, and the real outcome goes only to
     * DownloadTracker.
     */
    public static boolean downloadPictures(GuideItem mGuide, ProgressCallback listener, Context mContext, boolean bundled) {
        AppSettings.getInstance(mContext);
        boolean allHandled = false;
        try {
            if (bundled) {
                allHandled = ContentStore.installBundledPictures(mGuide.id, mContext, listener);
            } else if (!DownloadState.needsPictures(mContext, mGuide.id)) {
                allHandled = true;
            } else {
                long currentTimeMillis = CommonUtils.currentTimeMillis();
                DatabaseHelper db = DatabaseHelper.getInstance(mContext);
                ArrayList<PictureEntry> pictures = db.getPictures(mGuide.id);
                // When the database returns null, the receiver is given a count of 1 and the run
                // is reported as not handled.
                int size = pictures != null ? pictures.size() : 1;
                ((DownloadManadgerCTIntentService.ProgressReceiver) listener).pictureCount = size;
                if (pictures != null) {
                    HashMap<String, DownloadRecord> records = db.getDownloadRecords(mGuide.id);
                    // progress[1] advances for every picture, including ones skipped because they
                    // already have a record.
                    double[] progress = new double[]{pictures.size(), 0.0};
                    Iterator<PictureEntry> it = pictures.iterator();
                    while (it.hasNext()) {
                        PictureEntry picture = it.next();
                        progress[1] += 1.0;
                        listener.update(progress, mContext.getString(R.string.Extracting_data), mGuide);
                        // Checks the loaded records for a "poi_pictures" entry with this picture
                        // id and guide; only pictures that still need a download are fetched.
                        if (DownloadRecord.needsDownload(records, 1L, -1, "poi_pictures", "", -1, picture.id, false, mGuide.id)) {
                            String picturesDir = FilePaths.getInstance(mContext).getPicturesDir();
                            StringBuilder stringBuilder = new StringBuilder();
                            stringBuilder.append(picturesDir).append("/");
                            // A picture that could not be fetched gets no record, so a later run
                            // tries it again.
                            if (!downloadFile(picture.url, stringBuilder.append(mGuide.isPreview ? mContext.getString(R.string.dataNamePreview) : mContext.getString(R.string.dataName)).toString(), listener, mGuide, false)) {
                                continue;
                            }
                            // Becomes true only after at least one picture is fetched; when every
                            // picture already has a record, it stays false and finishPictures is
                            // skipped.
                            allHandled = true;
                            DownloadRecord downloadRecord = new DownloadRecord();
                            downloadRecord.downloadedAt = currentTimeMillis;
                            downloadRecord.tag = "";
                            downloadRecord.pending = false;
                            downloadRecord.groupId = -1;
                            downloadRecord.itemId = picture.id;
                            downloadRecord.type = "poi_pictures";
                            downloadRecord.guideId = mGuide.id;
                            db.saveDownloadRecord(downloadRecord);
                            // Flushed after each picture, so records survive a failure later in
                            // the loop. Every record shares the timestamp taken at the start.
                            db.flush();
                        }
                    }
                } else
                    allHandled = false;
            }
        } catch (Exception e2) {
            ErrorLogger.log(e2, false);
        } finally {
            // Runs even after an exception, so pictures fetched before the failure still get
            // finished.
            if (allHandled) {
                ContentStore.finishPictures(mGuide.id, mContext);
            }
            DownloadTracker.report((mGuide.isPreview ? "picture_pre_" : "picture_") + mGuide.id, allHandled, listener.isRunning(), mContext, null);
        }
        return true;
    }



    /**
     * Installs maps through ContentStore and then checks that valid maps exist for the guide. ptr
     * only appears in the tracker tag.
     */
    public static boolean downloadMaps(GuideItem mGuide, ProgressCallback progress, Context mContext, int ptr) {
        boolean  z = false;
        try {
            FilePaths.getInstance(mContext);
            z = ContentStore.installMaps(mContext, progress, mGuide);
            // A successful install counts only if the maps then check as valid.
            if (z && !DownloadState.hasValidMaps(mContext, mGuide.id)) {
                z = false;
            }
        } catch (Exception e) {
            z = false;
            ErrorLogger.log(e, true);
        } finally {
            DownloadTracker.report("map_" + mGuide.id + "_" + ptr + "", z, progress.isRunning(), mContext, null);
        }
        return z;
    }

    /**
     * Installs the guide's street data, reporting failure when installation throws.
     */
    public static boolean downloadStreets(GuideItem mGuide, ProgressCallback progress, Context mContext) {
        boolean z = false;
        try {
            z = ContentStore.installStreets(mGuide.id, mContext, progress, mGuide);
        } catch (Exception e) {
            ErrorLogger.log(e, true);
        } finally {
            DownloadTracker.report("street_" + mGuide.id, z, progress.isRunning(), mContext, null);
        }
        return z;
    }

    /**
     * Treats an already installed metro as success without reinstalling it.
     */
    public static boolean downloadMetro(GuideItem mGuide, ProgressCallback progress, Context mContext) {
        boolean z = false;
        try {
            boolean installed;
            try {
                installed = DownloadState.isMetroInstalled(mContext, mGuide.id, DatabaseHelper.getInstance(mContext));
            } catch (Exception e) {
                ErrorLogger.log(e, true);
                // The finally block still runs, so this early return reports failure to
                // DownloadTracker.
                return false;
            }
            if (installed) {
                z = true;
                return true;
            }
            z = ContentStore.installMetro(mGuide.id, mContext, progress, mGuide);
        } catch (Exception e) {
            ErrorLogger.log(e, true);
        } finally {
            DownloadTracker.report("metro_" + mGuide.id, z, progress.isRunning(), mContext, null);
        }
        return z;
    }

    /**
     * Loads weather for the guide and reports whether data came back; the result is always true,
     * so weather never blocks the caller.
     */
    public static boolean downloadWeather(GuideItem mGuide, ProgressCallback progress, Context mContext) {
        boolean z = false;
        try {
            if (WeatherLoader.load(null, DatabaseHelper.getInstance(mContext), mGuide.id, mContext) != null) {
                z = true;
            }
        } catch (Exception e) {
            ErrorLogger.log(e, true);
        } finally {
            DownloadTracker.report("weather_" + mGuide.id, z, progress.isRunning(), mContext, null);
        }
        return true;
    }

    /**
     * Builds an id from the normalized string's hash plus 302 when z is true, or 402 when false,
     * plus i. A hash of 1000 with z true and i = 5 gives 1307. The int sum wraps on overflow.
     */
    public static Integer notificationId(String str, boolean z, int i) {
        return CommonUtils.normalize(str).hashCode() + 2 + (z ? 300 : 400) + i;
    }

    /**
     * Returns the "default" object from the bundled data_default_size asset, or null after logging
     * any read or parse error.
     */
    public static JSONObject loadDefaultSize(Context context) {
        try {
            return new JSONObject(CommonUtils.readFile(context.getAssets().open("data_default_size"))).getJSONObject("default");
        } catch (Exception e) {
            ErrorLogger.log(e, true);
            return null;
        }
    }
}
