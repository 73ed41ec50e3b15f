/*
 * Static helpers that rotate, horizontally mirror and crop a Bitmap, each building a new Bitmap
 * with Bitmap.createBitmap and, if asked, recycling the input once a distinct result exists.
 * transform chains them in a fixed order: rotate, then mirror, then crop. It passes the recycle
 * flag to every step, so each step releases the bitmap the previous step produced. Null or
 * recycled input yields null, and each step logs its elapsed time through CameraLog.
 */
package com.renvozo.library.camera;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.support.annotation.Nullable;

import com.renvozo.library.camera.util.CameraLog;

/**
 * 处理{@link Bitmap}的工具类。
 */
public class BitmapUtils {

    /**
     * 旋转指定的{@link Bitmap}。
     *
     * @param bitmap 要旋转的{@link Bitmap}。
     * @param degrees 旋转的角度。
     * @param recycle 是否回收掉旧的{@link Bitmap}。
     * @return 返回{@link Bitmap}。
     */
    @Nullable
    public static Bitmap rotate(Bitmap bitmap, float degrees, boolean recycle) {
        if (bitmap == null) {
            return null;
        }

        if (bitmap.isRecycled()) {
            return null;
        }

        // A zero angle returns the input itself, and nothing is recycled even when recycle is
        // true.
        if (degrees == 0) {
            return bitmap;
        }

        long beginTime = System.currentTimeMillis();
        Bitmap newBitmap = null;
        try {
            Matrix matrix = new Matrix();
            matrix.postRotate(degrees);
            newBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            // createBitmap can hand back the source object itself, so the identity check keeps the
            // returned bitmap from being recycled.
            if (recycle && newBitmap != bitmap) {
                bitmap.recycle();
            }
        } catch (OutOfMemoryError error) {
            error.printStackTrace();
            CameraLog.e("MTCameraUtils", "Failed to rotate bitmap: " + error.getMessage());
        } finally {
            CameraLog.d("MTCameraUtils", "Rotate bitmap: " + (System.currentTimeMillis() - beginTime) + "ms");
        }
        return newBitmap;
    }

    /**
     * 变形 - 可以镜像（水平），也可以{@link #rotate(Bitmap, float, boolean) 旋转}，也可以裁剪。
     *
     * @param bitmap 要变形的{@link Bitmap}。
     * @param degrees 旋转的角度。
     * @param mirror 是否镜像。
     * @param cropRect 裁剪范围。
     * @param recycle 是否回收掉旧的{@link Bitmap}。
     * @return {@link Bitmap}。
     */
    @Nullable
    public static Bitmap transform(Bitmap bitmap, int degrees, boolean mirror, RectF cropRect, boolean recycle) {
        if (bitmap == null) {
            return null;
        }

        if (bitmap.isRecycled()) {
            return null;
        }

        // Crop coordinates apply to the already rotated and mirrored bitmap, so cropRect is
        // expressed in the output's orientation. crop returns null for a null cropRect, which
        // makes the whole result null even when rotation and mirroring succeeded.
        try {
            Bitmap newBitmap = rotate(bitmap, (float) degrees, recycle);
            if (mirror) {
                newBitmap = mirror(newBitmap, recycle);
            }
            return crop(newBitmap, cropRect, recycle);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 裁剪。
     *
     * @param bitmap 要裁剪的{@link Bitmap}。
     * @param cropRect 裁剪范围。
     * @param recycle 是否回收掉旧的{@link Bitmap}。
     * @return {@link Bitmap}。
     */
    @Nullable
    public static Bitmap crop(Bitmap bitmap, RectF cropRect, boolean recycle) {
        if (bitmap == null || bitmap.isRecycled() || cropRect == null) {
            return null;
        }

        // cropRect holds fractions of the bitmap size in the range 0..1; when width and height are
        // both 1 the input is returned unchanged and nothing is recycled.
        if (cropRect.width() == 1.f && cropRect.height() == 1.f) {
            return bitmap;
        }

        long beginTime = System.currentTimeMillis();
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Example: a 1000x800 bitmap with left 0.6, top 0.2, width 0.5 and height 0.5 gives x 600,
        // y 160, cropWidth (int)(500 + 0.5) = 500 and cordHeight 400; 600 + 500 exceeds 1000, so
        // cropWidth is clamped to 400.
        int x = (int) (((float) width) * cropRect.left);
        int y = (int) (((float) height) * cropRect.top);
        int cropWidth = (int) (((float) width) * cropRect.width() + 0.5f);
        int cordHeight = (int) (((float) height) * cropRect.height() + 0.5f);
        if (x + cropWidth > width) {
            cropWidth = width - x;
        }
        if (y + cordHeight > height) {
            cordHeight = height - y;
        }
        Bitmap newBitmap = Bitmap.createBitmap(bitmap, x, y, cropWidth, cordHeight);
        if (recycle && newBitmap != bitmap) {
            bitmap.recycle();
        }
        CameraLog.d("MTCameraUtils", "Crop bitmap: " + (System.currentTimeMillis() - beginTime) + "ms");
        return newBitmap;
    }

    /**
     * 水平镜像。
     *
     * @param bitmap 要变形的{@link Bitmap}。
     * @param recycle 是否回收掉旧的{@link Bitmap}。
     * @return {@link Bitmap}。
     */
    public static Bitmap mirror(Bitmap bitmap, boolean recycle) {
        if (bitmap == null) {
            return null;
        }

        if (bitmap.isRecycled()) {
            return null;
        }

        long beginTime = System.currentTimeMillis();
        Bitmap newBitmap = null;
        try {
            Matrix matrix = new Matrix();
            // A scale of -1 on x flips the image left to right; the result keeps the source's
            // width and height.
            matrix.preScale(-1.0f, 1.0f);
            newBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            if (recycle && newBitmap != bitmap) {
                bitmap.recycle();
            }
        } catch (OutOfMemoryError err) {
            CameraLog.e("CameraUtils", "mirror oom");
        } finally {
            CameraLog.d("MTCameraUtils", "Mirror bitmap: " + (System.currentTimeMillis() - beginTime) + "ms");
        }

        return newBitmap;
    }

}
