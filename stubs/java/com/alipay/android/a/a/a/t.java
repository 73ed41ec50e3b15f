/*
 * Stand-in for com.alipay.android.a.a.a.t, an internal helper of the Alipay SDK that the served
 * alipaysdk-android 15.8.40 no longer contains. The callers use only t.a(stream): close a stream,
 * null allowed, ignoring the IOException.
 */
package com.alipay.android.a.a.a;

import java.io.Closeable;
import java.io.IOException;

public class t {

    public static void a(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }
}
