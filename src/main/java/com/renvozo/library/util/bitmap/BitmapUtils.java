/*
 * Decodes, samples, scales, rotates and saves Android bitmaps. File decoding reads bounds first,
 * picks an inSampleSize through calculateSampleSize and computeSampleSize, decodes, then rotates
 * by the EXIF orientation. Byte-array decoding goes through a stream and is sampled only when both
 * target dimensions are given. Scale and rotate helpers can recycle their input, so callers must
 * not reuse a bitmap they passed with isRecycle true.
 */
package com.renvozo.library.util.bitmap;

import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.ExifInterface;

import com.renvozo.library.util.io.StreamUtils;
import com.renvozo.library.util.log.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class BitmapUtils {

    /**
     * Only bounds are decoded, so no pixels are allocated; e.g. 4000x3000 gives 1.333. When the
     * bounds cannot be read, outHeight is not positive and 0 is returned.
     */
    public static float getAspectRatio(String filePath) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);
        if (options != null && options.outHeight > 0) {
            return (float) options.outWidth / options.outHeight;
        }
        return 0;
    }

    /**
     * 计算采样率，不大于8时取2的次方(1,2,4,8)，否则取8的倍数
     */
    public static int computeSampleSize(BitmapFactory.Options options,
                                        int reqWidth, int reqHeight) {
        int initialSize = calculateSampleSize(options, reqWidth, reqHeight);

        int roundedSize;
        // Example: an initial size of 5 doubles 1, 2, 4, 8 and gives 8; 10 gives (10 + 7) / 8 * 8
        // = 16.
        if (initialSize <= 8) {
            roundedSize = 1;
            while (roundedSize < initialSize) {
                roundedSize <<= 1;
            }
        } else {
            roundedSize = (initialSize + 7) / 8 * 8;
        }

        return roundedSize;
    }

    /**
     * Returns null for a null or recycled input, and the same instance when rounding leaves the
     * size unchanged (e.g. scale 1). It also returns null if allocation runs out of memory, in
     * which case the input is not recycled.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, float scale,
                                     boolean isRecycle) {
        if (!isAvailable(bitmap)) {
            return null;
        }
        int targetWidth = Math.round(bitmap.getWidth() * scale);
        int targetHeight = Math.round(bitmap.getHeight() * scale);
        if (targetWidth == bitmap.getWidth()
                && targetHeight == bitmap.getHeight()) {
            return bitmap;
        }
        Bitmap result = null;
        try {
            result = Bitmap
                    .createBitmap(targetWidth, targetHeight, getConfig(bitmap));

            Canvas canvas = new Canvas(result);
            // Scaling the canvas makes the drawBitmap at 0,0 stretch the source to fill the
            // target; the filter flag smooths the resampling.
            canvas.scale(scale, scale);
            final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
            canvas.drawBitmap(bitmap, 0, 0, paint);
            if (isRecycle) {
                // Recycled only after drawing, since the draw still reads the source pixels.
                recycleBitmap(bitmap);
            }
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns null for ORIENTATION_NORMAL, not the input, so callers must test for that
     * orientation first, as decodeFileInternal does.
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, int orientation,
                                      boolean isRecycle) {
        Bitmap result = null;
        if (orientation != ExifInterface.ORIENTATION_NORMAL) {
            Matrix matrix = new Matrix();
            switch (orientation) {
                case ExifInterface.ORIENTATION_UNDEFINED:
                case ExifInterface.ORIENTATION_NORMAL:
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    matrix.preRotate(90);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    matrix.preRotate(180);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    matrix.preRotate(270);
                    break;
                case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                    matrix.preScale(-1, 1);
                    break;
                case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                    matrix.preScale(1, -1);
                    break;
                case ExifInterface.ORIENTATION_TRANSPOSE:
                    // Matrix pre-operations apply in reverse call order, so TRANSPOSE and
                    // TRANSVERSE differ only in whether the mirror comes before or after the
                    // 90-degree turn.
                    matrix.preScale(-1, 1);
                    matrix.preRotate(90);
                    break;
                case ExifInterface.ORIENTATION_TRANSVERSE:
                    matrix.preRotate(90);
                    matrix.preScale(-1, 1);
                    break;
                default:
                    break;
            }
            // Undefined or unknown orientations leave the matrix as the identity, and the bitmap
            // is copied unfiltered.
            if (matrix.isIdentity()) {
                result = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                        bitmap.getHeight(), null, false);
            } else {
                result = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                        bitmap.getHeight(), matrix, true);
            }
            // createBitmap can return the source itself, so the input is recycled only when a
            // distinct bitmap came back.
            if (isRecycle && result != bitmap) {
                bitmap.recycle();
            }
        }
        return result;
    }


    /** The decode stream. */
    public static Bitmap decodeStream(InputStream stream) {
        if (stream == null) {
            return null;
        }
        // 然后直接解析Bitmap
        try {
            // inScaled false keeps the stored pixel size whatever the screen density; the Rect
            // passed in receives the image padding.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = false;
            options.inPurgeable = true;
            options.inScaled = false;
            options.inPreferredConfig = Config.ARGB_8888;
            return BitmapFactory.decodeStream(stream, new Rect(), options);
        } catch (OutOfMemoryError e) {
            Logger.error(e);
        }
        return null;
    }

    /**
     * 从流中读取图片<br>
     */
    public static Bitmap decodeSampledStream(InputStream _stream,
                                             int _nWidth, int _nHeight) {
        // The stream is read twice, once for bounds and once for pixels, so it must support reset
        // back to its start.
        final BitmapFactory.Options mOpts = new BitmapFactory.Options();
        mOpts.inScaled = false;
        mOpts.inPreferredConfig = Config.ARGB_8888;
        // 首先加载图片边界
        mOpts.inJustDecodeBounds = true;
        Rect bounds = new Rect();
        BitmapFactory.decodeStream(_stream, bounds, mOpts);
        try {
            _stream.reset();
        } catch (IOException e) {
            Logger.error(e);
        }
        // The pixel budget is width times height, with no width limit; e.g. 1000x800 for a
        // 4000x3000 image gives ceil(sqrt(15)) = 4, which stays 4.
        mOpts.inSampleSize = computeSampleSize(mOpts, -1, _nWidth
                * _nHeight);
        Logger.error("BitmapUtil", "options.inSampleSize = " + mOpts.inSampleSize);
        // 然后直接解析Bitmap
        mOpts.inJustDecodeBounds = false;
        mOpts.inPurgeable = true;
        Bitmap result = null;
        try {
            result = BitmapFactory.decodeStream(_stream, bounds, mOpts);
        } catch (OutOfMemoryError e) {
            Logger.error(e);
        }
        return result;
    }



    /**
     * 直接读取缩略图<br>
     */
    public static Bitmap decodeSampledFile(String filePath, int _nWidth, int _nHeight) {
        // Width times height is a total pixel budget, not a box, so the decoded image keeps its
        // own aspect ratio.
        return decodeFileInternal(filePath, -1, _nWidth * _nHeight, -1);
    }

    /**
     * 读取图片，自动配置适合的采样率并按EXIF方向旋转<br>
     *
     * @param filePath     图片文件全路径
     * @param desiredWidth the prefer width of the image to be decoded, -1 if don't care
     * @param length       the total count of pixels that should be present at most in the loaded bitmap,
     *                     -1 if don't care
     * @param sampleSize   the given sampleSize for the image to be decoded, -1 if not set,
     *                     otherwise ignore the desiredWidth or the length
     * @return <code>Bitmap</code> - 解析失败返回<code>null</code>
     * @throws OutOfMemoryError if the image is too large to fit into an allocated area
     */
    private static Bitmap decodeFileInternal(String filePath, int desiredWidth,
                                             int length, int sampleSize) throws OutOfMemoryError {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, opts);
        // An explicit positive sampleSize takes priority over the computed one.
        if (sampleSize > 0) {
            opts.inSampleSize = sampleSize;
        } else {
            opts.inSampleSize = computeSampleSize(opts, desiredWidth, length);
        }
        opts.inJustDecodeBounds = false;
        opts.inPurgeable = true;
        opts.inInputShareable = true;
        opts.inPreferredConfig = Config.ARGB_8888;
        Bitmap result = null;
        try {
            result = BitmapFactory.decodeFile(filePath, opts);
        } catch (Exception e) {
            return null;
        }
        // Orientation is read from the file separately; ORIENTATION_NORMAL, or a missing or
        // unreadable tag, leaves the bitmap unrotated.
        int rotateOrientation = readExifOrientation(filePath);
        if (rotateOrientation != ExifInterface.ORIENTATION_NORMAL) {
            // true recycles the full decode once the rotated copy exists, unless createBitmap
            // returned the same object.
            result = rotateBitmap(result, rotateOrientation, true);
        }
        return result;
    }


    /**
     * Decode byte array.
     */
    public static Bitmap decodeByteArray(byte[] data, int desWidth, int desHeight) {
        if (null == data) {
            return null;
        }
        InputStream is = StreamUtils.byteArrayStream(data, 0, data.length);
        // Sampling needs both dimensions; if either is -1, the full image is decoded.
        if (desHeight != -1 && desWidth != -1) {
            return decodeSampledStream(is, desWidth, desHeight);
        }
        return decodeStream(is);
    }

    /**
     * 按原始尺寸读取图片
     *
     * @param filePath 图片文件的绝对路径
     */
    public static Bitmap decodeFile(String filePath) {
        // With all limits at -1, calculateSampleSize returns 1, so the full-size image is decoded
        // and then rotated by EXIF.
        return decodeFileInternal(filePath, -1, -1, -1);
    }

    /**
     * 计算采样率<br>
     */
    private static int calculateSampleSize(BitmapFactory.Options options,
                                           int reqWidth, int reqHeight) {
        // Raw height and width of image
        final double height = options.outWidth;
        // Both are fed into a product and into a min of two ratios, so it does not matter which
        // holds width and which holds height.
        final double width = options.outHeight;
        int heightSample = 1;
        if (reqHeight != -1) {
            // Here reqHeight carries a pixel count: the side divisor that brings the area under
            // the budget, e.g. 12,000,000 pixels with a 1,000,000 budget gives ceil(3.46) = 4.
            heightSample = (int) Math.ceil(Math.sqrt(height * width / reqHeight));
        }
        // 128 works as "no width limit", so without reqWidth the area-based value wins unless it
        // exceeds 128.
        int widthSample = 128;
        if (reqWidth != -1) {
            widthSample = (int) Math.min(Math.floor(height / reqWidth),
                    Math.floor(width / reqWidth));
        }
        // The larger divisor wins; with both limits -1 the result is 1, and a width limit smaller
        // than one step (floor gives 0) falls back to heightSample.
        if (widthSample < heightSample) {
            return heightSample;
        } else {
            if (reqHeight == -1 && reqWidth == -1) {
                return 1;
            } else if (reqWidth == -1) {
                return heightSample;
            } else {
                return widthSample;
            }
        }
    }



    /**
     * 判断Bitmap是否是可用的，不是NULL且未被销毁
     *
     * @param bitmap
     * @return <code>boolean</code> - Bitmap可用TRUE<br>
     *          Bitmap为NULL或已经Recycle的返回FALSE
     */
    public static boolean isAvailable(Bitmap bitmap) {
        return bitmap != null && !bitmap.isRecycled();
    }




    /**
     * Quality is 100, which PNG ignores. An existing file is truncated and overwritten. Returns
     * true only when compress, flush and close succeed.
     */
    public static boolean saveBitmap(Bitmap bitmap, String filePath, Bitmap.CompressFormat format) {
        boolean result = false;
        File file = new File(filePath);
        try {
            // The boolean result is ignored, so an existing file is reused; only an IOException
            // aborts.
            file.createNewFile();
        } catch (IOException e1) {
            Logger.warning(e1);
            return false;
        }

        FileOutputStream fileOutputStream;
        try {
            fileOutputStream = new FileOutputStream(file);
        } catch (FileNotFoundException e1) {
            Logger.warning(e1);
            return false;
        }
        // compress writes the data; flush or close can still fail afterwards, in which case false
        // is returned even after a successful compress.
        boolean compressed = bitmap.compress(format, 100, fileOutputStream);
        try {
            fileOutputStream.flush();
            fileOutputStream.close();
            result = compressed;
        } catch (IOException e) {
            Logger.warning(e);
        }

        return result;
    }

    public static void recycleBitmap(Bitmap bmp) {
        if (isAvailable(bmp)) {
            bmp.recycle();
        }
    }



    /**
     * Gets the image size.
     *
     * @param filePath the file path
     */
    public static int[] getImageSize(String filePath) {
        // Both entries stay -1 for a null path; otherwise they hold whatever the bounds decode
        // reported for width and height.
        int[] result = new int[2];
        Arrays.fill(result, -1);
        if (filePath == null) {
            return result;
        }
        final BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, opts);
        if (opts != null) {
            result[0] = opts.outWidth;
            result[1] = opts.outHeight;
        }
        return result;
    }

    public static int readExifOrientation(String filepath) {
        int orientation = ExifInterface.ORIENTATION_NORMAL;
        try {
            ExifInterface exifInterface = new ExifInterface(filepath);
            // A missing tag makes getAttribute return null; parseInt then throws, and the
            // orientation stays NORMAL.
            orientation = Integer.parseInt(exifInterface
                    .getAttribute(ExifInterface.TAG_ORIENTATION));
            // 0 is ORIENTATION_UNDEFINED and is treated as NORMAL, so rotation is skipped.
            if (orientation == 0) {
                orientation = ExifInterface.ORIENTATION_NORMAL;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return orientation;
    }

    private static Config getConfig(Bitmap bitmap) {
        // getConfig is null for bitmaps whose format has no public Config, and ARGB_8888 is used
        // instead.
        Config config = bitmap.getConfig();
        if (config == null) {
            config = Config.ARGB_8888;
        }
        return config;
    }

}
