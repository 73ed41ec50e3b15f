/*
 * Downloads a URL to a file and resumes from a partial file kept under the target name plus
 * .downloading. download assigns an id and sends a GET whose Range header starts at the bytes
 * already on disk. The response callback then writes the body into the partial file and renames it
 * to the target, either when progress reaches 100 or, if the length is unknown, when the body
 * ends. With a DownloadCallback, the caller hears only of success. Without one, progress goes out
 * as sticky EventBus posts of the shared DownloadEvent. cancel sets a flag that the write loop
 * checks and cancels the calls held in mCallStack.
 */
package com.renvozo.meiyin.network;

import com.renvozo.library.util.network.NetworkUtils;
import com.renvozo.meiyin.MeiYin;
import com.renvozo.meiyin.R;
import com.renvozo.meiyin.event.DownloadEvent;
import com.renvozo.meiyin.util.TraceLog;
import com.renvozo.meiyin.widget.toast.CustomToast;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Vector;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.greenrobot.eventbus.EventBus;

public class DownloadManager {
    protected static final boolean DEG = MeiYin.isDebug();
    public static final String TAG = "MaterialDownloadManager";
    /**
     * Holds calls whose response has started to arrive; cancel() walks this list, so a request
     * still waiting for its response is not in it.
     */
    private final Vector<Call> mCallStack = new Vector<>();
    /**
     * Volatile because it is set from the caller's thread and read in the response callbacks.
     */
    private volatile boolean mIsCanceled;
    private static final int BUFFER_SIZE = 16 * 1024;
    private static final String DOWNLOADING_SUFFIX = ".downloading";
    /**
     * The next id to hand out. Ids start at 0 and rise by one for each download that starts; a
     * download refused for lack of network returns PROGRESS_ERROR instead.
     */
    private static int sDownloadIdCount = 0;

    private static class InstanceHelper {
        private static final DownloadManager sInstance = new DownloadManager();
    }

    public static DownloadManager getInstance() {
        return InstanceHelper.sInstance;
    }

    private DownloadManager() {
    }

    /**
     * Cancels the calls already in mCallStack; the write loop also sees mIsCanceled and stops
     * before its next write.
     */
    public void cancel() {
        mIsCanceled = true;
        synchronized (mCallStack) {
            for (Call call : mCallStack) {
                call.cancel();
            }
        }
    }

    public int download(String url, String targetFile) {
        return download(url, targetFile, null);
    }

