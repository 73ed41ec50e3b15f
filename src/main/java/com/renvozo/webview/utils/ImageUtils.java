package com.renvozo.webview.utils;

import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Image helpers for handing local pictures to pages.
 */
public class ImageUtils {

    /**
     * Encodes the image file as a base64 data URI ("data:image/jpeg;base64,..."), on one line so
     * it can sit inside a script string.
     */
    public static String encode(String imagePath) throws IOException {
        InputStream is = new FileInputStream(imagePath);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = is.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            is.close();
        }
        return "data:" + getMimeType(imagePath) + ";base64," + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    private static String getMimeType(String imagePath) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, options);
        return TextUtils.isEmpty(options.outMimeType) ? "image/jpeg" : options.outMimeType;
    }
}
