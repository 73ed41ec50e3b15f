/*
 * Decodes, reorients, resizes, crops, encodes and saves bitmaps for image upload, preview and
 * sharing. The loadBitmap and loadBitmapWithDefaultQuality families first read the image bounds,
 * then pick a power-of-two sample size with ceilOfPower2, clamped by BITMAP_MAX_SIZE. They retry
 * at a smaller size when an OutOfMemoryError is thrown, and finish with adjustOrientation so the
 * pixels follow the EXIF orientation. cropImageToSdCard joins these pieces: it loads the source,
 * has initScaleAndDxy choose a scale and offset, draws onto a target-sized canvas and writes the
 * file through saveImage and saveBitmapToSdCard. Every member is static and the only shared state
 * is the constants read when the class loads. Several methods block on network or disk I/O, either
 * through HttpClientUtil.getResponseSync or through Glide submit().get().
 */
package com.renvozo.meiyin.util;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.BitmapRegionDecoder;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.ColorInt;
import android.support.annotation.Nullable;
import android.support.media.ExifInterface;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Pair;
import android.view.View;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.gson.Gson;
import com.renvozo.core.util.MixingUtil;
import com.renvozo.meiyin.MeiYin;
import com.renvozo.meiyin.R;
import com.renvozo.meiyin.app.common.upload.mvp.MeiYinUploadBean;
import com.renvozo.meiyin.app.common.upload.utils.ImageUploader;
import com.renvozo.meiyin.app.photocustom.model.PhotoCustomOutputModel;
import com.renvozo.meiyin.app.template.model.TemplateBean;
import com.renvozo.meiyin.bean.GoodsBean;
import com.renvozo.meiyin.bean.ImageBean;
import com.renvozo.meiyin.network.HttpClientUtil;
import com.renvozo.library.util.bitmap.BitmapUtils;
import com.renvozo.library.util.log.Logger;
import com.renvozo.meiyin.util.function.Consumer;
import com.renvozo.meiyin.widget.drag.DragLayout;
import com.renvozo.meiyin.widget.drag.DragViewState;
import com.renvozo.meiyin.widget.drag.config.CustomBitmapConfig;
import com.renvozo.meiyin.widget.drag.config.DefaultStateConfig;
import com.renvozo.meiyin.widget.drag.config.PreviewBitmapConfig;
import com.renvozo.meiyin.widget.toast.CustomToast;

import okhttp3.Response;
import okhttp3.ResponseBody;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutionException;

/**
 * Bitmap工具类
 */
public class BitmapUtil {

    private static final String TAG = "BitmapUtil";

    /**
     * Read once when the class loads; it gates every TraceLog call and the extra intermediate
     * image dumps written by cropImageToSdCard and getComicsBase64String.
     */
    private static final boolean DEBUG = MeiYin.isDebug();
    /**
     * Lower bound for trusting BITMAP_MAX_SIZE: a cap of zero is replaced by this value, and a
     * nonzero cap below it is ignored, so loaders decode at the requested or full size.
     */
    private static final int BITMAP_MAX_VALID_THRESHOLD = 2048;
    /**
     * Device-dependent decode cap read once at class load; the loaders compare it against
     * BITMAP_MAX_VALID_THRESHOLD before using it as a target edge.
     */
    private static final int BITMAP_MAX_SIZE = BitmapMaxSizeUtil.getMaxSize();

    /**
     * 为图片添加Lomo边框
     *
     * @param bitmap
     * @param lomoType
     * @return
     */
    @Nullable
    public static Bitmap addLomoBorder(Bitmap bitmap, int lomoType) {
        // Orientation comes from the bitmap's own pixel size; a square image counts as vertical,
        // so it gets the short side as its width.
        final boolean placeHorizontally = placeHorizontally(bitmap.getWidth(), bitmap.getHeight());
        final int standardWidth = placeHorizontally ?
                PhotoLomoConfig.getInnerLongSide(lomoType) : PhotoLomoConfig.getInnerShortSide(lomoType);
        final int standardHeight = placeHorizontally ?
                PhotoLomoConfig.getInnerShortSide(lomoType) : PhotoLomoConfig.getInnerLongSide(lomoType);
        // The border scales with the image: border = longest edge × margin / inner long side. With
        // a margin of 60, an inner long side of 1800 and a 900×600 image, border = 900·60/1800 =
        // 30.
        final int maxWidthOrHeight = bitmap.getWidth() >= bitmap.getHeight() ? bitmap.getWidth() : bitmap.getHeight();
        // Integer multiplication happens before division, so the result is truncated toward zero
        // rather than rounded.
        final int border = maxWidthOrHeight * PhotoLomoConfig.getLomoMargin(lomoType) / PhotoLomoConfig.getInnerLongSide(lomoType);

        if (DEBUG) {
            TraceLog.d("upload", "cropImageToSdCard() editType!=0, border=" + border
                    + ", resultBitmap.getWidth()=" + bitmap.getWidth()
                    + ", resultBitmap.getHeight()=" + bitmap.getHeight()
                    + ", standardWidth=" + standardWidth
                    + ", standardHeight=" + standardHeight);
        }

        final int lomoWidth;
        final int lomoHeight;
        // An image that is not exactly the standard inner size is framed by adding the border on
        // all four sides. With the numbers above, the 900×600 image becomes 960×660.
        if (bitmap.getWidth() != standardWidth || bitmap.getHeight() != standardHeight) {
            lomoWidth = bitmap.getWidth() + 2 * border;
            lomoHeight = bitmap.getHeight() + 2 * border;

            if (DEBUG) {
                TraceLog.d("upload", "cropImageToSdCard() lomoWidth=" + lomoWidth + ", lomoHeight=" + lomoHeight);
            }
        } else {
            // When the image already has the inner size, its long edge equals the inner long side,
            // so border equals the margin, and the full paper size from PhotoLomoConfig is used
            // directly.
            lomoWidth = placeHorizontally ?
                    PhotoLomoConfig.getLongSide(lomoType) : PhotoLomoConfig.getShortSide(lomoType);
            lomoHeight = placeHorizontally ?
                    PhotoLomoConfig.getShortSide(lomoType) : PhotoLomoConfig.getLongSide(lomoType);

            if (DEBUG) {
                TraceLog.d("upload", "cropImageToSdCard() else: lomoWidth=" + lomoWidth + ", lomoHeight=" + lomoHeight);
            }

        }
        // The canvas is filled white and the source is drawn at (border, border), so the frame is
        // the white area left around the image.
        Bitmap lomoBitmap = Bitmap.createBitmap(lomoWidth, lomoHeight, Bitmap.Config.ARGB_8888);
        if (lomoBitmap != null) {
            Canvas canvas = new Canvas(lomoBitmap);
            // 画白色底框
            canvas.drawColor(Color.WHITE);
            // 画成图内容
            canvas.drawBitmap(bitmap, border, border, null);
        }
        return lomoBitmap;
    }

    @Nullable
    private static Bitmap adjustOrientation(String imagePath, Bitmap bitmap) {
        // getImageFileOrientation reports missing or unreadable EXIF as ORIENTATION_NORMAL (1), so
        // such files pass through unchanged.
        int orientation = getImageFileOrientation(imagePath);
        // This guard matters because getBitmapByOrientation returns null for ORIENTATION_NORMAL;
        // calling it unconditionally would discard the decoded bitmap.
        if (orientation != 1) {
            bitmap = getBitmapByOrientation(bitmap, orientation);
        }
        if (DEBUG) {
            TraceLog.d(TAG, "imagePath :" + imagePath + ", orientation : " + orientation);
        }
        return bitmap;
    }

    /**
     * byte[]数组转换为16进制的字符串
     *
     * @param byteArray 要转换的字节数组
     * @return 转换后的结果
     */
    public static String bytesToHexString(byte[] byteArray) {
        // Output is lowercase and has exactly two characters per byte; null or empty input returns
        // null instead of an empty string.
        StringBuilder sb = new StringBuilder("");
        if (byteArray == null || byteArray.length <= 0) {
            return null;
        }
        // Masking with 0xFF stops sign extension: byte -1 becomes 255 and gives "ff" instead of
        // "ffffffff". A value such as 0x0A gives "a", which is padded to "0a".
        for (byte b : byteArray) {
            // 将每个字节与0xFF进行与运算，然后转化为10进制，然后借助于
            // Integer再转换成16进制
            String hexStr = Integer.toHexString(b & 0xFF);
            if (hexStr.length() < 2) {
                sb.append(0);
            }
            sb.append(hexStr);// 按照顺序拼接每个字节的16进制
        }
        return sb.toString();
    }

    // bitmap resize
    private static int ceilOfPower2(int reqeustedWidth, int requestedHeight, int outWidth, int outHeight) {
        int retval;
        double scale;
        // The ratios are source size over requested size; the larger ratio decides, so both
        // decoded edges end up at or below the request.
        double widthScale = outWidth * 1.0f / reqeustedWidth;
        double heightScale = outHeight * 1.0f / requestedHeight;
        scale = Math.max(widthScale, heightScale);
        // scale粗缩放
        if (scale > 1) {
            // Rounds log2 up to the next power of two. For a 4000×3000 source and a 1000×1000
            // request the scale is 4, log2 is 2 and the sample size is 4. For a 3000×1000 source
            // the scale is 3, log2 is about 1.58, which is ceiled to 2, giving a sample size of 4.
            double log_2 = Math.log(scale) / Math.log(2);// 换底公式
            int pow_2 = (int) Math.ceil(log_2);
            retval = (int) Math.pow(2, pow_2);
        } else {
            // A source already within the request is decoded at full size; this method never asks
            // BitmapFactory to upscale.
            retval = 1;
        }
        return retval;
    }

    /**
     * Expects options to have been filled by a bounds-only decode; otherwise outWidth and
     * outHeight hold their defaults.
     */
    private static int ceilOfPower2(int reqeustedWidth, int requestedHeight, BitmapFactory.Options options) {
        return ceilOfPower2(reqeustedWidth, requestedHeight, options.outWidth, options.outHeight);
    }

    /**
     * 比较图片的大小
     *
     * @param imagePath      被比较的图片路径
     * @param maxLength 比较的结果
     * @return true代表图片小于设置大小, 反之大于设置大小
     */
    public static boolean compareImageLength(String imagePath, int maxLength) {
        // Returns false for a missing file as well as for an oversized one; the comparison is
        // strict, so a file exactly maxLength bytes long fails.
        File file = new File(imagePath);
        boolean imageLengthState = false;
        if (file.exists()) {
            long imageLength = file.length();
            if (DEBUG) {
                TraceLog.d(TAG, "选中的照片大小:" + imageLength + "，最大大小：" + maxLength + "，路径：" + imagePath);
            }
            //小于设置大小,返回true
            if (imageLength < maxLength) {
                imageLengthState = true;
            }
        }
        return imageLengthState;
    }

