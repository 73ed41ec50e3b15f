/*
 * Handles uncaught exceptions by reporting the crash to a content provider and then passing the
 * exception on to the default handler. That handler was the one in place when this object was
 * constructed. The report carries the process id, the exception message and the full stack trace
 * text as URI query parameters of a delete call.
 */
package com.renvozo.library.analytics.control;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.Process;

import com.renvozo.library.analytics.core.provider.ProviderUris;
import com.renvozo.library.analytics.sdk.context.AnalyticsSdk;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
    /**
     * Captured at construction, so building this object before installing it keeps the earlier
     * handler for chaining.
     */
    private Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();

    public static void reportCrash(AnalyticsSdk sdk, Throwable t) {
        String pid = String.valueOf(Process.myPid());
        String crashUri = ProviderUris.build(sdk.getAppContext(), "crash");
        String summary = null;
        String detail = null;
        if (t != null) {
            ByteArrayOutputStream baos = null;
            try {
                summary = t.getMessage();
                baos = new ByteArrayOutputStream();
                PrintWriter writer = new PrintWriter(baos, true);
                t.printStackTrace(writer);
                writer.flush();
                // The stack trace is turned into text with the platform default charset.
                detail = new String(baos.toByteArray());
                writer.close();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    baos.close();
                } catch (IOException e2) {
                }
            }
        }
        Uri.Builder group = Uri.parse(crashUri).buildUpon().appendQueryParameter("key", pid);
        // Summary and detail are sent only when both exist; an exception with a null message sends
        // only the pid key.
        if (!(summary == null || detail == null)) {
            group.appendQueryParameter("summary", summary).appendQueryParameter("detail", detail);
        }
        ContentResolver contentResolver = sdk.getAppContext().getContentResolver();
        // The crash data reaches the provider through delete, carried entirely in the URI; the
        // selection arguments are unused.
        contentResolver.delete(group.build(), null, null);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        AnalyticsSdk sdk = AnalyticsSdk.getInstance();
        if (sdk != null) {
            // Reporting runs before delegating, because the default handler may not return.
            reportCrash(sdk, ex);
        }
        if (this.defaultHandler != null) {
            this.defaultHandler.uncaughtException(thread, ex);
        }
    }
}
