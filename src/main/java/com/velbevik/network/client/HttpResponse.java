/*
 * Immutable pair of an HTTP status code and a body, which may be null.
 */
package com.velbevik.network.client;

public final class HttpResponse<T> {
    public final int statusCode;
    public final T body;

    public HttpResponse(int statusCode, T body) {
        this.statusCode = statusCode;
        this.body = body;
    }
}