    /**
     * 比较图片的最大边界,与设置的边界比较
     *
     * @param imagePath
     * @param maxWidth 设置的results
     * @return true 照片小于设置大小 false 照片大于等于设置大小
     */
    public static boolean compareImageMaxPixel(String imagePath, int maxWidth, int maxHeight) {
        // Dimensions may come from a remote info request or a local bounds decode, and both report
        // -1 on failure. A -1 pair is below any positive limit, so an unreadable image passes this
        // check.
        int[] imageWidthAndHeight = getBitmapWidthAndHeightByUri(imagePath);
        if (DEBUG) {
            TraceLog.v(TAG, "选中的照片宽高:" + Arrays.toString(imageWidthAndHeight) + "，最大宽高：" + maxWidth + ":" + maxHeight + "，路径：" + imagePath);
        }
        // Accepts the image if it fits the limit in either orientation. Against 1000×2000, a
        // 1500×800 image fails the first test but passes the rotated one.
        if ((imageWidthAndHeight[0] < maxWidth && imageWidthAndHeight[1] < maxHeight) ||
                (imageWidthAndHeight[0] < maxHeight && imageWidthAndHeight[1] < maxWidth))
            return true;
        else
            return false;
    }

    /**
     * 比较图片的最小边界,与设置的边界比较
     *
     * @param imagePath
     * @param minWidth 设置的results
     * @return true 照片大于等于设置大小 false 照片小于设置大小
     */
    public static boolean compareImageMinPixel(String imagePath, int minWidth, int minHeight) {
        // As with the max check, a failed lookup returns [-1, -1].
        int[] imageWidthAndHeight = getBitmapWidthAndHeightByUri(imagePath);
        if (DEBUG) {
            TraceLog.v(TAG, "选中的照片宽高:" + Arrays.toString(imageWidthAndHeight) + "，最小宽高：" + minWidth + ":" + minHeight + "，路径：" + imagePath);
        }
        // The last clause lets an image through when its size could not be determined, and either
        // orientation may satisfy the minimum.
        if ((imageWidthAndHeight[0] >= minWidth
                && imageWidthAndHeight[1] >= minHeight)
                || (imageWidthAndHeight[0] >= minHeight
                && imageWidthAndHeight[1] >= minWidth)
                || (imageWidthAndHeight[0] == -1 && imageWidthAndHeight[1] == -1))
            return true;
        else
            return false;
    }

    /**
     * width and height only choose landscape or portrait paper. The view rectangle is then shrunk
     * along one axis to match the paper's aspect ratio.
     */
    public static int[] computePaperWidthAndHeight(int width, int height, int viewWidth, int viewHeight, int lomoType) {
        final boolean placeHorizontally = placeHorizontally(width, height);
        final float paperWidth = placeHorizontally ?
                PhotoLomoConfig.getLongSide(lomoType) : PhotoLomoConfig.getShortSide(lomoType);
        final float paperHeight = placeHorizontally ?
                PhotoLomoConfig.getShortSide(lomoType) : PhotoLomoConfig.getLongSide(lomoType);
        // Cross-multiplying compares aspect ratios without division. With 6:4 paper and a 1000×500
        // view, 4·1000 = 4000 > 6·500 = 3000, so the width shrinks to 500/4·6 = 750, giving
        // 750×500.
        if (paperHeight * viewWidth > paperWidth * viewHeight) {
            viewWidth = (int) (viewHeight / paperHeight * paperWidth);
        } else {
            viewHeight = (int) (viewWidth / paperWidth * paperHeight);
        }

        // Index 0 is the fitted width and index 1 the fitted height; one of them is always the
        // unchanged view dimension.
        final int[] paperWidthAndHeight = new int[]{viewWidth, viewHeight};
        return paperWidthAndHeight;
    }

    @Nullable
    public static Bitmap cropBitmap(Bitmap srcBmp, int srcX, int srcY, int dstWidth, int dstHeight, @ColorInt int backgroundColor) {
        // This overload always fills the background; a color of 0 falls back to white, because 0
        // is the "no color given" marker.
        return cropBitmap(srcBmp, srcX, srcY, dstWidth, dstHeight, true, backgroundColor);
    }

    @Nullable
    public static Bitmap cropBitmap(Bitmap srcBmp, int srcX, int srcY, int dstWidth, int dstHeight, boolean fillBackground) {
        // Passes color 0, so when fillBackground is true the fill is white.
        return cropBitmap(srcBmp, srcX, srcY, dstWidth, dstHeight, fillBackground, 0);
    }

    @Nullable
    public static Bitmap cropBitmap(Bitmap srcBmp, int srcX, int srcY, int dstWidth, int dstHeight, boolean fillBackground, @ColorInt int backgroundColor) {
        // Null, recycled or non-positive sizes give null instead of throwing, so callers must
        // null-check.
        if (!isAvailableBitmap(srcBmp)) {
            return null;
        }

        if (dstWidth <= 0 || dstHeight <= 0) {
            return null;
        }

        Bitmap dstBmp = null;
        try {
            // The destination keeps the source's pixel config (ARGB_8888 when unknown) and
            // density, so the crop keeps its format and display scale.
            dstBmp = Bitmap.createBitmap(dstWidth, dstHeight, getBitmapConfig(srcBmp));
            dstBmp.setDensity(srcBmp.getDensity());
            final Canvas canvas = new Canvas(dstBmp);
            // Because 0 means "use white", a fully transparent background cannot be requested
            // through backgroundColor.
            if (fillBackground) {
                if (backgroundColor != 0) {
                    canvas.drawColor(backgroundColor);
                } else {
                    canvas.drawColor(Color.WHITE);
                }
            }

            // The source window has the same size as the destination, so the crop is 1:1 with no
            // scaling; srcX and srcY are its top-left corner in source pixels.
            final Rect srcRect = new Rect(srcX, srcY, srcX + dstWidth, srcY + dstHeight);
            final Rect dstRect = new Rect(0, 0, dstWidth, dstHeight);
            canvas.drawBitmap(srcBmp, srcRect, dstRect, null);
            return dstBmp;
        } catch (OutOfMemoryError | NullPointerException e) {
            if (DEBUG) {
                TraceLog.e(TAG, "cropBitmap(): NullPointer, width=" + dstWidth + ", height=" + dstHeight);
            }
            e.printStackTrace();
            return dstBmp;
        }
    }

    /**
     * 获得照片上传前的裁剪图
     *
     * @param imageBean 照片数据
     * @param editType  编辑类型
     * @return true 代表生成图成功
     */
    public static boolean cropImageToSdCard(MeiYinUploadBean imageBean, int editType) {
        if (DEBUG) {
            TraceLog.v("upload", "cropImageToSdCard() called with: imageBean = [" + imageBean + "], editType = [" + editType + "]");
        }
        // loadBitmap decodes at most BITMAP_MAX_SIZE per edge (or a fallback size) and has already
        // applied EXIF rotation, so later placement uses displayed dimensions.
        final String imagePath = imageBean.getImagePath();
        final Bitmap sourceBitmap = loadBitmap(imagePath);
        if (DEBUG) {
            TraceLog.v("upload", "cropImageToSdCard() sourceBitmap=" + sourceBitmap);
        }

        if (sourceBitmap == null) {
            return false;
        }

        // Orientation follows the decoded and rotated bitmap, so a rotated portrait photo counts
        // as vertical.
        final boolean placeHorizontally = placeHorizontally(sourceBitmap.getWidth(), sourceBitmap.getHeight());

        float targetWidth;
        float targetHeight;
        // Three target modes: type 5 is a fixed 1000×1000 square, TYPE_PHOTO_CUSTOM takes the
        // output size from the bean's PhotoCustomOutputModel, and every other type uses the
        // PhotoLomoConfig inner print size matched to the image orientation.
        if (editType == 5) {
            // 目标尺寸 1000x1000（空白处补白色）
            targetWidth = 1000.0f;
            targetHeight = 1000.0f;
        } else if (editType == ImageUploader.TYPE_PHOTO_CUSTOM) {
            final PhotoCustomOutputModel outputModel = ((ImageBean) imageBean.getImageBean()).mOutputConfig;
            targetWidth = outputModel.outputWidth;
            targetHeight = outputModel.outputHeight;
        } else {
            // The inner long side goes on the axis where the image is longer, so the print area
            // matches the photo's orientation.
            targetWidth = placeHorizontally
                    ? PhotoLomoConfig.getInnerLongSide(editType) : PhotoLomoConfig.getInnerShortSide(editType);
            targetHeight = placeHorizontally
                    ? PhotoLomoConfig.getInnerShortSide(editType) : PhotoLomoConfig.getInnerLongSide(editType);
        }
        if (DEBUG) {
            TraceLog.v("upload",
                    "cropImageToSdCard() editType=" + editType + ", targetWidth=" + targetWidth + ", targetHeight=" + targetHeight);
        }

        final float[] dxy = new float[2];//放缩后的图片左上角的坐标值
        // Fills dxy with the top-left position of the scaled source inside the target. For type 5
        // the image fits inside the target with margins; for any other type it covers the target
        // and the overflow is cut.
        float scale = initScaleAndDxy(editType, sourceBitmap, targetWidth, targetHeight, dxy);

        // To avoid upscaling, the target box and offsets are divided by the scale and the source
        // is kept at 1:1. For a 500×400 source with type 5: scale = 1000/500 = 2 and dy =
        // 0.5·(1000−800) = 100; after division the target is 500×500, dy = 50 and scale = 1.
        if (scale > 1) {
            // 不放大原图，改为按比例缩小目标尺寸
            dxy[0] /= scale;
            dxy[1] /= scale;
            targetWidth /= scale;
            targetHeight /= scale;
            scale = 1f;

            if (DEBUG) {
                TraceLog.v("upload",
                        "cropImageToSdCard() scale > 1, targetWidth=" + targetWidth + ", targetHeight=" + targetHeight);
            }
        }

        // From here on scale is at most 1, so this branch only ever shrinks.
        final Bitmap scaleBitmap;
        if (scale != 1) {
            if (DEBUG) {
                TraceLog.v("upload",
                        "cropImageToSdCard() scale != 1, sourceBitmap.width=" + sourceBitmap.getWidth()
                                + ", sourceBitmap.height=" + sourceBitmap.getHeight()
                                + ", (int) Math.ceil(scale * sourceBitmap.getWidth())=" + (int) Math.ceil(scale * sourceBitmap.getWidth())
                                + ", (int) Math.ceil(scale * sourceBitmap.getHeight())=" + (int) Math.ceil(scale * sourceBitmap.getHeight())
                                + ", targetWidth=" + targetWidth
                                + ", targetHeight=" + targetHeight);
            }
            // Ceiling the scaled size prevents a one-pixel gap at the target edge when scale ×
            // size has a fractional part.
            scaleBitmap = Bitmap.createScaledBitmap(sourceBitmap, (int) Math.ceil(scale * sourceBitmap.getWidth()),
                    (int) Math.ceil(scale * sourceBitmap.getHeight()), false);

            if (scaleBitmap == null) {
                return false;
            }
        } else {
            if (DEBUG) {
                TraceLog.v("upload", "cropImageToSdCard() scale == 1");
            }
            scaleBitmap = sourceBitmap;
        }

        // Debug builds dump the scaled intermediate to the crop cache with a timestamped name, in
        // PNG or JPEG to match the source type.
        if (DEBUG) {
            final boolean imagePng = "png".equals(getImageType(imagePath));
            final String postFix = imagePng ? "png" : "jpg";

            final File file = new File(imagePath);
            final String fileNameWithExt = SDCardUtil.addSuffixToFileNameWidthExt(file.getName(), "_scale_" + getTimeStampString(), postFix);
            saveImage(scaleBitmap, SDCardUtil.CACHE_PATH_IMAGE_CROP + fileNameWithExt, !imagePng);
        }

        if (DEBUG) {
            TraceLog.v("upload", "cropImageToSdCard() scaleBitmap.width=" + scaleBitmap.getWidth()
                    + "scaleBitmap.height=" + scaleBitmap.getHeight()
                    + ", dxy[0]=" + dxy[0]
                    + ", dxy[1]=" + dxy[1]
                    + ", targetWidth=" + targetWidth
                    + ", targetHeight=" + targetHeight);
        }

        // Truncating to int can cut a fraction of a pixel from the reduced target that the scale >
        // 1 path produced.
        Bitmap resultBitmap = Bitmap.createBitmap((int) targetWidth, (int) targetHeight, getBitmapConfig(scaleBitmap));
        if (resultBitmap == null) {
            return false;
        }

        // The background shows wherever the scaled source leaves the target uncovered (type 5
        // letterboxing, or shrunk targets). It is the custom output color for TYPE_PHOTO_CUSTOM
        // and white otherwise.
        final Canvas canvas = new Canvas(resultBitmap);
        canvas.drawColor(editType == ImageUploader.TYPE_PHOTO_CUSTOM
                ? ((ImageBean) imageBean.getImageBean()).mOutputConfig.backgroundColor : Color.WHITE);
        canvas.drawBitmap(scaleBitmap, dxy[0], dxy[1], null);

        // On failure the user is shown a processing-failed toast, and the method returns false
        // without writing anything.
        if (resultBitmap == null || resultBitmap.isRecycled()) {
            if (DEBUG) {
                TraceLog.v("upload", "cropImageToSdCard() resultBitmap == null || resultBitmap.isRecycled()");
            }
            CustomToast.getInstance().show(R.string.meiyin_process_failed);
            return false;
        }

        // A crop path already set on the bean is reused, so repeated crops overwrite the same
        // file. Only type 5 gets a name that keeps the source extension instead of being forced to
        // .jpg.
        if (imageBean.getCropPath() == null) {
            imageBean.setCropPath(BitmapUtil.getImageCropPath(imageBean, editType != 5));
        }

        if (DEBUG) {
            TraceLog.v("upload", "cropImageToSdCard() getImageCropPath(imageBean)=" + imageBean.getCropPath());
        }

        final boolean isImageSaSuccess;
        // Type 5 writes JPEG only when the source header is JPEG, so PNG sources keep transparency
        // and lossless pixels; every other type always writes JPEG at quality 100.
        if (editType == 5) {
            isImageSaSuccess = saveImage(resultBitmap, imageBean.getCropPath(), "jpg".equals(getImageType(imageBean.getImagePath())));
        } else {
            isImageSaSuccess = saveImage(resultBitmap, imageBean.getCropPath(), true);
        }
        if (DEBUG) {
            TraceLog.v("upload", "cropImageToSdCard() imageBean.getCropPath() = imageBean.getCropPath()");
        }

        // Every save failure is reported to the user as low storage, whatever its actual cause.
        if (!isImageSaSuccess) {
            CustomToast.getInstance().show(R.string.meiyin_sd_space_insufficient);
        }

        return isImageSaSuccess;
    }

