package com.velbevik.view.fragment.weather;

import android.content.ContentValues;
import android.content.Context;

import com.velbevik.dao.DatabaseHelper;
import com.velbevik.network.client.HttpClient;
import com.velbevik.network.client.HttpResponse;
import com.velbevik.tools.StringUtils;

import org.json.JSONObject;

/**
 * Fetches a guide's weather forecast from the data host and keeps it in ZWEATHER.
 */
public final class WeatherLoader {

    // The forecast, or null when the host has none; onLoaded (may be null) runs once it is kept.
    public static JSONObject load(Runnable onLoaded, DatabaseHelper db, int guideId, Context context) throws Exception {
        String url = "https://data.travelguide.example/Guides_data/" + guideId + "/weather.json";
        HttpResponse<String> response = HttpClient.request(url, "", new JSONObject(), "GET", context);
        if (response.statusCode != 200) return null;
        String body = response.body;
        JSONObject weather = new JSONObject(body);
        ContentValues values = new ContentValues();
        values.put("ZGUIDE", guideId);
        values.put("ZCONTENT", body);
        values.put("ZUPDATEDAT", StringUtils.timestamp());
        db.delete("ZWEATHER", "ZGUIDE=" + guideId);
        db.insert("ZWEATHER", values);
        if (onLoaded != null) onLoaded.run();
        return weather;
    }
}
