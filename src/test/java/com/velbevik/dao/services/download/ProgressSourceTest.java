/*
 * Checks how ProgressSource reports progress to a ProgressResponseBody listener when the reads
 * underneath are slow. The source wraps ten zero bytes behind a ForwardingSource that sleeps 310
 * ms per call and hands out at most five bytes at a time. Draining it therefore takes two data
 * reads and one end-of-stream read. The listener keeps only the bytesRead values it is given, and
 * the assertion pins both their number and their values.
 */
package com.velbevik.dao.services.download;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.ResponseBody;
import okio.Buffer;
import okio.ForwardingSource;

import org.junit.Test;

public class ProgressSourceTest {

    @Test
    public void slowReadsReportTheBytesReadSoFar() throws Exception {
        List<Long> reported = new ArrayList<>();
        ContentDownloader.ProgressResponseBody body = new ContentDownloader.ProgressResponseBody(ResponseBody.create(null, new byte[10]),
                (bytesRead, contentLength, speed, done) -> reported.add(bytesRead));
        // Five bytes a read, each read taking 310 ms.
        ProgressSource source = new ProgressSource(body, new ForwardingSource(new Buffer().write(new byte[10])) {
            @Override
            public long read(Buffer sink, long byteCount) throws IOException {
                try {
                    Thread.sleep(310);
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
                return super.read(sink, Math.min(byteCount, 5));
            }
        });
        // The loop reads until -1, so the end of the stream is reached and reported as well.
        while (source.read(new Buffer(), 8192) != -1) {
        }
        // The first read has no slow read before it; the second and the end are reported.
        assertEquals(Arrays.asList(10L, 10L), reported);
    }
}