    /**
     * Coordinates are 1-based: left and top point at the block's first column and row,
     * expectedLineLength is the bitmap width and count its height. Each pixel of a radius×radius
     * block is set to the color of its center pixel.
     */
    private static void dimBlock(int[] arrayRgb, int left, int top, int radius,
                                 int expectedLineLength, int count) {
        // right and bottom are inclusive 1-based bounds, clamped so the last block in a row or
        // column stops at the bitmap edge.
        int right = left + radius - 1;
        int bottom = top + radius - 1;

        if (right > expectedLineLength) {
            right = expectedLineLength;
        }
        if (bottom > count) {
            bottom = count;
        }

        // 取块中心点，并找到其颜色
        int x = left + radius / 2;
        // With left = 1 and radius = 4, the center column is 1 + 2 = 3, which becomes array index
        // 2 after the conversion below.
        int y = top + radius / 2;
        if (x > expectedLineLength) {
            x = expectedLineLength;
        }
        if (y > count) {
            y = count;
        }

        // 坐标从1开始，转换为数组下标
        x--;
        y--;
        // 取中位点RGB
        int color = arrayRgb[y * expectedLineLength + x];
        // xi walks rows and yj walks columns; (xi − 1) · width + (yj − 1) is the row-major index
        // of each 1-based pixel.
        for (int xi = top; xi <= bottom; xi++) {
            // 处理一个块内的情况
            int pos = (xi - 1) * expectedLineLength;
            for (int yj = left; yj <= right; yj++) {
                arrayRgb[pos + yj - 1] = color;
            }
        }
    }

