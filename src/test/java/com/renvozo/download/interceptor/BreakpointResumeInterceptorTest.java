/*
 * Each test drives HttpClient.download through Run, a FileDownloadCallback that copies progress,
 * error and finish values into fields and opens a latch, so start() blocks until the download
 * ends. A broken download is made in one of two ways: a real run cancelled on its first write, or
 * broken(), which writes a prefix of the file and a DownloadDatabase record. A second run then
 * shows whether a Range request resumed the file or it was fetched whole. The result is checked
 * against bytes fetched outside the library, and the record must be gone once the file is
 * complete.
 */
package com.renvozo.download.interceptor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.renvozo.download.callback.FileDownloadCallback;
import com.renvozo.download.util.DownloadDatabase;
import com.renvozo.http.core.DownloadResponse;
import com.renvozo.http.core.DownloadTask;
import com.renvozo.http.core.HttpClient;
import com.renvozo.library.application.BaseApplication;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * The download library: HttpClient.download writes a file through FileDownloadCallback, keeps
 * the written count in DownloadDatabase, and BreakpointResumeInterceptor continues a broken download
 * with a Range request (stand-in file host, which honours Range; the web host answers whole pages).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BreakpointResumeInterceptorTest {
    private static final String FONT = "http://images.example/font/DejaVuSans.ttf";
    private static final String PAGE = "http://pres.shop.example/app5/dist/about-meitu.html";

    private Application app;
    private File file;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        BaseApplication.setInstance(app); // as the program's application does: the library's context
        // The nanoTime name gives each test a path that no earlier file occupies; mkdirs is needed
        // because Files.write and FileOutputStream do not create the downloads directory.
        file = new File(app.getFilesDir(), "downloads/" + System.nanoTime());
        file.getParentFile().mkdirs();
    }

    @Test
    public void brokenDownloadResumesFromWhereItStopped() throws Exception {
        // Reference bytes come from a direct fetch, so both the length and the content are known
        // independently of the library under test.
        byte[] whole = fetch(FONT);
        // stopAfter 1 cancels the task inside the first onWrite, which leaves part of the file on
        // disk; the cancel arrives as onError with status 200.
        Run broken = new Run(FONT, 1).start();
        assertEquals(200, broken.errorCode);
        long written = file.length();
        assertTrue(written > 0 && written < whole.length);
        // A resume relies on the record's write count equalling the file's length and on its
        // filesize holding the full total.
        JSONObject record = new DownloadDatabase(app).query(FONT);
        assertEquals(whole.length, record.getLong("filesize"));
        assertEquals(written, record.getLong("write"));

        // stopAfter 0 never matches, because writes is already 1 at the first comparison, so this
        // run goes to the end.
        Run resumed = new Run(FONT, 0).start();
        assertNull(resumed.error);
        // Range: bytes=<written>- : the total from Content-Range, only the rest in the body
        assertEquals(whole.length, resumed.fileSize);
        // Worked case: for a 700000-byte file broken after 12000 bytes, onProgress reports 700000
        // as fileSize and 688000 as downloadSize, and onFinish reports 688000.
        assertEquals(whole.length - written, resumed.contentLength);
        assertEquals(whole.length - written, resumed.finished);
        assertArrayEquals(whole, Files.readAllBytes(file.toPath()));
        assertNull(new DownloadDatabase(app).query(FONT));
    }

    @Test
    public void serverIgnoringRangeIsReportedThenDownloadedWhole() throws Exception {
        byte[] whole = fetch(PAGE);
        broken(PAGE, whole, whole.length / 2);

        // This host sends the whole page even when asked for a Range, so the size it reports
        // differs from the record's; the run fails with status 200 and the record is dropped.
        Run ignored = new Run(PAGE, 0).start();
        assertEquals(200, ignored.errorCode);
        assertTrue(ignored.error.getMessage(), ignored.error.getMessage().contains("record file size != http file size"));
        assertNull(new DownloadDatabase(app).query(PAGE));

        // With the record gone, this run is a plain full download.
        Run again = new Run(PAGE, 0).start();
        assertNull(again.error);
        assertEquals(whole.length, again.finished);
        assertArrayEquals(whole, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void fileNotMatchingItsRecordIsDownloadedWhole() throws Exception {
        byte[] whole = fetch(FONT);
        broken(FONT, whole, 5000);
        // Append mode leaves 5100 bytes on disk while the record says 5000, and that mismatch
        // makes the next run skip the Range request.
        try (FileOutputStream out = new FileOutputStream(file, true)) {
            out.write(new byte[100]); // longer than the record says was written
        }

        Run run = new Run(FONT, 0).start();
        assertNull(run.error);
        assertEquals(whole.length, run.contentLength); // no Range asked
        assertArrayEquals(whole, Files.readAllBytes(file.toPath()));
        assertNull(new DownloadDatabase(app).query(FONT));
    }

    @Test
    public void missingFileReportsItsStatus() throws Exception {
        // A 404 ends in onError, so onFinish never sets finished from its -1 default; no file is
        // created and no record is kept.
        String url = "http://images.example/font/NoSuchFont.ttf";
        Run run = new Run(url, 0).start();
        assertEquals(404, run.errorCode);
        assertEquals(-1, run.finished);
        assertFalse(file.exists());
        assertNull(new DownloadDatabase(app).query(url));
    }

    @Test
    public void unknownTotalInContentRangeIsReportedAsError() throws Exception {
        // Here the interceptor is fed a crafted response instead of a network reply: the record
        // says 1000 bytes with 400 written, and the reply is a 206 whose Content-Range total is
        // "*", so there is no total to compare with the record's.
        broken(FONT, new byte[1000], 400);
        Run run = new Run(FONT, 0);
        // setCall with the task comes before onResponse2, which is then called directly with no
        // HttpClient.download round trip.
        run.setCall(run.task);
        Request request = new Request.Builder().url(FONT).header("Range", "bytes=400-").build();
        run.onResponse2(new DownloadResponse(run.task, new Response.Builder().request(request)
                .protocol(Protocol.HTTP_1_1).code(206).message("Partial Content")
                .header("Content-Range", "bytes 400-999/*").body(ResponseBody.create(null, new byte[600])).build()));
        assertEquals(206, run.errorCode);
        assertTrue(run.error.getMessage(), run.error.getMessage().contains("record file size != http file size"));
    }

    /** The state a download broken after `count` bytes leaves: that part on disk, its record. */
    private void broken(String url, byte[] whole, int count) throws Exception {
        // Arrays.copyOf keeps the first count bytes, which is exactly the prefix a download broken
        // at that point would leave.
        Files.write(file.toPath(), Arrays.copyOf(whole, count));
        // The arguments are the total and the written count, the same values the first test reads
        // back as filesize and write.
        new DownloadDatabase(app).replace(url, whole.length, count);
    }

    private static byte[] fetch(String url) throws Exception {
        // URL.openStream uses plain JDK networking, so the reference bytes never pass through
        // HttpClient or its interceptors.
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    /** One download through HttpClient.download; cancelled after stopAfter writes (0: never). */
    private final class Run extends FileDownloadCallback {
        final DownloadTask task = new DownloadTask();
        final CountDownLatch done = new CountDownLatch(1);
        final int stopAfter;
        int writes;
        /**
         * The -2 and -1 defaults show which callbacks never fired; the 404 test relies on finished
         * staying -1.
         */
        long fileSize = -2, contentLength = -2, finished = -1;
        int errorCode;
        Exception error;

        Run(String url, int stopAfter) {
            super(file.getPath());
            task.setUrl(url);
            this.stopAfter = stopAfter;
        }

        Run start() throws InterruptedException {
            HttpClient.getInstance().download(task, this);
            // The latch opens on either onError or onFinish; if neither comes within 60 s, the
            // test fails with "no answer".
            assertTrue("no answer", done.await(60, TimeUnit.SECONDS));
            return this;
        }

        @Override
        public void onProgress(long fileSize, long downloadSize) {
            this.fileSize = fileSize;
            this.contentLength = downloadSize;
        }

        @Override
        public void onWrite(long fileSize, long downloadSize, long writeSize) {
            // The pre-increment counts this write before comparing, so stopAfter 1 cancels on the
            // very first write.
            if (++writes == stopAfter) {
                task.cancel();
            }
        }

        @Override
        public void onError(DownloadTask call, int statusCode, Exception e) {
            errorCode = statusCode;
            error = e;
            // Only one ending is expected per run, so onError and onFinish each count the latch
            // down once.
            done.countDown();
        }

        @Override
        public void onFinish(long fileSize, long downloadSize, long writeSize) {
            finished = writeSize;
            done.countDown();
        }
    }
}
