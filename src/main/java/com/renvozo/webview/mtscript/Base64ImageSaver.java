/*
 * Decodes a base64 image string on a background thread, writes it as a JPEG under a new album path
 * and asks the media scanner to index it, optionally showing a toast with that path. The two
 * public entry points differ only in the toast flag. Both return at once and report nothing back
 * to the caller.
 */
package com.renvozo.webview.mtscript;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Base64;

import com.renvozo.library.application.BaseApplication;
import com.renvozo.library.util.bitmap.BitmapUtils;
import com.renvozo.webview.R;
import com.renvozo.webview.utils.FilePathUtils;
import com.renvozo.webview.utils.WebUtils;

/**
 * 保存base64图片
 *
 */
public class Base64ImageSaver {
    public static final String NAME = "MTJs:saveToClient";

    /**
     * 保存Base64图片
     *
     *
     * @param base64 base64字符串
     */
    private static void saveImageBase64(final String base64, final boolean withToast) {
        // Null or empty input starts no thread and does nothing.
        if (!TextUtils.isEmpty(base64)) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Locking on the class object serializes saves from both entry points, so two
                    // rapid calls write their files one after another rather than in parallel.
                    synchronized (Base64ImageSaver.class) {
                        try {
                            // Decode failures on malformed input land in the catch below, which
                            // only prints the stack trace.
                            byte[] imageByteArray = Base64.decode(base64, Base64.NO_WRAP);
                            Bitmap bitmap = BitmapFactory.decodeByteArray(imageByteArray, 0,
                                    imageByteArray.length);
                            // If the bytes do not yield a usable bitmap, no file is written,
                            // scanned or announced.
                            if (BitmapUtils.isAvailable(bitmap)) {
                                String path = FilePathUtils.newAlbumImagePath();
                                BitmapUtils.saveBitmap(bitmap, path, Bitmap.CompressFormat.JPEG);
                                //将保存的图片刷新到图片库中
                                WebUtils.scanMediaFile(path);

                                if (withToast) {
                                    WebUtils.showToast(BaseApplication.getInstance().getString(R.string.meitu_webview_pic_save_at) + " " + path);
                                }
                            }
                            WebUtils.logInfo("MTCommandImageBase64SaveScript", "save image success");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }, "CommonWebView-MTCommandImageBase64SaveScript").start();
        }
    }

    public static void saveToClient(String base64) {
        Base64ImageSaver.saveImageBase64(base64, false);
    }

    public static void saveToClientWithToast(String base64) {
        Base64ImageSaver.saveImageBase64(base64, true);
    }
}
