/*
 * Stream helpers: copying one stream into another in 8192-byte chunks, and closing many Closeables
 * without letting IOException escape.
 */
package com.renvozo.library.analytics.sdk.util;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class StreamUtils {

    /**
     * Copies until read returns -1 and returns the total bytes written. Neither stream is flushed
     * or closed, and IOException propagates.
     */
    public static long copy(final InputStream from, final OutputStream to) throws IOException {
        byte[] b = new byte[8192];
        long copiedCnt = 0;
        int cnt;
        while ((cnt = from.read(b)) != -1) {
            to.write(b, 0, cnt);
            copiedCnt += cnt;
        }
        return copiedCnt;
    }

    /**
     * 安全的关闭{@code Closeable}流的方法，如果关闭时发生IO异常此方法会捕获该异常以避免影响业务上其它逻辑。
     */
    public static void closeQuietly(final Closeable... closeables) {
        if (closeables == null || closeables.length == 0)
            return;

        // Null entries are skipped, and an IOException from one close is printed before the loop
        // moves on to the rest.
        for (Closeable closeable : closeables) {
            if (closeable == null)
                continue;
            try {
                closeable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