    /**
     * Returns the id under which this download appears in DownloadEvent. The network check runs
     * only when callback is not null; if it fails, the method returns PROGRESS_ERROR and sends no
     * request.
     */
    public int download(String url, String targetFile, final DownloadCallback callback) {
        final int downloadId;
        // For the target /a/b.zip, bytes are written to /a/b.zip.downloading and renamed to
        // /a/b.zip at the end.
        final String downloadingFile = targetFile + DOWNLOADING_SUFFIX;
        mIsCanceled = false;

        if (callback != null && !NetworkUtils.isNetworkAvailable(MeiYin.getApplication())) {
            downloadId = DownloadEvent.PROGRESS_ERROR;
            CustomToast.getInstance().show(R.string.meiyin_error_network_toast);
        } else {
            downloadId = sDownloadIdCount;
            sDownloadIdCount++;

            final File assetsFile = new File(downloadingFile);
            File parentFile = assetsFile.getParentFile();

            // Creates any missing parent folders so RandomAccessFile can create the partial file.
            if (!parentFile.exists()) {
                parentFile.mkdirs();
            }

            long downloadedBytesTemp = 0;
            // A partial file from an earlier attempt sets the resume point; with none, the range
            // header is bytes=0-.
            if (assetsFile.exists()) {
                downloadedBytesTemp = assetsFile.length();
            }

            final long downloadedBytes = downloadedBytesTemp;

            // resume from the bytes already on disk
            HttpClientUtil.getInstance().requestGetASync(url, null, "RANGE", "bytes=" + downloadedBytes + "-",
                    new Callback() {
                        // Network failures end here, and so do the failure paths inside
                        // onResponse. An error is posted only when there is no callback and the
                        // download was not canceled, so a caller with a callback hears nothing on
                        // failure.
                        @Override
                        public void onFailure(Call call, IOException e) {
                            if (DEG) {
                                TraceLog.d(TAG, "onFailure() network error");
                            }
                            synchronized (mCallStack) {
                                mCallStack.remove(call);
                            }

                            if (callback == null && !mIsCanceled) {
                                EventBus.getDefault().postSticky(DownloadEvent.getInstance()
                                        .put(downloadId, DownloadEvent.PROGRESS_ERROR));
                            }
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            // The call is tracked only once its response arrives, and from then on
                            // cancel() can stop the body read.
                            synchronized (mCallStack) {
                                mCallStack.add(call);
                            }

                            // Any status outside 200 to 299 closes the response and takes the
                            // failure path.
                            if (!response.isSuccessful()) {
                                response.close();
                                onFailure(call, new IOException("status code is : " + call));
                                return;
                            }

                            ResponseBody body = response.body();

                            if (body == null) {
                                onFailure(call, new IOException("status code is : " + call));
                                return;
                            }

                            // Only a partial answer (206) continues the bytes on disk; a server
                            // that ignores the range sends the whole file, which starts over.
                            final long resumedBytes = response.code() == 206 ? downloadedBytes : 0;
                            // The total adds the bytes already on disk. With 1000 on disk and
                            // body.contentLength() of 3000, totalSize is 4000.
                            long totalSize = body.contentLength() + resumedBytes;

                            byte[] buf = new byte[BUFFER_SIZE];
                            int len;
                            long bytesWritten = 0;

                            RandomAccessFile raf = null;
                            try {
                                raf = new RandomAccessFile(assetsFile, "rw");

                                // Writing starts at the end of the existing bytes, so the resumed
                                // part is added after them; a whole body empties the file first.
                                raf.setLength(resumedBytes);
                                if (resumedBytes > 0) {
                                    raf.seek(resumedBytes);
                                }

                                while ((len = body.source().read(buf)) > 0) {
                                    // On cancel, the partial file stays on disk, so a later
                                    // download of the same target resumes from it; the finally
                                    // block still closes the response and the file.
                                    if (mIsCanceled) {
                                        return;
                                    }

                                    raf.write(buf, 0, len);
                                    bytesWritten += len;

                                    // Progress counts the resumed bytes too. With 1000 resumed,
                                    // 1000 written and a totalSize of 4000, (2000 / 4000) * 100
                                    // gives 50. When the length is unknown, progress stays 0.
                                    int progress = body.contentLength() < 0 ? 0 : (int) (((resumedBytes + bytesWritten) * 1.0f / totalSize
                                    ) * 100.0f);

                                    // At 100 every expected byte is written, so the partial file
                                    // is renamed to the target and onSuccess runs here, inside the
                                    // loop.
                                    if (progress == 100) {
                                        synchronized (mCallStack) {
                                            mCallStack.remove(call);
                                        }

                                        // The substring up to the first .downloading gives the
                                        // target name; for /a/b.zip.downloading that is /a/b.zip.
                                        int index = downloadingFile.indexOf(DOWNLOADING_SUFFIX);
                                        if (index != -1) {
                                            String fileName = downloadingFile.substring(0, index);
                                            assetsFile.renameTo(new File(fileName));

                                            if (callback != null) {
                                                callback.onSuccess();
                                            }
                                        }

                                    }

                                    // Without a callback, each chunk whose progress is above 0
                                    // posts the shared DownloadEvent as a sticky event, which
                                    // replaces the previous sticky post of that class.
                                    if (callback == null && progress > 0) {
                                        EventBus.getDefault().postSticky(DownloadEvent.getInstance()
                                                .put(downloadId, progress));
                                    }
                                }

                                // An unknown length (contentLength of -1) never reaches 100 inside
                                // the loop, so the rename, onSuccess and the final 100 happen here
                                // after the body ends.
                                if (body.contentLength() < 0) {
                                    synchronized (mCallStack) {
                                        mCallStack.remove(call);
                                    }
                                    int index = downloadingFile.indexOf(DOWNLOADING_SUFFIX);
                                    if (index != -1) {
                                        assetsFile.renameTo(new File(downloadingFile.substring(0, index)));
                                        if (callback != null) {
                                            callback.onSuccess();
                                        }
                                    }
                                    if (callback == null) {
                                        EventBus.getDefault().postSticky(DownloadEvent.getInstance().put(downloadId, 100));
                                    }
                                }
                            } catch (IOException e) {
                                // Read and write failures go through onFailure, which posts
                                // PROGRESS_ERROR when there is no callback.
                                onFailure(call, e);
                            } catch (ArrayIndexOutOfBoundsException exception) {
                                onFailure(call, null);
                            } finally {
                                try {
                                    response.close();
                                } catch (Exception ignored) {
                                }
                                if (raf != null) {
                                    try {
                                        raf.close();
                                    } catch (IOException e) {
                                        onFailure(call, e);
                                    }
                                }
                            }


                        }
                    });
        }
        return downloadId;
    }

    /**
     * Gives a caller a direct notice of success instead of EventBus progress; it has no method for
     * failure or progress.
     */
    public interface DownloadCallback {
        void onSuccess();
    }

}
