/*
 * Downloads files and pictures for web pages. Each download runs on a new thread and goes through
 * downloadFile, which streams over HTTP into a temporary file and renames it onto the target.
 * download saves into the public Download folder under a name taken from the URL, then tells the
 * listener and opens the file. The album variants save under a fresh album path and request a
 * media scan.
 */
package com.renvozo.webview.download;

import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import com.renvozo.library.application.BaseApplication;
import com.renvozo.library.util.app.AppUtils;
import com.renvozo.webview.R;
import com.renvozo.webview.utils.FilePathUtils;
import com.renvozo.webview.utils.UiThreadUtils;
import com.renvozo.webview.utils.WebUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads started from web pages: files (an APK is installed when done) and pictures saved to
 * the album. Each download runs on its own thread.
 */
public class DownloadHelper {
    private static final String TAG = "DownloadHelper";

    public static void download(String url) {
        download(url, null);
    }

    /**
     * Saves the file to the public Download folder and opens it when done.
     */
    public static void download(final String url, final DownloadApkListener listener) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        // The start toast and onDownloadStart run on the calling thread before the worker starts.
        // The success and failure callbacks run on the worker thread.
        showToast(R.string.meitu_webview_start_download, null);
        if (listener != null) {
            listener.onDownloadStart(url);
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                // The mkdirs result is ignored. If the folder cannot be made, opening the
                // temporary file throws and the download reports failure.
                dir.mkdirs();
                // A file already there with the same name is replaced.
                File file = new File(dir, getFileName(url));
                if (downloadFile(url, file)) {
                    if (listener != null) {
                        listener.onDownloadSuccess(url, file.getAbsolutePath());
                    }
                    // The listener is told of success before the file is opened.
                    AppUtils.openFile(file.getAbsolutePath());
                } else {
                    showToast(R.string.meitu_webview_download_failed, null);
                    if (listener != null) {
                        listener.onDownloadFailed(url);
                    }
                }
            }
        }, "CommonWebView-DownloadHelper-download").start();
    }

    /**
     * Saves a picture to the album with toasts for start and result.
     */
    public static void downloadImage(String url) {
        showToast(R.string.meitu_webview_saving, null);
        saveToAlbum(url, true);
    }

    /**
     * Saves a picture to the album without telling the user.
     */
    public static void downloadToAlbum(String url) {
        saveToAlbum(url, false);
    }

    private static void saveToAlbum(final String url, final boolean withToast) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Each save gets a new album path from FilePathUtils.
                String path = FilePathUtils.newAlbumImagePath();
                if (downloadFile(url, new File(path))) {
                    // The scan makes the new picture visible in the album.
                    WebUtils.scanMediaFile(path);
                    if (withToast) {
                        showToast(R.string.meitu_webview_pic_save_at, path);
                    }
                } else if (withToast) {
                    showToast(R.string.meitu_webview_download_failed, null);
                }
            }
        }, "CommonWebView-DownloadHelper-image").start();
    }

    private static String getFileName(String url) {
        // Query and fragment are not part of the path, so a URL whose path ends in
        // /files/app.apk?v=2 gives "app.apk". File.getName strips any directory parts.
        String name = Uri.parse(url).getLastPathSegment();
        if (name != null) {
            name = new File(name).getName();
        }
        // An empty segment, ".", or ".." falls back to a name FilePathUtils derives from the whole
        // URL.
        if (TextUtils.isEmpty(name) || ".".equals(name) || "..".equals(name)) {
            name = FilePathUtils.getCacheName(url);
        }
        return name;
    }

    /**
     * Writes to a temporary file first and renames it, so a broken download leaves no file.
     * Blocks; call it off the main thread.
     */
    public static boolean downloadFile(String url, File target) {
        // The temporary file sits next to the target with ".tmp" appended.
        File temp = new File(target.getAbsolutePath() + ".tmp");
        HttpURLConnection connection = null;
        InputStream is = null;
        OutputStream os = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            // The read timeout limits each wait for data, not the whole transfer.
            connection.setReadTimeout(30000);
            // Any status other than 200 fails the download, including a redirect the connection
            // did not follow.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                WebUtils.logW(TAG, "download " + url + " failed: HTTP " + connection.getResponseCode());
                return false;
            }
            is = connection.getInputStream();
            os = new FileOutputStream(temp);
            byte[] buffer = new byte[8192];
            int count;
            while ((count = is.read(buffer)) != -1) {
                os.write(buffer, 0, count);
            }
            // Closed before the rename so every byte is on disk. It is then set to null so the
            // finally block does not close it twice.
            os.close();
            os = null;
            // The existing target is deleted first because renameTo can fail onto an existing
            // file. A failed rename makes the method return false.
            target.delete();
            return temp.renameTo(target);
        } catch (Exception e) {
            WebUtils.logW(TAG, "download " + url + " failed: " + e);
            return false;
        } finally {
            try {
                if (os != null) {
                    os.close();
                }
                if (is != null) {
                    is.close();
                }
            } catch (Exception ignore) {
            }
            if (connection != null) {
                connection.disconnect();
            }
            // Runs on every path. After a successful rename the temporary file no longer exists,
            // so this does nothing.
            temp.delete();
        }
    }

    private static void showToast(int resId, String suffix) {
        String msg = BaseApplication.getInstance().getString(resId);
        // A suffix is appended after one space, for example the saved path.
        WebUtils.showToast(suffix == null ? msg : msg + " " + suffix);
    }
}
