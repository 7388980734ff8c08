/*
 * Helpers for downloads: copying streams, reading text, saving an HTTP response to a file,
 * unpacking a guide archive in place and normalising text for comparison. writeResponse and unzip
 * create missing parent folders before they write. unzip reports progress through the download's
 * callback as each file entry is written.
 */
package com.velbevik.tools;

import com.velbevik.dao.entity.GuideItem;
import com.velbevik.model.ProgressCallback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import okhttp3.Response;

/**
 * Stream, file and archive helpers of the downloads.
 */
public final class CommonUtils {

    // Reads the whole stream as UTF-8 text and closes it.
    public static String readFile(InputStream in) throws IOException {
        // The try-with-resources closes the caller's stream, even when reading fails.
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(input, out);
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    public static void copy(InputStream in, OutputStream out) throws IOException {
        // Copies in 16 KB chunks and leaves both streams open.
        byte[] buffer = new byte[16384];
        // read returns -1 only at the end of the stream, so a 0-byte read just loops again.
        for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
    }

    public static long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    /**
     * Writes a successful response's body to the path. Returns false, writing nothing, for any
     * other response.
     */
    public static boolean writeResponse(Response response, String path) throws IOException {
        // For a non-2xx status or a missing body, nothing is written and no folder is made.
        if (!response.isSuccessful() || response.body() == null) return false;
        File file = new File(path);
        file.getParentFile().mkdirs();
        // An existing file is overwritten; a failure partway through the copy throws and leaves
        // the bytes written so far.
        try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(file)) {
            copy(in, out);
        }
        return true;
    }

    /**
     * Extracts a zip archive beside itself and deletes it, counting the entries on the progress
     * callback. A file that is missing or is no archive is left as it is, and gives false.
     */
    public static boolean unzip(String path, ProgressCallback progress, GuideItem guide) throws IOException {
        File archive = new File(path);
        // A missing path or a directory gives false and is left untouched.
        if (!archive.isFile()) return false;
        File dir = archive.getParentFile();
        int count = 0;
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(archive))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                // Entry names are taken relative to the archive's folder, so an entry a/b.txt
                // lands in a subfolder a beside the archive.
                File target = new File(dir, entry.getName());
                if (entry.isDirectory()) {
                    // Folder entries are created but not counted.
                    target.mkdirs();
                    continue;
                }
                target.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(target)) {
                    // Reads only the current entry, because ZipInputStream reports the end of
                    // stream at the entry's end.
                    copy(zip, out);
                }
                count++;
                // Progress is {0, files so far}; here the first slot is always 0.
                if (progress != null) progress.update(new double[]{0, count}, null, guide);
            }
        }
        // An archive with no file entries, whether empty, folders only or not a zip, is kept and
        // gives false; 3 extracted files delete it and give true.
        if (count > 0) archive.delete();
        return count > 0;
    }

    // Lower case, without accents: "Évènement" gives "evenement".
    public static String normalize(String text) {
        // NFD splits each accented letter into a base letter and a combining mark, which \p{M}
        // removes; the US locale keeps the lower-casing independent of the device language.
        return Normalizer.normalize(StringUtils.orEmpty(text), Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "").toLowerCase(Locale.US);
    }
}
