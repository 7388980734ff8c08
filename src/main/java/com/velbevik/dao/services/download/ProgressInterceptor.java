/*
 * A network interceptor that replaces each response body with a ProgressResponseBody, so reading
 * the body reports progress to the listener given at construction.
 */
package com.velbevik.dao.services.download;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

final class ProgressInterceptor implements Interceptor {
    private final ContentDownloader.ProgressListener listener;

    ProgressInterceptor(ContentDownloader.ProgressListener listener) {
        this.listener = listener;
    }
    
    @Override
    public Response intercept(Chain chain) throws IOException {
        // The request passes through unchanged; only the response body is wrapped.
        Response originalResponse = chain.proceed(chain.request());
        return originalResponse.newBuilder()
                .body(new ContentDownloader.ProgressResponseBody(originalResponse.body(), listener))
                .build();
    }
}
