package com.renvozo.webview.utils;

import android.os.Environment;
import android.text.TextUtils;

import com.renvozo.library.application.BaseApplication;

import java.io.File;
import java.security.MessageDigest;

/**
 * File locations used by the web view layer.
 */
public class FilePathUtils {

    /**
     * The last path handed out by createPhotoPath, read back when the camera returns without one.
     */
    private static String sLastPhotoPath;

    public static String getLastPhotoPath() {
        return sLastPhotoPath;
    }

    /**
     * File name for a cache key: the MD5 of the key in hex.
     */
    public static String getCacheName(String key) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] bytes = digest.digest(key.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder(bytes.length * 2);
            for (byte b : bytes) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            return String.valueOf(key.hashCode());
        }
    }

    /**
     * Public album folder for saved pictures (DCIM/Camera).
     */
    private static File getAlbumDir() {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
        dir.mkdirs();
        return dir;
    }

    private static File getCacheDir(String name) {
        File base = BaseApplication.getInstance().getExternalCacheDir();
        if (base == null) {
            base = BaseApplication.getInstance().getCacheDir();
        }
        File dir = new File(base, name);
        dir.mkdirs();
        return dir;
    }

    public static String newAlbumImagePath() {
        return new File(getAlbumDir(), "IMG_" + System.currentTimeMillis() + ".jpg").getAbsolutePath();
    }

    public static String newShareImagePath() {
        return new File(getCacheDir("webview_share"), "share_" + System.currentTimeMillis() + ".jpg").getAbsolutePath();
    }

    /**
     * Album path for a picture downloaded from url; the name comes from the URL, so the same URL
     * is saved once.
     */
    public static String getDownloadImagePath(String url) {
        String extension = ".jpg";
        String path = android.net.Uri.parse(url).getLastPathSegment();
        if (!TextUtils.isEmpty(path)) {
            int dot = path.lastIndexOf('.');
            if (dot >= 0 && path.length() - dot <= 5) {
                extension = path.substring(dot);
            }
        }
        return new File(getAlbumDir(), getCacheName(url) + extension).getAbsolutePath();
    }

    public static String getImageCapturePath() {
        return new File(getCacheDir("webview_capture"), "IMG_" + System.currentTimeMillis() + ".jpg").getAbsolutePath();
    }

    public static String getVideoCapturePath() {
        return new File(getCacheDir("webview_capture"), "VID_" + System.currentTimeMillis() + ".mp4").getAbsolutePath();
    }

    /**
     * New path for a camera shot requested by a page; remembered as the last photo path.
     */
    public static String createPhotoPath() {
        sLastPhotoPath = getImageCapturePath();
        return sLastPhotoPath;
    }
}
