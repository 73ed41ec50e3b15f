/*
 * Writes one ProgressRequestBody twice, to two separate buffers, which is what a retry does. The
 * second buffer must hold the whole wrapped body, "hello". After both writes, the last progress
 * count the listener saw is 5, the byte length of that body.
 */
package com.renvozo.download.upload;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import okhttp3.RequestBody;
import okio.Buffer;

/** ProgressRequestBody passes the wrapped body to each sink it is written to, as on a retry. */
@RunWith(RobolectricTestRunner.class)
public class ProgressRequestBodyTest {

    @Test
    public void secondWriteGoesToItsOwnSink() throws Exception {
        final long[] last = new long[1];
        ProgressRequestBody body = new ProgressRequestBody(RequestBody.create(null, "hello"),
                new ProgressRequestBody.ProgressListener() {
                    @Override
                    public void onProgress(long rawBytesWritten, long rawContentLength) {
                        last[0] = rawBytesWritten;
                    }
                });
        // The first write goes to a buffer that is thrown away; only the second write's output is
        // checked.
        body.writeTo(new Buffer());
        Buffer second = new Buffer();
        body.writeTo(second);
        assertEquals("hello", second.readUtf8());
        assertEquals(5, last[0]);
    }
}