    /**
     * An existing local file counts as success with no download, so a partial or stale file at
     * that path is never refreshed.
     */
    public static boolean downloadImage(String url, String localFilePath) {
        File localFile = new File(localFilePath);
        // Returns here without touching the network; the cached copy is trusted by its path alone.
        if (localFile.exists()) {
            return true;
        }

        BufferedOutputStream bos = null;

        try {
            // Creates the parent folders of the target path so the temporary file can be opened
            // next to it.
            final File dirFile = localFile.getParentFile();
            if (!dirFile.exists()) {
                dirFile.mkdirs();
            }

            // Blocking HTTP fetch, so this must run off the main thread; any exception falls
            // through to the cleanup below.
            final Response httpResponse = HttpClientUtil.getInstance().getResponseSync(url, null);
            final int BUFFER_SIZE = 8192;
            byte[] buffer = new byte[BUFFER_SIZE];

            // Data streams into a sibling file named with a "download" suffix and is renamed into
            // place only after a full read, so an interrupted download never appears at
            // localFilePath.
            final File tmpFile = new File(localFilePath + "download");
            bos = new BufferedOutputStream(new FileOutputStream(tmpFile));

            int len;
            // okio's read returns -1 at end of stream; 8 KB chunks are copied through the buffered
            // output until then.
            while ((len = httpResponse.body().source().read(buffer)) > 0) {
                bos.write(buffer, 0, len);
            }

            bos.flush();

            // The return value is the rename's success, so a finished download whose rename fails
            // still reports false.
            return tmpFile.renameTo(localFile);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (bos != null) {
                try {
                    bos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Reached only through an exception: removes any file at the target path and reports
        // failure.
        localFile.delete();
        return false;
    }

    /**
     * BitmapUtils.getAspectRatio supplies the stored-pixel ratio; 0 is treated as "unknown" and
     * returned unchanged.
     */
    public static float getAspectRatioConsideredExif(String filePath) {
        float ratio = BitmapUtils.getAspectRatio(filePath);
        if (ratio != 0) {
            int orientation = BitmapUtils.readExifOrientation(filePath);
            // Only the two pure 90° rotations invert the ratio; a stored 4:3 image with ROTATE_90
            // reports 0.75.
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90
                    || orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                ratio = 1 / ratio;
            }
        }
        return ratio;
    }


    /**
     * 获取本地的照片的base64图片
     *
     * @param activity 上下文
     * @param path     本地图片地址
     * @param maxSize   如果原图过大需要压缩，最长边小于等于maxSize，maxSize=0为不压缩，返回原图
     * @param consumer  接收图片的 base64 data uri
     */
    public static void getBitmapBase64Async(Activity activity, final String path, final int maxSize,
                                            final Consumer<String> consumer) {
        // The activity is held weakly because the callback may arrive after the screen closes; the
        // strong reference is used only to start Glide.
        final WeakReference<Activity> activityWrf = new WeakReference<>(activity);
        RequestListener<Bitmap> requestListener = new RequestListener<Bitmap>() {
            @Override
            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                // Returning true marks the failure as handled, so nothing else runs and the
                // consumer is never called when the load fails.
                return true;
            }

            @Override
            public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                if (DEBUG) {
                    TraceLog.d(TAG, "getBitmapBase64Async(): onResourceReady()");
                }

                // Results for a finishing or destroyed activity are dropped silently; the consumer
                // receives nothing in that case.
                final Activity activity2 = activityWrf.get();
                if (activity2 == null || activity2.isFinishing()) {
                    if (DEBUG) {
                        TraceLog.e(TAG, "getBitmapBase64Async(): activity2 == null || activity2.isFinishing()");
                    }
                    return true;
                }

                // Activity.isDestroyed exists only from API 17, hence the version check.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    if (activity2.isDestroyed()) {
                        if (DEBUG) {
                            TraceLog.e(TAG, "getBitmapBase64Async(): activity2.isDestroyed()");
                        }
                        return true;
                    }
                }

                // The format follows the file header: JPEG for "jpg", PNG for every other result,
                // an unrecognised file included. The data-URI subtype is the detected type string.
                final String imageType = BitmapUtil.getImageType(path);
                String bitmapBase64String = BitmapUtil.getBitmapBase64String(resource,
                        "jpg".equals(imageType) ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, 100);
                // consumer may be null; the bitmap is then encoded and discarded.
                if (consumer != null) {
                    consumer.accept("data:image/" + imageType + ";base64," + bitmapBase64String);
                }

                return true;
            }
        };

        // maxSize 0 means load at the original size; any other value scales the longest edge down
        // to maxSize with the aspect ratio kept.
        if (maxSize != 0) {
            int[] originWidthAndHeight = getBitmapWidthAndHeightByUri(path);
            // Dimension lookup may block on an HTTP request for remote URLs. If it fails, the
            // method returns without loading or calling the consumer.
            if (originWidthAndHeight == null || originWidthAndHeight.length != 2 || originWidthAndHeight[0] <= 0 || originWidthAndHeight[1] <= 0) {
                return;
            }
            // With a 4000×3000 image and maxSize 1000, width becomes 1000 and height
            // 3000·1000/4000 = 750; the shorter edge is derived and truncated.
            if (originWidthAndHeight[0] > maxSize || originWidthAndHeight[1] > maxSize) {
                if (originWidthAndHeight[0] > originWidthAndHeight[1]) {
                    int w = originWidthAndHeight[0];
                    originWidthAndHeight[0] = maxSize;
                    originWidthAndHeight[1] = (int) (1.0f * originWidthAndHeight[1] * maxSize / w);
                } else {
                    int h = originWidthAndHeight[1];
                    originWidthAndHeight[1] = maxSize;
                    originWidthAndHeight[0] = (int) (1.0f * originWidthAndHeight[0] * maxSize / h);
                }
            }

            if (DEBUG) {
                TraceLog.d(TAG, "getBitmapBase64Async(): 压缩宽高 [" + originWidthAndHeight[0] + ", " + originWidthAndHeight[1] + "]");
            }

            // submit with explicit sizes asks Glide for a bitmap of about that size; the result
            // reaches the code only through the listener, which returns true.
            Glide.with(activity).asBitmap().load(path).listener(requestListener).submit(originWidthAndHeight[0], originWidthAndHeight[1]);
        } else {
            if (DEBUG) {
                TraceLog.d(TAG, "getBitmapBase64Async(): 读取原始宽高");
            }
            // With no size given Glide loads at the original size; this path skips the dimension
            // lookup entirely.
            Glide.with(activity).asBitmap().load(path).listener(requestListener).submit();
        }
    }

    /**
     * Returns null for a null bitmap; the quality value is ignored for PNG, which is lossless.
     */
    public static String getBitmapBase64String(Bitmap bitmap, Bitmap.CompressFormat format, int quality) {
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(format, quality, baos);
        byte[] bytes = baos.toByteArray();
        // Base64.DEFAULT inserts line breaks into long output, so the string is multi-line.
        return Base64.encodeToString(bytes, Base64.DEFAULT);
    }

    /**
     * Returns null both for a null input and for ORIENTATION_NORMAL; for any other value it
     * returns a new bitmap and leaves the source untouched.
     */
    @Nullable
    public static Bitmap getBitmapByOrientation(Bitmap bitmap, int orientation) {
        if (bitmap == null) {
            return null;
        }

        Bitmap rotatedBitmap = null;
        // Each EXIF case becomes a matrix of rotations and mirror scales; an unrecognised value
        // leaves the identity matrix, which only yields an unfiltered copy.
        if (orientation != ExifInterface.ORIENTATION_NORMAL) {
            Matrix matrix = new Matrix();
            switch (orientation) {
                case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                    matrix.preScale(-1, 1);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    matrix.preRotate(180);
                    break;
                case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                    matrix.setRotate(180);
                    matrix.preScale(-1, 1);
                    break;
                case ExifInterface.ORIENTATION_TRANSPOSE:
                    matrix.preRotate(-90);
                    matrix.preScale(-1, 1);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    matrix.preRotate(90);
                    break;
                case ExifInterface.ORIENTATION_TRANSVERSE:
                    matrix.setRotate(-90);
                    matrix.postScale(-1, 1);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    matrix.setRotate(-90);
                    break;
            }

            // The identity case skips filtering to get an exact pixel copy; real transforms use
            // filtering to smooth resampled edges.
            if (matrix.isIdentity()) {
                rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), null, false);
            } else {
                rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            }
        }
        return rotatedBitmap;
    }

    /**
     * Bitmap.getConfig can return null for configs it cannot report; ARGB_8888 is the fallback so
     * createBitmap always gets a valid config.
     */
    private static Bitmap.Config getBitmapConfig(Bitmap bitmap) {
        Bitmap.Config config = bitmap.getConfig();
        if (config == null) {
            config = Bitmap.Config.ARGB_8888;
        }
        return config;
    }

    /**
     * base64 转 bitmap
     *
     * @param base64
     * @return
     */
    @Nullable
    public static Bitmap getBitmapFromBase64String(String base64) {
        // Any exception, including bad Base64, returns null; decodeByteArray itself returns null
        // for bytes that are not an image.
        try {
            byte[] decode = Base64.decode(base64, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(decode, 0, decode.length);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 根据图片路径转换bitmap
     * options.inJustDecodeBounds = true; 不会返回bitmap,而是返回图片的解码
     * 所以options.outWidth, options.outHeight就代表图片的宽高
     *
     * @param imagePath 图片路径
     * @return 0:图片宽度，1:图片高度
     */
    private static int[] getBitmapWidthAndHeightByPath(String imagePath) {
        // [-1, -1] marks "unknown" for a null path or an OutOfMemoryError during the bounds read.
        int[] wAndH = new int[2];
        Arrays.fill(wAndH, -1);
        if (imagePath == null) {
            return wAndH;
        }

        // A bounds-only decode reads the header without allocating pixels; BitmapFactory reports
        // -1 sizes for data it cannot decode.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        try {
            BitmapFactory.decodeFile(imagePath, options);
        } catch (OutOfMemoryError ignored) {
            return wAndH;
        }

        wAndH[0] = options.outWidth;
        wAndH[1] = options.outHeight;

        // Sizes are swapped for orientations that exchange axes, so the result describes the image
        // as displayed. A 4000×3000 ROTATE_90 file reports 3000×4000.
        if (isImageRotate90(imagePath)) {
            int w = wAndH[0];
            wAndH[0] = wAndH[1];
            wAndH[1] = w;
        }
        return wAndH;
    }

    /**
     * Returns a two-element {width, height}; -1 entries mean unknown. Null input returns [-1, -1]
     * instead of throwing.
     */
    public static int[] getBitmapWidthAndHeightByUri(String imageUrl) {
        if (imageUrl == null) {
            return new int[]{-1, -1};
        }

        // Only http URLs containing "images.example" use the remote info endpoint; any other
        // string, other URLs included, goes to the local bounds decode.
        if (imageUrl.startsWith("http") && imageUrl.contains("images.example")) {
            int[] ret = new int[]{-1, -1};
            // The synchronous request means this branch must not run on the main thread.
            String infoUrl = ImageUrlUtil.getImageInfoUrl(imageUrl);
            Response response = HttpClientUtil.getInstance().getResponseSync(infoUrl, null);
            if (response != null) {
                ResponseBody body = response.body();
                if (body != null) {
                    try {
                        final Gson gson = new Gson();
                        ImageUrlUtil.ImageInfo info = gson.fromJson(body.string(), ImageUrlUtil.ImageInfo.class);
                        // A zero width or height in the JSON, a parse error or an empty body all
                        // leave -1 entries.
                        if (info != null && info.width != 0 && info.height != 0) {
                            ret[0] = info.width;
                            ret[1] = info.height;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Once a response arrives, the result comes from the JSON alone, whether or not
                // parsing succeeded.
                return ret;
            }

            return new int[]{-1, -1};
        }

        // Local paths report EXIF-corrected dimensions.
        return getBitmapWidthAndHeightByPath(imageUrl);
    }

    /**
     * Center-crop math: returns the scale that makes the source cover the destination and writes
     * the top-left offset into xy when it is non-null. One offset is 0 and the other is 0 or
     * negative.
     */
    public static float getCenterCropParams(int srcWidth, int srcHeight,
                                            int dstWidth, int dstHeight, int[] xy) {
        float scale;
        // The cross-multiplied test checks whether the source is relatively taller than the
        // destination; then width fills and the overflowing height is centered by a negative y.
        if (srcWidth * dstHeight < srcHeight * dstWidth) {
            //按照宽度铺满
            scale = dstWidth * 1.0f / srcWidth;
            if (xy != null) {
                xy[0] = 0;
                xy[1] = (int) ((dstHeight - srcHeight * scale) / 2);
            }
        } else {
            //按照高度铺满
            scale = dstHeight * 1.0f / srcHeight;
            if (xy != null) {
                // For a 400×300 source into 200×200: scale = 200/300 ≈ 0.667, scaled width ≈
                // 266.7, x = (200 − 266.7)/2 truncated to −33.
                xy[0] = (int) ((dstWidth - srcWidth * scale) / 2);
                xy[1] = 0;
            }
        }
        return scale;
    }

    /**
     * Builds thumbnails of the cover and the label, runs MixingUtil.cutoutWithMask_bitmap on them,
     * and returns the cover as a PNG Base64 string.
     */
    public static String getComicsBase64String(String coverPath, String textLabelPath) {
        Bitmap bitmap = getThumbnailBitmap(coverPath);
        Bitmap logo = getThumbnailBitmap(textLabelPath);
        // The cover bitmap is passed in and encoded afterwards, so the result is whatever state
        // the cover is in after this call.
        boolean success = MixingUtil.cutoutWithMask_bitmap(bitmap, logo, false);

        // A failed cutout gives an empty string, not null, so callers test with isEmpty.
        if (!success) {
            return "";
        }

        // Marking the bitmap as having alpha makes the PNG encoder keep the transparency produced
        // by the cutout.
        bitmap.setHasAlpha(true);

        if (DEBUG) {
            File filDir = MeiYin.getApplication().getExternalCacheDir();
            String cacheDir = null;
            if (filDir != null) {
                cacheDir = filDir.getAbsolutePath();
            } else {
                cacheDir = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Android"
                        + File.separator + "data" + File.separator + MeiYin.getApplication().getPackageName() + File.separator + "cache";
            }
            saveImage(bitmap, cacheDir + "/comics_cull_bg.png", false);
        }

        // PNG is required here to carry the alpha channel; the quality value is ignored for PNG.
        return getBitmapBase64String(bitmap, Bitmap.CompressFormat.PNG, 100);
    }

    /**
     * 获取文件的md5
     *
     * @param file
     * @return
     */
    public static String getFileMD5(File file) {
        // Directories and missing files give null, as does any read or digest error below.
        if (!file.isFile()) {
            return null;
        }
        MessageDigest digest;
        FileInputStream in;
        byte buffer[] = new byte[1024];
        int len;
        try {
            // The file is streamed in 1 KB chunks, so memory use stays constant whatever the file
            // size.
            digest = MessageDigest.getInstance("MD5");
            in = new FileInputStream(file);
            while ((len = in.read(buffer, 0, 1024)) != -1) {
                digest.update(buffer, 0, len);
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        // A 16-byte MD5 digest becomes a 32-character lowercase hex string.
        return bytesToHexString(digest.digest());
    }

    /**
     * Fit-center math: returns the scale that fits the whole source inside the destination and
     * writes the centering offset into xy when it is non-null. One offset is 0 and the other is 0
     * or positive.
     */
    public static float getFitCenterParams(int srcWidth, int srcHeight,
                                           int dstWidth, int dstHeight, int[] xy) {
        float scale;
        // A relatively wider source fills the width and is centered vertically. For 400×300 into
        // 200×200: 400·200 > 300·200, so scale = 0.5 and y = (200 − 150)/2 = 25.
        if (srcWidth * dstHeight > srcHeight * dstWidth) {
            //按照宽度铺满
            scale = dstWidth * 1.0f / srcWidth;
            if (xy != null) {
                xy[0] = 0;
                xy[1] = (int) ((dstHeight - srcHeight * scale) / 2);
            }
        } else {
            //按照高度铺满
            scale = dstHeight * 1.0f / srcHeight;
            if (xy != null) {
                xy[0] = (int) ((dstWidth - srcWidth * scale) / 2);
                xy[1] = 0;
            }
        }
        return scale;
    }

    /**
     * Blocks until Glide has the file in its disk cache and returns its absolute path, or null on
     * any failure; it needs a background thread.
     */
    public static String getGlideCachePath(Context context, String url) {
        String path = null;
        try {
            final File file = Glide.with(context).asFile().load(url).submit().get();
            path = file.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return path;
    }

    // 图片裁剪后的缓存文件路径
    public static String getImageCropPath(MeiYinUploadBean imageBean, boolean jpg) {
        return getImageCropPath(imageBean.getImagePath(), jpg);
    }

    /**
     * ImageBean sources always get a .jpg crop name.
     */
    public static String getImageCropPath(ImageBean imageBean) {
        return getImageCropPath(imageBean.getImagePath(), true);
    }

    /**
     * Builds CACHE_PATH_IMAGE_CROP plus the source file name with "_scale_crop_" and a timestamp
     * inserted. The JPEG variant forces the .jpg extension.
     */
    public static String getImageCropPath(String imagePath, boolean jpg) {
        final String postFix = jpg ? "jpg" : "png";
        // The timestamp has one-second resolution, so two crops of the same file name within one
        // second get the same path.
        final String timeStamp = getTimeStampString();

        final String postTag = "_scale_crop_" + timeStamp;
        // PNG names go through addSuffixToFileName, which receives no extension argument, unlike
        // the JPEG branch.
        final String fileNameWithExt = jpg
                ? SDCardUtil.addSuffixToFileNameWidthExt(new File(imagePath).getName(), postTag, postFix)
                : SDCardUtil.addSuffixToFileName(new File(imagePath).getName(), postTag);

        final String path = SDCardUtil.CACHE_PATH_IMAGE_CROP + fileNameWithExt;

        return path;
    }

    /**
     * 获取图片的方向
     *
     * @param imagePath 图片的uri地址
     * @return 图片的方向
     */
    public static int getImageFileOrientation(String imagePath) {
        // Defaults to ORIENTATION_NORMAL, so a missing file, an unreadable file or a missing tag
        // all mean "no rotation".
        int orientation = ExifInterface.ORIENTATION_NORMAL;
        try {
            ExifInterface e = new ExifInterface(imagePath);
            // Reads the standard "Orientation" tag; UNDEFINED (0) is folded into NORMAL so callers
            // only see real orientation values.
            orientation = e.getAttributeInt("Orientation", ExifInterface.ORIENTATION_UNDEFINED);
            if (orientation == ExifInterface.ORIENTATION_UNDEFINED) {
                orientation = ExifInterface.ORIENTATION_NORMAL;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return orientation;
    }

    /**
     * 根据文件头读取图片的类型
     *
     * @param imagePath 图片路径
     * @return 图片类型 jpg、png、gif、bmp，无法识别时返回 null
     */
    public static String getImageType(String imagePath) {
        // Null or empty paths and unrecognised headers return null; read errors are logged and
        // also return null.
        if (TextUtils.isEmpty(imagePath)) {
            return null;
        }
        FileInputStream is = null;
        try {
            is = new FileInputStream(imagePath);
            // Reads at most four header bytes; if the file is shorter, the unread bytes stay 0 in
            // the hex string.
            byte[] b = new byte[4];
            //读取图片的头几位
            int size = is.read(b, 0, b.length);
            //将二进制转换为16进制
            String value = BitmapUtil.bytesToHexString(b);

            // contains() matches the signature anywhere in the eight hex digits, and the checks
            // run in order: JPEG, PNG, GIF, then BMP.
            if (size > 0 && value != null) {
                String type = value.toUpperCase();
                if (type.contains("FFD8FF")) {
                    return "jpg";
                } else if (type.contains("89504E47")) {
                    return "png";
                } else if (type.contains("47494638")) {
                    return "gif";
                } else if (type.contains("424D")) {
                    return "bmp";
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return null;
    }

    /**
     * Scales the source so its width equals size and draws a size×size rounded rectangle from it.
     * A non-square source is cut at the bottom or padded by edge-pixel clamping.
     */
    @Nullable
    public static Bitmap getRoundBitmap(Bitmap bitmap, int size, int radius) {
        Bitmap result = null;
        try {
            //设置比例
            float scale = size * 1.0f / bitmap.getWidth();

            // The shader's local matrix maps source pixels to output pixels; CLAMP repeats edge
            // pixels wherever the scaled image falls short of the square.
            Matrix matrix = new Matrix();
            //设置缩放比例
            matrix.setScale(scale, scale);

            //给bitmap设置缩放比例
            //Shader.TileMode.CLAMP:超出边界像素则扩展为边界像最大素颜色值
            BitmapShader shader = new BitmapShader(bitmap,   //需要设置shader的bitmap对象
                    Shader.TileMode.CLAMP,
                    Shader.TileMode.CLAMP);
            shader.setLocalMatrix(matrix);

            //设置绘制区域大小
            result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas(result);
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setShader(shader);
            // The output is ARGB_8888, so the area outside the rounded corners stays transparent.
            RectF rectF = new RectF(0, 0, size * 1.0f, size * 1.0f);
            canvas.drawRoundRect(rectF, radius, radius, paint);
        } catch (Exception e) {
            // Any failure, including a null bitmap, returns the input unchanged, which may itself
            // be null.
            return bitmap;
        }
        return result;
    }

    /**
     * 生成分享用的快照图
     *
     * @param context
     * @param logo
     * @param title
     * @return
     */
    public static Bitmap getShareSnapShot(Context context, Bitmap logo, String title) {
        // A null logo or one with zero width gives null before any allocation.
        if (logo != null) {
            if (logo.getWidth() == 0) {
                return null;
            }
        } else {
            return null;
        }

        // Fixed layout on a 960×1707 canvas: a 780 px logo square at x = 81, y = 484, and a title
        // line at y = 450.
        final int logoSize = 780;
        final int left = 81;
        // The canvas and title are ARGB_8888, so any area left undrawn stays transparent.
        Bitmap mBg = Bitmap.createBitmap(960, 1707, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(mBg);
        // A logo within one pixel of 780 wide is kept as is; any other is scaled to exactly
        // 780×780, ignoring its aspect ratio.
        if (Math.abs(logo.getWidth() - logoSize) > 1) {
            logo = Bitmap.createScaledBitmap(logo, logoSize, logoSize, true);
        }
        // The logo is centered inside the 780 box, so a near-780 logo is offset by at most half a
        // pixel difference.
        canvas.drawBitmap(logo, (logoSize - logo.getWidth()) / 2 + left, (logoSize - logo.getHeight()) / 2 + 484, null);
        // The background resource is drawn after the logo and covers it wherever the resource is
        // opaque.
        canvas.drawBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.meiyin_share_wechat_snapshot_bg), 0, 0, null);
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setTextSize(21 * 2);
        paint.setAntiAlias(true);
        // Text size 42 in white, formatted from the goods-title string resource with title as its
        // argument; the text is drawn last, on top of everything.
        canvas.drawText(context.getString(R.string.meiyin_share_goods_title, title), left, 450, paint);
        return mBg;
    }


    // 生成缩略图，长宽比超过 1:4 或 4:1 的图片补齐为 1:4 或 4:1
    @Nullable
    private static Bitmap getThumbnailBitmap(String imagePath) {
        // ratio is displayed width over height. Values from 0.5 up to but not including 2 count as
        // normal and get a 0.35-screen-width box; anything outside is treated as extreme.
        float ratio = getAspectRatioConsideredExif(imagePath);
        if (ratio < 0.5f || ratio >= 2f) {
            Bitmap bitmap;
            int[] originWidthAndHeight = getBitmapWidthAndHeightByUri(imagePath);
            // Large extreme images decode so their short side is about 0.3 screen widths and the
            // long side follows ratio; images whose short side is at most 0.15 screen widths are
            // decoded in full.
            if (Math.min(originWidthAndHeight[0], originWidthAndHeight[1]) > DimenUtil.SCREEN_WIDTH * 0.15) {
                int w, h;
                // Width is compared with height here, while the bounding box follows ratio, so for
                // a wide image w = 0.3·screen·ratio and h = 0.3·screen.
                if (originWidthAndHeight[0] > originWidthAndHeight[1]) {
                    w = (int) (DimenUtil.SCREEN_WIDTH * 0.3f * ratio);
                    h = (int) (DimenUtil.SCREEN_WIDTH * 0.3f);
                } else {
                    w = (int) (DimenUtil.SCREEN_WIDTH * 0.3f);
                    h = (int) (DimenUtil.SCREEN_WIDTH * 0.3f / ratio);
                }
                // This decode samples by powers of two only, so the result can be up to twice the
                // box size per edge.
                bitmap = loadBitmapWithDefaultQuality(imagePath, w, h, Bitmap.Config.ARGB_8888, null);
            } else {
                bitmap = loadBitmap(imagePath);
            }
            if (bitmap == null) {
                return null;
            }
            // Only ratios beyond 1:4 or 4:1 are cropped; 0.25 to 0.5 and 2 to 4 stay as decoded.
            if (ratio < 0.25f || ratio > 4f) {
                int w, h;
                // The target keeps the short edge and sets the long edge to four times it. A
                // 100×1000 bitmap becomes 100×400; a 1000×100 bitmap becomes 400×100.
                if (ratio < 0.25f) {
                    w = bitmap.getWidth();
                    h = bitmap.getWidth() * 4;
                } else {
                    w = bitmap.getHeight() * 4;
                    h = bitmap.getHeight();
                }
                Bitmap newBitmap = bitmap;
                try {
                    newBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                    int[] xy = new int[2];
                    // getFitCenterParams is called with the new bitmap as source and the decoded
                    // bitmap as destination, so xy gives the inset of a centered 1:4 window. For
                    // 100×1000, xy = (0, 300).
                    getFitCenterParams(newBitmap.getWidth(), newBitmap.getHeight(), bitmap.getWidth(), bitmap.getHeight(), xy);
                    Canvas canvas = new Canvas(newBitmap);
                    // The source window is inset by xy on both sides, so the 100×1000 case copies
                    // rows 300 to 700 at 1:1. The middle of the image is kept and the ends are
                    // dropped.
                    canvas.drawBitmap(bitmap,
                            new Rect(xy[0], xy[1], bitmap.getWidth() - xy[0], bitmap.getHeight() - xy[1]),
                            new Rect(0, 0, newBitmap.getWidth(), newBitmap.getHeight()),
                            new Paint(Paint.FILTER_BITMAP_FLAG));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                bitmap = newBitmap;
            }

            return bitmap;
        } else {
            // The 0.35-screen-width box is used as the sample target in both axes.
            return loadBitmapWithDefaultQuality(imagePath, (int) (DimenUtil.SCREEN_WIDTH * 0.35f),
                    (int) (DimenUtil.SCREEN_WIDTH * 0.35f), Bitmap.Config.ARGB_8888, null);
        }
    }

    /**
     * imageSize must hold at least two ints and imageFormat at least one string; both are filled
     * only when a thumbnail is produced, otherwise the method returns null.
     */
    @Nullable
    public static byte[] getThumbnailBytes(String path, int[] imageSize, String[] imageFormat) {
        Bitmap bmp = getThumbnailBitmap(path);
        if (bmp != null) {
            imageSize[0] = bmp.getWidth();
            imageSize[1] = bmp.getHeight();
            ByteArrayOutputStream bao = new ByteArrayOutputStream();
            // The encoding follows the source header: JPEG only for jpg sources, PNG for
            // everything else, at quality 90.
            imageFormat[0] = getImageType(path);
            bmp.compress("jpg".equals(imageFormat[0]) ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, 90, bao);
            return bao.toByteArray();
        }
        return null;
    }

    /**
     * A new formatter on each call avoids sharing a SimpleDateFormat across threads.
     */
    private static String getTimeStampString() {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
        return simpleDateFormat.format(new Date());
    }

    /**
     * Looks up a MediaStore image by file name only, so a file with the same name in another
     * folder can match first. Null means no match.
     */
    public static Uri getUriFromPath(Context context, String path) {
        Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        // Takes everything after the last "/"; a path without a slash is used whole as the display
        // name.
        String filename = path.substring(path.lastIndexOf("/") + 1);
        String selection = MediaStore.Images.ImageColumns.DISPLAY_NAME + "= ?";
        String[] selectionArgs = new String[]{filename};
        // With a null projection the query returns all columns; only _ID of the first row is read.
        Cursor cur = context.getContentResolver().query(uri, null, selection, selectionArgs, null);
        if (cur != null) {
            if (cur.moveToFirst()) {
                int columnIndex = cur.getColumnIndex(MediaStore.Images.ImageColumns._ID);
                long id = cur.getLong(columnIndex);

                // Builds a content URI of the form EXTERNAL_CONTENT_URI/<id>.
                uri = ContentUris.withAppendedId(uri, id);
                cur.close();
                return uri;
            }
        }
        return null;
    }

    // 初始化缩放比例和偏移值
    private static float initScaleAndDxy(int editType, Bitmap sourceBitmap, float targetWidth, float targetHeight, float[] dxy) {
        // Writes the draw offset into dxy and returns the scale; cropImageToSdCard then caps the
        // scale at 1 and shrinks the target to match.
        float scale;
        // Type 5 scales the source to fit inside the target, leaving margins.
        if (editType == 5) {
            // A source narrower than the target fills the height and is centered horizontally with
            // a positive dx.
            if (sourceBitmap.getWidth() * targetHeight < sourceBitmap.getHeight() * targetWidth) {
                if (DEBUG) {
                    TraceLog.v("upload", "sourceBitmap.getWidth() * targetHeight > targetWidth * sourceBitmap.getHeight()");
                }

                // 按照高缩放到目标高度
                scale = targetHeight / sourceBitmap.getHeight();
                dxy[0] = 0.5f * (targetWidth - scale * sourceBitmap.getWidth());
                dxy[1] = 0;

            } else {
                if (DEBUG) {
                    TraceLog.v("upload", "sourceBitmap.getWidth() * targetHeight <= targetWidth * sourceBitmap.getHeight()");
                }

                // 按照宽缩放到目标宽度
                scale = targetWidth / sourceBitmap.getWidth();
                dxy[0] = 0;
                dxy[1] = 0.5f * (targetHeight - scale * sourceBitmap.getHeight());
            }
        } else {
            // Other types scale the source to cover the target: a relatively wider source fills
            // the height and its extra width gives a negative dx, which the canvas crops.
            if (sourceBitmap.getWidth() * targetHeight > sourceBitmap.getHeight() * targetWidth) {
                if (DEBUG) {
                    TraceLog.v("upload", "sourceBitmap.getWidth() * targetHeight > targetWidth * sourceBitmap.getHeight()");
                }

                // 按照高缩放到目标高度
                scale = targetHeight / sourceBitmap.getHeight();
                dxy[0] = 0.5f * (targetWidth - scale * sourceBitmap.getWidth());
                dxy[1] = 0;
            } else {
                if (DEBUG) {
                    TraceLog.v("upload", "sourceBitmap.getWidth() * targetHeight <= targetWidth * sourceBitmap.getHeight()");
                }

                // 按照宽缩放到目标宽度
                scale = targetWidth / sourceBitmap.getWidth();
                dxy[0] = 0;
                dxy[1] = 0.5f * (targetHeight - scale * sourceBitmap.getHeight());
            }
        }

        return scale;
    }

    /**
     * True only for a non-null bitmap whose pixels have not been recycled.
     */
    public static boolean isAvailableBitmap(Bitmap bitmap) {
        return bitmap != null && !bitmap.isRecycled();
    }

    public static boolean isExtreme(int width, int height, int goodsType) {
        // The ratio is long edge over short edge, so it is at least 1 in either orientation.
        float ratio = width >= height ? width * 1.0f / height : height * 1.0f / width;
        // Any type counts as extreme at ratio ≥ 2.5, for example 3000×1000 = 3. PHOTO_6 and
        // PHOTO_5 also flag near-square images up to 1.1, for example 1050×1000 = 1.05.
        return goodsType == GoodsBean.Type.PHOTO_6.ordinal() || goodsType == GoodsBean.Type.PHOTO_5.ordinal()
                ? ratio >= 2.5f || ratio <= 1.1f : ratio >= 2.5f;
    }

    /**
     * True for the four orientations that swap width and height, transposes included, not only the
     * pure 90° and 270° rotations.
     */
    private static boolean isImageRotate90(String imagePath) {
        switch (getImageFileOrientation(imagePath)) {
            case ExifInterface.ORIENTATION_ROTATE_90:
            case ExifInterface.ORIENTATION_ROTATE_270:
            case ExifInterface.ORIENTATION_TRANSPOSE:
            case ExifInterface.ORIENTATION_TRANSVERSE:
                return true;
        }
        return false;
    }

    /**
     * Chooses a decode size from BITMAP_MAX_SIZE and the image dimensions, then applies EXIF
     * rotation; returns null when the file cannot be decoded.
     */
    @Nullable
    public static Bitmap loadBitmap(String imagePath) {
        try {
            int[] originWidthAndHeight = getBitmapWidthAndHeightByUri(imagePath);
            // A valid cap of at least 2048 applies only when an edge reaches it. With a 4096 cap
            // and a 5000×3000 image the sample size is 2, giving 2500×1500.
            if (BITMAP_MAX_SIZE >= BITMAP_MAX_VALID_THRESHOLD
                    && (originWidthAndHeight[0] >= BITMAP_MAX_SIZE || originWidthAndHeight[1] >= BITMAP_MAX_SIZE)) {
                return loadBitmap(imagePath, BITMAP_MAX_SIZE, BITMAP_MAX_SIZE);
            } else if (BITMAP_MAX_SIZE == 0) {
                return loadBitmap(imagePath, BITMAP_MAX_VALID_THRESHOLD, BITMAP_MAX_VALID_THRESHOLD);
            } else {
                // Images under the cap, or any cap between 1 and 2047, decode at full resolution.
                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inPreferQualityOverSpeed = true;
                return adjustOrientation(imagePath, BitmapFactory.decodeFile(imagePath, opts));
            }
        } catch (OutOfMemoryError ignored) {
            // After an out-of-memory error the decode retries with a 1500×1500 target, and that
            // call halves again on further failures.
            return loadBitmap(imagePath, 1500, 1500);
        }
    }

    /**
     * Each OutOfMemoryError halves the target and retries; once a target reaches 0, the
     * four-argument form falls back to the single-argument loader.
     */
    @Nullable
    public static Bitmap loadBitmap(String imagePath, int targetWidth, int targetHeight) {
        try {
            return loadBitmap(imagePath, targetWidth, targetHeight, false);
        } catch (OutOfMemoryError e) {
            return loadBitmap(imagePath, targetWidth / 2, targetHeight / 2);
        }
    }

    /**
     * prefer565 decodes to RGB_565, which halves memory per pixel and drops alpha.
     */
    @Nullable
    public static Bitmap loadBitmap(String imagePath, int targetWidth, int targetHeight, boolean prefer565) {
        // A zero target means "no target" and switches to the automatic cap logic.
        if (targetWidth == 0 || targetHeight == 0) {
            return loadBitmap(imagePath);
        }
        // Targets above a valid cap are clamped to it; a zero cap replaces both targets with 2048,
        // even small ones.
        if (BITMAP_MAX_SIZE >= BITMAP_MAX_VALID_THRESHOLD
                && (targetWidth > BITMAP_MAX_SIZE || targetHeight > BITMAP_MAX_SIZE)) {
            targetWidth = targetHeight = BITMAP_MAX_SIZE;
        } else if (BITMAP_MAX_SIZE == 0) {
            targetWidth = targetHeight = BITMAP_MAX_VALID_THRESHOLD;
        }

        Bitmap bmp = null;
        Options opts;
        opts = new Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, opts);
        // The bounds are in stored orientation while the targets are in displayed orientation, so
        // the targets are swapped for axis-swapping EXIF before the sample size is computed.
        if (isImageRotate90(imagePath)) {
            int temp = targetWidth;
            targetWidth = targetHeight;
            targetHeight = temp;
        }
        // Powers of two only, so the decoded image ends up between half the target and the target
        // on its limiting edge.
        opts.inSampleSize = ceilOfPower2(targetWidth, targetHeight, opts);

        opts.inJustDecodeBounds = false;
        opts.inPreferQualityOverSpeed = true;
        if (prefer565) {
            opts.inPreferredConfig = Bitmap.Config.RGB_565;
        }
        bmp = BitmapFactory.decodeFile(imagePath, opts);
        if (DEBUG) {
            TraceLog.v("upload", "loadBitmap(): BITMAP_MAX_SIZE=" + BITMAP_MAX_SIZE + ", opts.inSampleSize=" + opts.inSampleSize
                    + ", opts.outWidth=" + opts.outWidth
                    + ", opts.outHeight=" + opts.outHeight
                    + ", opts.outMimeType=" + opts.outMimeType);
        }
        return adjustOrientation(imagePath, bmp);
    }

    /**
     * options is an in/out slot. When options[0] is null or the array is empty, the bounds and
     * sample size for the target are computed and stored there. A non-null options[0] is used
     * untouched, and then targetWidth, targetHeight and prefConfig have no effect.
     */
    @Nullable
    public static Bitmap loadBitmapWithDefaultQuality(String imagePath, final int targetWidth, final int targetHeight,
                                                      Bitmap.Config prefConfig, Options[] options) {
        // Callers passing an array with a null element get the computed Options back in it and can
        // reuse them for later decodes.
        if (options == null || options.length == 0 || options[0] == null) {
            if (options == null || options.length == 0) {
                options = new Options[1];
            }
            options[0] = new Options();
            options[0].inJustDecodeBounds = true;
            // This first decode only fills outWidth and outHeight; no pixels are allocated.
            BitmapFactory.decodeFile(imagePath, options[0]);
            int W = targetWidth;
            int H = targetHeight;
            // Axis-swapping EXIF orientations swap the targets, as in the four-argument
            // loadBitmap.
            if (isImageRotate90(imagePath)) {
                W = targetHeight;
                H = targetWidth;
            }
            options[0].inSampleSize = ceilOfPower2(W, H, options[0]);
            options[0].inJustDecodeBounds = false;
            options[0].inPreferredConfig = prefConfig;
            options[0].inPreferQualityOverSpeed = false;
        }
        // adjustOrientation passes a null result through, so callers must null-check.
        Bitmap bmp = BitmapFactory.decodeFile(imagePath, options[0]);
        if (DEBUG) {
            TraceLog.v("upload", "loadBitmap(): options[0].inSampleSize=" + options[0].inSampleSize
                    + ", options[0].outWidth=" + options[0].outWidth
                    + ", options[0].outHeight=" + options[0].outHeight
                    + ", options[0].outMimeType=" + options[0].outMimeType);
        }

        return adjustOrientation(imagePath, bmp);
    }

    /**
     * Starts from a fresh empty Options, so the decode uses whatever the three-argument overload
     * configures.
     */
    @Nullable
    public static Bitmap loadBitmapWithDefaultQuality(String imagePath, Bitmap.Config prefConfig) {
        return loadBitmapWithDefaultQuality(imagePath, prefConfig, new Options[]{new Options()});
    }

    /**
     * Same branching on BITMAP_MAX_SIZE as loadBitmap(String), with speed preferred over quality
     * and the caller's config.
     */
    @Nullable
    public static Bitmap loadBitmapWithDefaultQuality(String imagePath,
                                                      Bitmap.Config prefConfig, Options[] options) {
        try {
            // Ensures options[0] exists; from here on it is never null, which decides how the
            // five-argument overload treats it.
            if (options == null || options.length == 0 || options[0] == null) {
                if (options == null || options.length == 0) {
                    options = new Options[1];
                }
                options[0] = new Options();
            }
            // Dimensions may come from a remote info request for matching URLs, or from a local
            // bounds decode.
            int[] originWidthAndHeight = getBitmapWidthAndHeightByUri(imagePath);
            if (BITMAP_MAX_SIZE >= BITMAP_MAX_VALID_THRESHOLD
                    && (originWidthAndHeight[0] >= BITMAP_MAX_SIZE || originWidthAndHeight[1] >= BITMAP_MAX_SIZE)) {
                return loadBitmapWithDefaultQuality(imagePath, BITMAP_MAX_SIZE, BITMAP_MAX_SIZE, prefConfig, options);
            } else if (BITMAP_MAX_SIZE == 0) {
                return loadBitmapWithDefaultQuality(imagePath, BITMAP_MAX_VALID_THRESHOLD,
                        BITMAP_MAX_VALID_THRESHOLD, prefConfig, options);
            } else {
                // Only in this branch are the decode preferences written into the shared Options
                // before decoding.
                options[0].inPreferQualityOverSpeed = false;
                options[0].inPreferredConfig = prefConfig;
                return adjustOrientation(imagePath, BitmapFactory.decodeFile(imagePath, options[0]));
            }
        } catch (OutOfMemoryError ignored) {
            // Retries through the five-argument overload with a 1500 target and the same options
            // array.
            return loadBitmapWithDefaultQuality(imagePath, 1500, 1500, prefConfig, options);
        }
    }

    /**
     * 加载长宽比极端的图片，截取中间区域
     *
     * @param imagePath   加载路径
     * @param screenWidth 屏幕宽度
     * @param h_w_Scale   长宽比例
     * @return bitmap
     */
    @Nullable
    public static Bitmap loadExtremeImage(String imagePath, int screenWidth,
                                          float h_w_Scale) {
        // Crops the central band of an image that is too long, through BitmapRegionDecoder, so the
        // full image never has to be decoded.
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(imagePath, options);

            if (DEBUG) {
                TraceLog.v(TAG, "custom image size: " + options.outWidth + "*" + options.outHeight);
            }

            Rect region;
            // For a 1000×5000 image with h_w_Scale 2: 5 > 2, so the band height is 2000 at y0 =
            // 1500, giving region (0, 1500, 1000, 3500).
            if (options.outHeight / (float) options.outWidth > h_w_Scale) {
                int h = (int) (options.outWidth * h_w_Scale);
                int y0 = (options.outHeight - h) / 2;
                region = new Rect(0, y0, options.outWidth, y0 + h);
            } else {
                if (options.outWidth / (float) options.outHeight > h_w_Scale) {
                    // For wide images the band width is three times the height, taken from the
                    // horizontal center.
                    int w = options.outHeight * 3;
                    int x0 = (options.outWidth - w) / 2;
                    region = new Rect(x0, 0, x0 + w, options.outHeight);
                } else {
                    // Images within the ratio on both axes use the ordinary loader with a square
                    // target.
                    return loadBitmap(imagePath, screenWidth, screenWidth);
                }
            }

            options.inJustDecodeBounds = false;
            // The sample size is computed from the region, not the whole image: for a 1000×2000
            // band and a 1080 screen, the scale is 2000/1080 ≈ 1.85, which rounds up to 2.
            options.inSampleSize = ceilOfPower2(screenWidth, screenWidth, region.right
                    - region.left, region.bottom - region.top);
            Bitmap bitmap = null;
            try {
                // The region is in stored (pre-EXIF) coordinates; rotation is applied only after
                // decoding.
                BitmapRegionDecoder brd = BitmapRegionDecoder.newInstance(imagePath, false);
                bitmap = brd.decodeRegion(region, options);
            } catch (IOException e) {
                e.printStackTrace();
            }

            // If the region decoder fails or returns nothing, the method falls back to a normal
            // square-target load.
            if (bitmap == null) {
                return loadBitmap(imagePath, screenWidth, screenWidth);
            }

            return adjustOrientation(imagePath, bitmap);
        } catch (OutOfMemoryError ignored) {
            // Each out-of-memory error halves the target and retries until the width reaches 0,
            // which returns null.
            screenWidth /= 2;
            return screenWidth > 0 ? loadExtremeImage(imagePath, screenWidth, h_w_Scale) : null;
        }
    }

    @Nullable
    public static Bitmap loadFileBitmap(Context context, String path, Options[] options, Bitmap.Config config, int maxOutLength) {
        return loadFileBitmap(context, path, options, config, maxOutLength, 0);
    }

    /**
     * tryCount caps remote attempts at three (0, 1, 2). Local paths are decoded once, and the same
     * options array is reused across retries.
     */
    @Nullable
    private static Bitmap loadFileBitmap(Context context, String path, Options[] options, Bitmap.Config config, int maxOutLength, int tryCount) {
        if (tryCount > 2) {
            return null;
        }

        File srcFile = null;
        Bitmap bitmap = null;
        // Any path starting with "http" is fetched through Glide's disk cache with a blocking get,
        // so this must run off the main thread.
        if (path.startsWith("http")) {
            try {
                // Interruption and execution failures are swallowed and count as one failed
                // attempt.
                srcFile = Glide.with(context).asFile().load(path).submit().get();
            } catch (InterruptedException | ExecutionException e) {
                e.printStackTrace();
            }

            if (srcFile == null) {
                return loadFileBitmap(context, path, options, config, maxOutLength, tryCount + 1);
            }

            // A positive maxOutLength becomes a square decode target; otherwise the automatic cap
            // logic decides.
            if (maxOutLength > 0) {
                bitmap = loadBitmapWithDefaultQuality(srcFile.getAbsolutePath(), maxOutLength, maxOutLength, config, options);
            } else {
                bitmap = loadBitmapWithDefaultQuality(srcFile.getAbsolutePath(), config, options);
            }
            // The cached file is deleted on decode failure so the next attempt downloads it again.
            if (bitmap == null) {
                srcFile.delete();

                return loadFileBitmap(context, path, options, config, maxOutLength, tryCount + 1);
            }
        } else {
            // Local files get no retry; a null decode is returned as is.
            if (maxOutLength > 0) {
                bitmap = loadBitmapWithDefaultQuality(path, maxOutLength, maxOutLength, config, options);
            } else {
                bitmap = loadBitmapWithDefaultQuality(path, config, options);
            }
        }

        return bitmap;
    }


    /**
     * Builds a square preview of imageLength pixels: user photo and optional template go through
     * the mask, then onto the product base image.
     */
    @Nullable
    public static Bitmap loadSkuPreviewBitmap(TemplateBean.CustomInfo customInfo, int imageLength) {
        // Both lookups may block on HTTP for remote URLs; failures give -1 sizes, which go
        // straight into getMaskParams.
        final int[] imageWidthAndHeight = getBitmapWidthAndHeightByUri(customInfo.baseUrl);
        final int[] maskWidthAndHeight = getBitmapWidthAndHeightByUri(customInfo.maskUrl);
        final DragLayout.MaskParams maskParams = DragLayout.getMaskParams(imageWidthAndHeight, maskWidthAndHeight, customInfo.maskScale,
                customInfo.getPercentX(), customInfo.getPercentY(), true,
                imageLength, imageLength, null);

        List<DragViewState> viewStates = null;
        boolean useDefaultViewState = true;
        // The template layout is used only when template info has both preview and mask URLs and
        // both files download; otherwise a single photo state is used.
        if (customInfo.templateInfo != null && !TextUtils.isEmpty(customInfo.templateInfo.preview) && !TextUtils.isEmpty(customInfo.templateInfo.mask)) {
            final String previewPath = SDCardUtil.getTemplatePath(customInfo.templateInfo.preview);
            final String maskPath = SDCardUtil.getTemplatePath(customInfo.templateInfo.mask);
            // The mask download runs only if the preview download succeeded; files already present
            // at the template paths are reused without downloading.
            if (BitmapUtil.downloadImage(customInfo.templateInfo.preview, previewPath)
                    && BitmapUtil.downloadImage(customInfo.templateInfo.mask, maskPath)) {
                viewStates = DefaultStateConfig.getPhotoTemplateViewStates(customInfo.customBitmapPath, maskParams,
                        customInfo.customBitmapFitCenterByDefault, previewPath, maskPath, customInfo.templateInfo.id,
                        customInfo.templateInfo.parentId, customInfo.templateInfo.combineTemplateCoordinateAndSize());
                useDefaultViewState = false;
            }
        }

        if (useDefaultViewState) {
            viewStates = new ArrayList<>();
            viewStates.add(DefaultStateConfig.getPhotoViewState(customInfo.customBitmapPath, maskParams,
                    customInfo.customBitmapFitCenterByDefault));
        }

        // The custom bitmap is rendered at imageLength×imageLength with the mask parameters
        // computed above.
        final CustomBitmapConfig customBitmapConfig = new CustomBitmapConfig.Builder(viewStates, maskParams, customInfo.maskUrl,
                customInfo.maskScale, imageLength, imageLength, 0, 0, false)
                .build();
        // The raw Pair's second element is cast to Bitmap for the preview step.
        final Pair customBitmapPair = DragLayout.getCustomBitmap(customBitmapConfig);

        final PreviewBitmapConfig previewBitmapConfig =
                new PreviewBitmapConfig.Builder((Bitmap) customBitmapPair.second, customInfo.baseUrl, customInfo.maskUrl,
                        customInfo.maskScale, customInfo.getPercentX(), customInfo.getPercentY(), imageLength, imageLength, false)
                        .setForceUseCustomizableWh(true)
                        .build();
        // The preview combines the custom bitmap with baseUrl and maskUrl at the same square size;
        // it may be null if rendering fails.
        final Bitmap previewBitmap = DragLayout.getPreviewBitmap(previewBitmapConfig);

        return previewBitmap;
    }

    /**
     * 添加马赛克图像.
     *
     * @param srcBitmap 原始图像
     * @param rect      应用马赛克矩形区域
     * @param minStep   小方块边长
     * @return 返回原始图像的一个副本加上马赛克效果
     */
    @Nullable
    public static Bitmap makeMosaic(Bitmap srcBitmap, Rect rect, int minStep) {
        // Throws instead of returning null for a null, recycled or zero-size bitmap, so callers
        // must check first or catch.
        if (srcBitmap == null || srcBitmap.getWidth() == 0 || srcBitmap.getHeight() == 0 || srcBitmap.isRecycled()) {
            throw new RuntimeException("bad bitmap to add mosaic");
        }
        // A null rect means the whole bitmap; an empty rect passed by the caller is itself
        // overwritten with the full bounds.
        Rect rc = rect;
        if (null == rect) {
            rc = new Rect();
        }
        int bitmapWidth = srcBitmap.getWidth();
        int bitmapHeight = srcBitmap.getHeight();
        if (rc.isEmpty()) {
            rc.set(0, 0, bitmapWidth, bitmapHeight);
        }
        // 无效处理
        if (minStep < 1) {
            // A block size below 1 returns the source instance itself, not a copy.
            return srcBitmap;
        }
        // 大于最小边时取最小边
        if (minStep > (bitmapHeight > bitmapWidth ? bitmapWidth : bitmapHeight)) {
            // A block larger than the shorter edge is reduced to that edge.
            minStep = (bitmapHeight > bitmapWidth ? bitmapWidth : bitmapHeight);
        }
        int iRectWidth = rc.width();
        int iRectHeight = rc.height();
        //取出原图像的颜色数据
        int arrayRgb[] = new int[bitmapWidth * bitmapHeight];
        // All pixels are copied into a row-major array; the source bitmap is never modified.
        srcBitmap.getPixels(arrayRgb, 0, bitmapWidth, 0, 0, bitmapWidth, bitmapHeight);
        // Blocks tile the rect from its top-left corner, and the partial last row and column are
        // rounded up. A 10×10 rect with step 4 gives 3×3 blocks.
        float maxLength = minStep;
        //计算多少行图形
        int iRowNumber = (int) Math.ceil(iRectHeight / maxLength);
        //计算多少列图形
        int iColumnNumber = (int) Math.ceil(iRectWidth / maxLength);
        // The +1 turns 0-based rect coordinates into the 1-based coordinates dimBlock expects.
        // Blocks are clamped only to the bitmap edge, so edge blocks may spill past the rect.
        for (int i = 0; i < iRowNumber; i++) {
            for (int k = 0; k < iColumnNumber; k++) {
                //按ROI分块进行模糊效果的加工.
                //计算并模糊一块小图
                dimBlock(arrayRgb,
                        rc.left + k * minStep + 1,
                        rc.top + i * minStep + 1,
                        minStep,
                        bitmapWidth,
                        bitmapHeight);
            }
        }
        // Always a new ARGB_8888 bitmap built from the modified pixel array.
        return Bitmap.createBitmap(arrayRgb, bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
    }

    /**
     * Strictly wider counts as horizontal; square and unknown sizes count as vertical.
     */
    public static boolean placeHorizontally(float width, float height) {
        return width > height;
    }

    public static boolean placeHorizontally(String imagePath) {
        // Compares the EXIF-corrected ratio against 1; a failed ratio lookup (0) counts as
        // vertical.
        return placeHorizontally(getAspectRatioConsideredExif(imagePath), 1);
    }

    /**
     * 保存图片到sd卡
     *
     * @param bitmap         待保存图片
     * @param imagePath      保存路径
     * @param compressFormat 压缩格式
     * @param quality        压缩质量
     * @return 是否保存成功
     */
    public static boolean saveBitmapToSdCard(Bitmap bitmap, String imagePath, Bitmap.CompressFormat compressFormat, int quality) {
        // Writes the bitmap to imagePath, creating the file if needed. It reports false on low
        // space, file errors or a failed compress.
        long t1 = System.currentTimeMillis();
        //判断sd卡大小
        final long sdCardAvailableKBytes = SDCardUtil.readSDCardAvailableKB();
        if (DEBUG) {
            TraceLog.d("SDCardUtil", "SD卡剩余空间:" + sdCardAvailableKBytes + "KB, scan duration=" + (System.currentTimeMillis() - t1) + "ms");
        }

        // < 1M
        if (sdCardAvailableKBytes < 1024L) {
            //提示空间不足
            CustomToast.getInstance().show(R.string.meiyin_sd_space_insufficient);
        } else {
            // Proceeds only with at least 1024 KB free. Below that, a low-space toast is shown and
            // the method returns false without touching the file.
            File file = new File(imagePath);
            boolean flag = false;
            try {
                // An existing file is overwritten in place; a creation failure is reported and
                // gives false.
                if (file.exists() || file.createNewFile()) {
                    flag = true;
                }

            } catch (IOException e) {
                //文件不存在，由于无法创建导致失败
                Logger.reportException(e);

                return false;
            }

            // The parent folder must already exist for file creation to work; saveImage creates it
            // first.
            if (flag) {
                FileOutputStream stream;
                try {
                    stream = new FileOutputStream(file);
                } catch (FileNotFoundException e) {
                    //文件不存在，由于创建后依旧没有生成导致失败
                    Logger.reportException(e);

                    return false;
                }

                boolean result = false;
                try {
                    // compress returns false if the encoder fails, so the result reflects encoding
                    // as well as writing.
                    result = bitmap.compress(compressFormat, quality, stream);
                    stream.flush();
                    stream.close();

                } catch (IOException e) {
                    result = false;
                    Logger.reportException(e);
                    try {
                        stream.close();
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }

                // An IOException during flush or close gives false, even if compress had already
                // succeeded.
                return result;
            }
        }
        return false;
    }

    /**
     * 保存图片到sd卡
     *
     * @param bmp
     * @param imagePath
     * @return
     */
    public static boolean saveImage(Bitmap bmp, String imagePath, boolean jpg) {
        // Defaults to maximum quality; for PNG the quality value is ignored.
        return saveImage(bmp, imagePath, jpg, 100);
    }

    /**
     * jpg selects JPEG, otherwise PNG, which keeps alpha; quality applies only to JPEG.
     */
    public static boolean saveImage(Bitmap bmp, String imagePath, boolean jpg, int quality) {
        boolean success;
        // A null or recycled bitmap fails before any file or folder is touched.
        if (bmp == null || bmp.isRecycled()) {
            if (DEBUG) {
                TraceLog.e("BitmapUtil:save", "bmp == null || bmp.isRecycled()");
            }
            success = false;
        } else {
            //文件夹不存在,创建源图片文件夹
            final File dirFile = new File(imagePath).getParentFile();
            // Creating the parent folders here lets saveBitmapToSdCard assume they exist.
            if (!dirFile.exists()) {
                dirFile.mkdirs();
            }

            // The space check and toast happen inside saveBitmapToSdCard, so this call can show
            // UI.
            success = saveBitmapToSdCard(bmp, imagePath, jpg ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, quality);
        }
        return success;
    }

    /**
     * canSave writes a PNG to the public download folder and announces it to the user and the
     * media scanner. Otherwise the PNG goes to the share cache silently. Returns the path or null.
     */
    public static String saveSnapShot(Context context, Bitmap resultBitmap, boolean canSave) {
        // Millisecond timestamps keep snapshot names distinct between calls.
        String bitmapPath = canSave ? SDCardUtil.IMAGE_DOWNLOAD_PATH + "mtdz_snapshot_" + System.currentTimeMillis() + ".png" :
                SDCardUtil.CACHE_PATH_SHARE + "snapshot_" + System.currentTimeMillis() + ".png";
        boolean result = BitmapUtil.saveImage(resultBitmap, bitmapPath, false);
        if (result) {//保存snapshot图
            if (canSave) {
                CustomToast.getInstance().show(R.string.meiyin_image_set_save_success);
                // The media scanner broadcast makes the saved image visible to gallery apps.
                context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(bitmapPath))));
            }
            return bitmapPath;
        } else {
            if (canSave) {
                CustomToast.getInstance().show(R.string.meiyin_image_set_save_fail);
            }
        }
        return null;
    }

    /**
     * 获取 View 的截图
     *
     * @param imageView
     * @param maxOutLength 输出图片的最大边长
     * @return
     */
    @Nullable
    public static Bitmap screenShot(View imageView, int maxOutLength) {
        // Captures the view's drawing cache, scales it to fit within maxOutLength×maxOutLength,
        // and returns a bitmap owned by the caller, never the view's cached instance.
        Bitmap bitmap = null;
        try {
            // Get the scaled drawing cache; note that this might be null
            // if the dimension is too big to fit inside a Bitmap.
            imageView.destroyDrawingCache();
            // destroyDrawingCache followed by a rebuild forces a fresh capture instead of a stale
            // cache; caching stays enabled after the call.
            imageView.setDrawingCacheEnabled(true);
            imageView.buildDrawingCache();
            // The view owns and may recycle this bitmap, so each path below returns a copy or a
            // new scaled bitmap.
            bitmap = imageView.getDrawingCache();

            if (bitmap == null) {
                return null;
            }

            // Fit-center scale into a square box. For a 2000×1000 view and maxOutLength 1000,
            // 2000·1000 > 1000·1000, so scale = 0.5 and the output is 1000×500.
            float scale = getFitCenterParams(bitmap.getWidth(), bitmap.getHeight(), maxOutLength, maxOutLength, null);
            // Views already within the box are copied at full size and are never upscaled.
            if (scale >= 1) {
                return bitmap.copy(Bitmap.Config.ARGB_8888, true);
            }

            Bitmap newBitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * scale), (int) (bitmap.getHeight() * scale), true);
            // createScaledBitmap may return the same instance when the size is unchanged, so it is
            // copied to keep the view's cache separate.
            if (newBitmap == bitmap) {
                newBitmap = newBitmap.copy(Bitmap.Config.ARGB_8888, true);
            }
            bitmap = newBitmap;
        } catch (IllegalStateException e) {
            e.printStackTrace();
            return null;
        }

        return bitmap;
    }

    /**
     * 缩小图片
     *
     * @param result    原图Bitmap对象
     * @param maxWidth  最大宽度
     * @param maxHeight 最大高度
     * @return 压缩后的Bitmap对象
     */
    @Nullable
    public static Bitmap shrinkBitmapIfNeeded(Bitmap result, int maxWidth, int maxHeight) {
        // Returns the same instance when no shrink is needed and a new scaled bitmap otherwise;
        // null stays null.
        if (result == null) {
            return null;
        }

        int srcWidth = result.getWidth();
        int srcHeight = result.getHeight();
        float ratio;
        // The limiting axis comes from cross-multiplied aspects. For 3000×2000 within 1000×1000,
        // 3000·1000 > 2000·1000, so ratio = 1/3 and the output is 1000×666.
        if (srcWidth * maxHeight > srcHeight * maxWidth) {
            ratio = maxWidth * 1f / srcWidth;
        } else {
            ratio = maxHeight * 1f / srcHeight;
        }

        // Ratios of 1 or more are skipped, so the bitmap is never enlarged.
        if (ratio < 1) {
            result = Bitmap.createScaledBitmap(result, (int) (srcWidth * ratio), (int) (srcHeight * ratio), true);
            if (DEBUG) {
                TraceLog.d(TAG + ":art", "compressed");
            }
        }
        // The original bitmap is not recycled here; when a scaled copy is made, the caller still
        // owns both.
        return result;
    }
}
