/*
 * Wraps the private settings preferences, with one instance per application context, through typed
 * getters and setters whose writes are applied asynchronously. Built on these are the signed-in
 * user's credentials, sign-out, the download flags and the base URL that the HTTP layer reads.
 * Screen width, locale and density are read once, when the instance is built. The two currencies
 * live only in memory and are lost with the instance.
 */
package com.velbevik.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.DisplayMetrics;

import com.velbevik.dao.DatabaseHelper;
import com.velbevik.model.Currency;
import com.velbevik.model.GroupInfo;
import com.velbevik.model.UserCredentials;

import java.util.Locale;

/**
 * The app's settings, kept in SharedPreferences. The two currencies are cached in memory.
 */
public final class AppSettings {
    // When set, requests go to this address instead of the hosts named in the code.
    public static final String BASE_URL_KEY = "server_base_url";

    /**
     * baseUrl reads this without the lock, so it sees null until getInstance has run once.
     */
    private static AppSettings instance;

    public final String deviceType = "android";
    public final Locale locale;
    public final int screenWidth;
    private final Context context;
    private final SharedPreferences preferences;
    private final DisplayMetrics metrics;
    private Currency cachedCurrency, cachedSelectedCurrency;

    private AppSettings(Context context) {
        this.context = context;
        preferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        metrics = context.getResources().getDisplayMetrics();
        // Captured at construction; a later rotation or resize doesn't change it.
        screenWidth = metrics.widthPixels;
        locale = getLocale(context);
    }

    // One instance for the application; a new application context (as in each test) gets a new one.
    public static synchronized AppSettings getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        // Recreating the instance drops the currencies cached in the old one.
        if (instance == null || instance.context != appContext) instance = new AppSettings(appContext);
        return instance;
    }

    // The base URL of the settings made so far, or null.
    public static String baseUrl() {
        AppSettings settings = instance;
        // Before any getInstance call there are no settings to read, so the HTTP client leaves
        // URLs unchanged.
        return settings == null ? null : settings.getString(BASE_URL_KEY, null);
    }

    // "pt-BR" and "pt_br" give "pt".
    public static String formatLanguage(String language) {
        // Null becomes an empty string and gives an empty result; only the part before the first
        // dash or underscore is kept.
        return StringUtils.orEmpty(language).toLowerCase(Locale.US).split("[-_]")[0];
    }

    public static Locale getLocale(Context context) {
        // The configuration's primary locale at the time of the call.
        return context.getResources().getConfiguration().locale;
    }

    public String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public int getInt(String key) {
        // A missing key reads as 0, so a stored 0 can't be told apart from an unset key.
        return preferences.getInt(key, 0);
    }

    public void put(String key, int value) {
        // apply writes to disk in the background, while a read right after already sees the new
        // value.
        preferences.edit().putInt(key, value).apply();
    }

    public void put(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public void remove(String key) {
        preferences.edit().remove(key).apply();
    }

    public void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    boolean getBoolean(String key) {
        // Package-private; a missing key reads as false, which is how DownloadState reads its
        // per-guide flags.
        return preferences.getBoolean(key, false);
    }

    // Whether the documents of a guide still have to be fetched.
    public static void setDocumentsFlag(Context context, int guideId, boolean pending) {
        // Keyed by guide id: guide 7 uses documents_pending_7.
        getInstance(context).putBoolean("documents_pending_" + guideId, pending);
    }

    public boolean isHighResPictures() {
        // True from xhdpi, 320 dpi, upward.
        return metrics.densityDpi >= DisplayMetrics.DENSITY_XHIGH;
    }

    // Group info is stored under the signed-in user's id.
    public static int getCurrentGroupId(Context context) {
        // Gives 0 when no one is signed in, since a missing id reads as 0.
        return getInstance(context).getCredentials(context).id;
    }

    public UserCredentials getCredentials(Context context) {
        // Built anew from the stored keys on each call; a missing key gives null, or 0 for the id.
        UserCredentials credentials = new UserCredentials(getString("user_token", null), getString("user_email", null), getString("user_picture", null));
        credentials.id = getInt("user_id");
        credentials.name = getString("user_name", null);
        return credentials;
    }

    public void saveCredentials(String token, int id, String name, String email, String pictureUrl) {
        // All five keys go in one edit, so they are stored together.
        preferences.edit().putString("user_token", token).putInt("user_id", id).putString("user_name", name)
                .putString("user_email", email).putString("user_picture", pictureUrl).apply();
    }

    public static boolean isLoggedIn(Context context) {
        // Signed in means a non-empty stored token, whatever the other keys hold.
        return !StringUtils.isEmpty(getInstance(context).getString("user_token", null));
    }

    /**
     * Forgets the credentials (the email stays, to fill the next sign-in). With a database, the
     * user's group info goes too.
     */
    public boolean logOut(Context context, DatabaseHelper db) {
        // user_email isn't removed, so getCredentials still returns it after sign-out.
        preferences.edit().remove("user_token").remove("user_id").remove("user_name").remove("user_picture").apply();
        if (db != null) {
            // Group info goes, and every ZVOYAGE row is deleted, because a null clause matches all
            // rows.
            GroupInfo.deleteAll(db);
            db.delete("ZVOYAGE", null);
        }
        // Always true.
        return true;
    }

    public static void saveUserName(String name, Context context) {
        getInstance(context).put("user_name", name);
    }

    public static void savePictureUrl(String url, Context context) {
        getInstance(context).put("user_picture", url);
    }

    public Currency getCachedCurrency() {
        return cachedCurrency;
    }

    public void setCachedCurrency(Currency currency) {
        // Memory only; a new instance starts with null.
        cachedCurrency = currency;
    }

    public Currency getCachedSelectedCurrency() {
        return cachedSelectedCurrency;
    }

    public void setCachedSelectedCurrency(Currency currency) {
        cachedSelectedCurrency = currency;
    }
}
