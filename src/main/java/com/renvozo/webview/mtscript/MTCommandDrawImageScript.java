/*
 * After parsing, reads the white-list state on the callback thread, then builds the picture on a
 * new thread and replies from there. draw makes a white canvas, loads each layer through
 * loadBitmap and scales it into its rectangle. It writes a JPEG to a new share path. Any layer
 * that fails to load, a bad size, or a failed save yields null and code 110.
 */
package com.renvozo.webview.mtscript;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import com.renvozo.library.util.bitmap.BitmapUtils;
import com.renvozo.webview.core.CommonWebView;
import com.renvozo.webview.download.DownloadHelper;
import com.renvozo.webview.utils.FilePathUtils;
import com.renvozo.webview.utils.UnProguard;

import java.io.File;
import java.util.List;

/**
 * drawImage {width, height, images:[{image, x, y, width, height}]}: draws the pictures (data URI,
 * http URL, or local path for white-listed pages), in order, onto a white canvas of the given
 * size, like a canvas drawImage, and saves it as a JPEG; answers {code:0, path} or code 110.
 */
public class MTCommandDrawImageScript extends ScriptCommand {

    public MTCommandDrawImageScript(Activity activity, CommonWebView webView, Uri protocolUri) {
        super(activity, webView, protocolUri);
    }

    @Override
    public boolean execute() {
        requestParams(new ModelCallback<Model>(Model.class) {
            @Override
            protected void onModelParsed(final Model model) {
                // Read before the worker starts, and the captured value decides whether local
                // paths may be loaded.
                final boolean localAllowed = isWhiteListHost();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        String path = draw(model, localAllowed);
                        doJsPostMessage(path != null
                                ? JavaScriptFactory.buildPostHandlerScript(getHandlerCode(), "{code:0, path:'" + path + "'}")
                                : JavaScriptFactory.buildPostCodeScript(getHandlerCode(), 110));
                    }
                }, "CommonWebView-MTCommandDrawImageScript").start();
            }
        });
        return true;
    }

    private static String draw(Model model, boolean localAllowed) {
        // Both sizes must be positive and the list must not be null. An empty list still saves a
        // plain white picture.
        if (model.width <= 0 || model.height <= 0 || model.images == null) {
            return null;
        }
        Bitmap canvasBitmap;
        try {
            // Very large sizes can throw an OutOfMemoryError, which is caught here. For example,
            // 4000 x 4000 at 4 bytes per pixel needs 64,000,000 bytes.
            canvasBitmap = Bitmap.createBitmap(model.width, model.height, Bitmap.Config.ARGB_8888);
        } catch (Throwable e) {
            return null;
        }
        Canvas canvas = new Canvas(canvasBitmap);
        // White is filled first because JPEG has no alpha, and uncovered areas must come out
        // white.
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        // Layers are drawn in list order, so later ones cover earlier ones. The first layer that
        // fails to load aborts the whole drawing and frees the canvas.
        for (Layer layer : model.images) {
            Bitmap bitmap = loadBitmap(layer.image, localAllowed);
            if (!BitmapUtils.isAvailable(bitmap)) {
                canvasBitmap.recycle();
                return null;
            }
            // A width or height of zero or less falls back to the picture's own size. For example,
            // a 300 x 200 picture at x=10, y=20 with no size fills Rect(10, 20, 310, 220); a given
            // size scales the picture to fit.
            int width = layer.width > 0 ? layer.width : bitmap.getWidth();
            int height = layer.height > 0 ? layer.height : bitmap.getHeight();
            canvas.drawBitmap(bitmap, null, new Rect(layer.x, layer.y, layer.x + width, layer.y + height), paint);
            // Each layer is freed right after it is drawn, so only one is held in memory at a
            // time.
            bitmap.recycle();
        }
        String path = FilePathUtils.newShareImagePath();
        boolean saved = BitmapUtils.saveBitmap(canvasBitmap, path, Bitmap.CompressFormat.JPEG);
        // The canvas is freed whether or not the save worked.
        canvasBitmap.recycle();
        return saved ? path : null;
    }

    private static Bitmap loadBitmap(String image, boolean localAllowed) {
        if (TextUtils.isEmpty(image)) {
            return null;
        }
        try {
            if (image.startsWith("data:")) {
                // Only base64 data URIs are read: the text after the first "base64," is decoded.
                // Any other data URI gives null.
                int start = image.indexOf("base64,");
                if (start < 0) {
                    return null;
                }
                byte[] bytes = Base64.decode(image.substring(start + "base64,".length()), Base64.DEFAULT);
                return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            }
            if (image.startsWith("http://") || image.startsWith("https://")) {
                // The picture is downloaded into a temporary capture file, decoded, and the file
                // is deleted in finally on every path.
                File temp = new File(FilePathUtils.getImageCapturePath());
                try {
                    return DownloadHelper.downloadFile(image, temp) ? BitmapFactory.decodeFile(temp.getAbsolutePath()) : null;
                } finally {
                    temp.delete();
                }
            }
            // Anything else is taken as a local file path and loaded only for white-listed pages.
            return localAllowed ? BitmapFactory.decodeFile(image) : null;
        } catch (Throwable e) {
            // Bad base64 or decode errors end up here, and the resulting null aborts the whole
            // drawing.
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public boolean isNeedProcessInterval() {
        return false;
    }

    public static class Model implements UnProguard {
        public int width;
        public int height;
        public List<Layer> images;
    }

    public static class Layer implements UnProguard {
        public String image;
        public int x;
        public int y;
        public int width;
        public int height;
    }
}
