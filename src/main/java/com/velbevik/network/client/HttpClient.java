/*
 * Sends HTTP requests and downloads through one lazily built OkHttpClient. Its interceptor
 * rewrites each request's scheme, host and port to the configured base URL and keeps the path and
 * query. The request overloads all lead to one method, which copies the JSON headers onto the
 * request, takes the body's media type from the Content-Type header and returns the status with
 * the body as text. download streams a response into a file, and every call blocks the calling
 * thread.
 */
package com.velbevik.network.client;

import android.content.Context;

import com.velbevik.tools.AppSettings;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.StringUtils;

import java.io.IOException;
import java.util.Iterator;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's HTTP access, on one shared OkHttpClient. When the settings give a base URL
 * (AppSettings.BASE_URL_KEY), every request goes there instead of to the scheme, host and port
 * of its own URL.
 */
public final class HttpClient {
    /**
     * Built once, on first use, under the class lock, and shared by every call.
     */
    private static OkHttpClient client;

    public static synchronized OkHttpClient getClient() {
        if (client == null) {
            client = new OkHttpClient.Builder().addInterceptor(chain -> {
                Request request = chain.request();
                // The setting is read on each request, so a change takes effect at once; an empty
                // or unparsable value leaves the URL as it is.
                HttpUrl base = StringUtils.isEmpty(AppSettings.baseUrl()) ? null : HttpUrl.parse(AppSettings.baseUrl());
                if (base != null) {
                    // Only scheme, host and port change: with a base of http on host h, port 8080,
                    // an https request to host a with path /v1/x and query y=1 goes to http on
                    // h:8080 with the same path and query.
                    request = request.newBuilder().url(request.url().newBuilder()
                            .scheme(base.scheme()).host(base.host()).port(base.port()).build()).build();
                }
                return chain.proceed(request);
            }).build();
        }
        return client;
    }

    public static HttpResponse<String> request(String url, JSONObject body, JSONObject headers, String method, Context context) throws IOException, JSONException {
        // The JSON body is sent as its text, so body must not be null.
        return request(url, body.toString(), headers, method, context);
    }

    // A POST of the text.
    public static HttpResponse<String> request(String url, String body, Context context) throws IOException, JSONException {
        // The header also sets the body's media type to text/plain.
        return request(url, body, new JSONObject().put("Content-Type", "text/plain"), "POST", context);
    }

    /**
     * Sends the request with the headers; an empty body is sent as none.
     */
    public static HttpResponse<String> request(String url, String body, JSONObject headers, String method, Context context) throws IOException, JSONException {
        Request.Builder builder = new Request.Builder().url(url);
        for (Iterator<String> names = headers.keys(); names.hasNext(); ) {
            String name = names.next();
            // Each JSON key becomes one header and replaces any earlier value of the same name.
            builder.header(name, headers.getString(name));
        }
        // Without a Content-Type header, the body is labelled application/json.
        RequestBody requestBody = StringUtils.isEmpty(body) ? null
                : RequestBody.create(MediaType.parse(headers.optString("Content-Type", "application/json")), body);
        builder.method(method, requestBody);
        // The response is closed once its body has been read into a string, so the result holds no
        // connection; non-2xx statuses are returned as values, not thrown.
        try (Response response = getClient().newCall(builder.build()).execute()) {
            return new HttpResponse<>(response.code(), response.body() == null ? null : response.body().string());
        }
    }

    // Saves the file at the URL to the path; false when the server has no such file.
    public static boolean download(String url, String path, Context context) throws IOException {
        try (Response response = getClient().newCall(new Request.Builder().url(url).build()).execute()) {
            // Any unsuccessful status gives false without creating the file; network errors throw
            // IOException.
            return CommonUtils.writeResponse(response, path);
        }
    }
}
