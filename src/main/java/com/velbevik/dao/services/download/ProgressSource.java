package com.velbevik.dao.services.download;

import java.io.IOException;

import okio.Buffer;
import okio.ForwardingSource;
import okio.Source;

/**
 * Wraps a response source and reports cumulative bytes and content length to the body's listener.
 */
final class ProgressSource extends ForwardingSource {
    long totalBytes = 0L;
    long readDurationMs = 0L;
    final ContentDownloader.ProgressResponseBody responseBody;

    ProgressSource(ContentDownloader.ProgressResponseBody body, Source delegate) {
        super(delegate);
        this.responseBody = body;
    }

    @Override
    public long read(Buffer sink, long byteCount) throws IOException {
        long startTime = System.currentTimeMillis();
        long readResult = super.read(sink, byteCount);

        if (this.responseBody.listener != null) {
            // Bytes per second: this read's bytes over the last read's duration.
            long speed = readDurationMs > 0 && readResult > 0 ?
                    (1000 * readResult / readDurationMs) : 0;
            // The end-of-stream result of -1 is not added to the byte total.
            this.totalBytes += readResult != -1L ? readResult : 0;


            // The listener is called only when the previous read took 300 ms or more, so fast
            // downloads produce no callbacks.
            if (this.readDurationMs >= 300) {
                this.responseBody.listener.onProgress(this.totalBytes, this.responseBody.body.contentLength(), speed, readResult == -1L);
            }

            this.readDurationMs = System.currentTimeMillis() - startTime;
        }

        return readResult;
    }
}
