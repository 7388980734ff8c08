/*
 * A ZDOWNLOADRECORD row, plus the key and the test that decide whether a guide item is fetched
 * again.
 */
package com.velbevik.dao.entity.record;

import java.util.Map;

/**
 * One item that a guide download has fetched (ZDOWNLOADRECORD).
 */
public final class DownloadRecord {
    public long downloadedAt;
    public String tag;
    public boolean pending;
    public int groupId;
    public int itemId;
    public String type;
    public int guideId;

    public static String key(int guideId, String type, String tag, int groupId, int itemId) {
        // Null parts print as null: key(12, "map", null, 0, 3) gives 12/map/null/0/3.
        return guideId + "/" + type + "/" + tag + "/" + groupId + "/" + itemId;
    }

    /**
     * An item needs downloading when forced, when it has no record, when its record is pending,
     * or when it was fetched before notBefore (a time in milliseconds). parentId is not part of
     * the record.
     */
    public static boolean needsDownload(Map<String, DownloadRecord> records, long notBefore, int groupId, String type, String tag,
                                        int parentId, int itemId, boolean force, int guideId) {
        DownloadRecord record = records.get(key(guideId, type, tag, groupId, itemId));
        // Example: downloadedAt 1000 and notBefore 2000 give true, while notBefore 0 gives false
        // for a stored, non-pending record unless forced.
        return force || record == null || record.pending || record.downloadedAt < notBefore;
    }
}
