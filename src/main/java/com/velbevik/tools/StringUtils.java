package com.velbevik.tools;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Text helpers, the time base of the Z-tables (seconds since 1970) and the message cipher.
 */
public final class StringUtils {

    public static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }

    public static boolean isBlank(String text) {
        return text == null || text.trim().isEmpty();
    }

    public static String orEmpty(String text) {
        return text == null ? "" : text;
    }

    public static String clean(String text) {
        return orEmpty(text).trim();
    }

    // Text stored as HTML: no NUL characters and no surrounding white space.
    public static String sanitize(String html) {
        return clean(html).replace("\u0000", "");
    }

    public static long timestamp() {
        return toDbTime(System.currentTimeMillis());
    }

    public static long toDbTime(long millis) {
        return millis / 1000L;
    }

    // 0 (also what a NULL column reads as) gives null.
    public static Date toDate(long dbTime) {
        return dbTime == 0 ? null : new Date(dbTime * 1000L);
    }

    public static Date startOfDay(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    public static Date endOfDay(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(startOfDay(date));
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        calendar.add(Calendar.MILLISECOND, -1);
        return calendar.getTime();
    }

    // An AES-128 key: the first 16 bytes of the SHA-256 of the three parts.
    public static byte[] deriveKey(String a, String b, String c) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest((a + b + c).getBytes(StandardCharsets.UTF_8));
        return Arrays.copyOf(digest, 16);
    }

    // AES/CBC with a random IV, which leads the result.
    public static byte[] encrypt(byte[] message, byte[] key) throws Exception {
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        byte[] body = cipher.doFinal(message);
        byte[] result = Arrays.copyOf(iv, iv.length + body.length);
        System.arraycopy(body, 0, result, iv.length, body.length);
        return result;
    }
}
