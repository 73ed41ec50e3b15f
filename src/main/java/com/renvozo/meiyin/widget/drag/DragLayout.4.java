package com.renvozo.meiyin.widget.drag;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewCompat;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.a.a.c_2;
import com.a.a.h.g;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.meiyin.MeiYin;
import com.renvozo.meiyin.R;
import com.renvozo.meiyin.util.BitmapUtil;
import com.renvozo.meiyin.util.TraceLog;
import com.renvozo.meiyin.widget.drag.config.PreviewBitmapConfig;
import java.util.List;
import java.util.concurrent.ExecutionException;

public class DragLayout extends FrameLayout implements ScaleGestureDetector.OnScaleGestureListener {
    /**
     * 是否打印调试Log
     */
    private static final boolean DEG;
    private static final int BOTTOM_MIN_MARGIN;
    private static final int RIGHT_MIN_MARGIN;
    /**
     * 编辑文案时的默认对齐方式
     */
    public static final Layout.Alignment DEFAULT_TEXT_ALIGNMENT;
    /**
     * 素材分类
     */
    public enum Category {Sticker, Photo, Template, Text, Style, Combination_Sticker, Combination_Template}

    private static final int BITMAP_PAINT_FLAGS;

    /**
     * 上次模板显示区域坐标
     */
    private int[] mLastTemplateShowAreaCoordinate;

    private MaskParams mMaskParams;

    /**
     * 可定制区域的位置与尺寸
     */
    private int mCustomizableLeft;
    private int mCustomizableTop;
    private int mCustomizableWidth;
    private int mCustomizableHeight;

    private ImageView mTemplate;

    private ImageView mPhoto;

    private ImageView mMaskBg;

    private ImageView mBackground;

    private View mFocusOutline;

    private ImageView mCancelBtn;

    private ImageView mDragBtn;

    private ImageView mEditBtn;

    private List<View> mDragViews;

    private int mStickerPosition;

    /**
     * 用于记录锁定在哪一个组合上
     */
    private volatile int mCurrentCombinationId;

    /**
     * Returns the angle of the vector (x, y) in radians within (-π, π], as atan2 would. For
     * example, (-1, 1) gives atan(-1) = -π/4, which moves to 3π/4; (-1, -1) gives π/4, which moves
     * to -3π/4. (0, 0) falls into the x == 0 branch and returns -π/2.
     */
    private static double getRadian(double x, double y) {
        if (x == 0) {
            if (y > 0.0) {
                return Math.PI / 2.0;
            } else {
                return -Math.PI / 2.0;
            }
        }
        if (y == 0) {
            if (x > 0) {
                return 0.0;
            } else {
                return Math.PI;
            }
        }
        double tan = Math.atan(1.0 * y / x);
        // atan only covers (-π/2, π/2), so any result for negative x is moved by π into the left
        // half-plane.
        if (tan < 0.) {
            if (x < 0) {
                tan += Math.PI;
            }
        } else {
            if (x < 0) {
                tan -= Math.PI;
            }
        }
        return tan;
    }

    /**
     * 获取文字排版 StaticLayout
     */
    private static StaticLayout getStaticLayout(TextView mTemplate, int lineWidth) {
        // Line spacing multiplier and font padding are read from the view only on API 16 and
        // later. Earlier versions use 1 and false, and extra spacing is always 0.
        return new StaticLayout(mTemplate.getText(), mTemplate.getPaint(), lineWidth,
                convertGravityToAlignment(mTemplate.getGravity()),
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ? mTemplate
                        .getLineSpacingMultiplier() : 1, 0,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ? mTemplate
                        .getIncludeFontPadding() : false);
    }

    @Nullable
    private static Bitmap getPhotoBitmap(String uri, boolean autoCenterCrop, int reqWidth, int reqHeight) {
        int[] bitmapSize = BitmapUtil.getBitmapWidthAndHeightByUri(uri);
        final int srcWidth = bitmapSize[0];
        final int srcHeight = bitmapSize[1];
        // A size of -1 marks an image whose dimensions could not be read.
        if (srcWidth == -1) {
            return null;
        }
        if (srcHeight == -1) {
            return null;
        }
        int[] bitmapSizeTemp = new int[2];
        int[] initSize = getPhotoInitSize(srcWidth, srcHeight, reqWidth, reqHeight, bitmapSizeTemp, autoCenterCrop);
        reqWidth = initSize[0];
        reqHeight = initSize[1];
        /* 保证清晰度，取3倍尺寸 */
        reqWidth *= 3;
        reqHeight *= 3;
        try {
            return BitmapUtil.loadBitmap(uri, reqWidth, reqHeight);
        } catch (OutOfMemoryError e) {
            try {
                return BitmapUtil.loadBitmap(uri, 1500, 1500);
            } catch (OutOfMemoryError error) {
                return null;
            }
        }
    }

    public static int[] getStickerInitSize(int width, int height, int reqWidth, int reqHeight) {
        float scale = BitmapUtil.getFitCenterParams(width, height, reqWidth, reqHeight, null);
        // Compound assignment truncates the float product back to int. With scale 0.5, 300 becomes
        // 150, and the default sticker is then 2/3 of that, which is 100.
        width *= scale;
        height *= scale;
        /* 默认贴纸大小 */
        int[] size = new int[2];
        size[0] = (int) (width * 2F / 3F);
        size[1] = (int) (height * 2F / 3F);
        return size;
    }

    public static int[] getPhotoInitSize(int width, int height, int reqWidth, int reqHeight, int[] bitmapSizeTemp, boolean autoCenterCrop) {
        float scale;
        if (autoCenterCrop) {
            scale = BitmapUtil.getCenterCropParams(width, height, reqWidth, reqHeight, bitmapSizeTemp);
        } else {
            scale = BitmapUtil.getFitCenterParams(width, height, reqWidth, reqHeight, bitmapSizeTemp);
        }
        // Truncated to int as well, so 333 * 0.5 gives 166.
        width *= scale;
        height *= scale;

        int[] size = new int[2];
        size[0] = width;
        size[1] = height;
        return size;
    }

    public static MaskParams getMaskParams(int[] bitmapSize, int[] drawBitmapSize, float scale, double percentDx, double percentDy, boolean drawFromTopLeft, int dragLayoutWidth, int dragLayoutHeight, int[] bitmapSizeTemp) {
        // getBackgroundBitmapPosition writes into this array, so a null argument is replaced by a
        // fresh array of four ints.
        if (bitmapSizeTemp == null) {
            bitmapSizeTemp = new int[4];
        }
        float backgroundBitmapScale = getBackgroundBitmapPosition(bitmapSize, dragLayoutWidth, dragLayoutHeight, bitmapSizeTemp, drawFromTopLeft);
        // The offsets are percentages of the source bitmap size in source pixels. For example, 25%
        // of 800 is 200.
        int maskDx = (int) (percentDx * bitmapSize[0] / 100);
        int maskDy = (int) (percentDy * bitmapSize[1] / 100);
        return getMaskParams(drawBitmapSize, backgroundBitmapScale, scale, maskDx, maskDy, bitmapSizeTemp);
    }

    private long getMaterialId(ImageView image) {
        Object materialId = image.getTag(R.id.meiyin_custom_widget_material_id);
        if (materialId != null) {
            // The tag must be a Long. Any other boxed type fails the cast.
            return (Long) materialId;
        }
        return 0L;
    }

    private int[] getTemplateMaskShowAreaInfo(ImageView template) {
        return (int[]) template.getTag(R.id.meiyin_custom_widget_template_show_area_info);
    }

    private Layout.Alignment getTextAlignment(TextView text) {
        Object alignment = text.getTag(R.id.meiyin_custom_widget_text_alignment);
        if (alignment != null) {
            return (Layout.Alignment) alignment;
        }
        return DEFAULT_TEXT_ALIGNMENT;
    }

    private boolean getTextBold(TextView text) {
        Object bold = text.getTag(R.id.meiyin_custom_widget_text_bold);
        return bold != null && (Boolean) bold;
    }

    private boolean getTextBoldEnable(TextView text) {
        // Expects the tag to be set as a Boolean, because the cast unboxes it directly.
        return (Boolean) text.getTag(R.id.meiyin_custom_widget_text_bold_enable);
    }

    private String getTextBoldName(TextView text) {
        return (String) text.getTag(R.id.meiyin_custom_widget_text_bold_name);
    }

    private String getTextBoldUrl(TextView text) {
        return (String) text.getTag(R.id.meiyin_custom_widget_text_font_url);
    }

    private String getTextFontName(TextView text) {
        return (String) text.getTag(R.id.meiyin_custom_widget_text_font_name);
    }

    private String getTextFontPath(TextView text) {
        return (String) text.getTag(R.id.meiyin_custom_widget_text_font);
    }

    /**
     * 模板显示区域变化时，把元素从原区域转换到新区域
     */
    private void handleTemplateShowAreaChange(TemplateInfo info) {
        RectF srcMask;
        // The previous area is used only when it is stored as four ints {left, top, width,
        // height}. Otherwise the customizable mask area is the source.
        if (mLastTemplateShowAreaCoordinate != null && mLastTemplateShowAreaCoordinate.length == 4) {
            srcMask = new RectF(mLastTemplateShowAreaCoordinate[0], mLastTemplateShowAreaCoordinate[1],
                    mLastTemplateShowAreaCoordinate[0] + mLastTemplateShowAreaCoordinate[2],
                    mLastTemplateShowAreaCoordinate[1] + mLastTemplateShowAreaCoordinate[3]);
            if (DEG) {
                TraceLog.d("DragLayout:template:rect", "\u8d77\u59cb\uff1a\u6a21\u677f\u663e\u793a\u533a\u57df srcMask=" + srcMask);
            }
        } else {
            srcMask = new RectF(mMaskParams.left, mMaskParams.top, mMaskParams.left + mMaskParams.width,
                    mMaskParams.top + mMaskParams.height);
            if (DEG) {
                TraceLog.d("DragLayout:template:rect", "\u8d77\u59cb\uff1a\u5546\u54c1\u5b9a\u5236\u533a\u57df srcMask=" + srcMask);
            }
        }
        RectF desMask;
        if (info != null && info.maskShowAreaOffset != null && info.maskShowAreaOffset.length == 2
                && info.maskShowAreaSize != null && info.maskShowAreaSize.length == 2) {
            int[] templateSize = BitmapUtil.getBitmapWidthAndHeightByUri(info.maskUri);
            int[] coordinate = getTemplateShowAreaAbsoluteCoordinate(info, templateSize[0], templateSize[1]);
            desMask = new RectF(coordinate[0], coordinate[1],
                    coordinate[0] + coordinate[2], coordinate[1] + coordinate[3]);
            if (DEG) {
                TraceLog.d("DragLayout:template:rect", "\u76ee\u6807\uff1a\u6a21\u677f\u663e\u793a\u533a\u57df desMask=" + desMask);
            }
        } else {
            desMask = new RectF(mMaskParams.left, mMaskParams.top, mMaskParams.left + mMaskParams.width,
                    mMaskParams.top + mMaskParams.height);
            if (DEG) {
                TraceLog.d("DragLayout:template:rect", "\u76ee\u6807\uff1a\u5546\u54c1\u5b9a\u5236\u533a\u57df desMask=" + desMask);
            }
        }
        // Identical areas need no conversion. The delayed retry's result is ignored, so a second
        // failure leaves elements where they are.
        if (!srcMask.equals(desMask) && !convertPositionForTemplate(srcMask, desMask)) {
            /* 转换失败时延后重试 */
            post(() -> convertPositionForTemplate(srcMask, desMask));
        }
    }

    public static boolean isInBound(View view, double x, double y) {
        // Right and bottom edges are exclusive. A hidden or null view never contains the point.
        return view != null && view.getVisibility() == View.VISIBLE && x >= view.getLeft() && x < view.getRight()
                && y >= view.getTop() && y < view.getBottom();
    }

    private boolean isTemplateAsPattern() {
        // With no photo view, the template itself acts as the pattern.
        return mPhoto == null;
    }

    private void onDraggingViewOffset(int dx, int dy) {
        ViewCompat.offsetLeftAndRight(mFocusOutline, dx);
        ViewCompat.offsetTopAndBottom(mFocusOutline, dy);
    }

    private void postFocusView(View view, final DragViewState state, boolean checkFocus) {
        postFocusView(view, state, checkFocus, false);
    }

    private boolean isStateView(final View widget) {
        return (widget instanceof ImageView || widget instanceof TextView) && widget != mCancelBtn && widget != mDragBtn &&
                widget != mEditBtn && widget != mFocusOutline && widget != mBackground && widget != mMaskBg
                && getItemCategory(widget) != null;
    }

    private void postAddStickerImpl(Bitmap cachedBitmap, String realPath, long materialId,
                                    String content, String stickerUrl,
                                    int width, int height, DragViewState state,
                                    float scale, boolean randomPosition, boolean isDownloadElement, boolean forceAddToLayout) {
        boolean isCombinationSticker = state != null && state.category == Category.Combination_Sticker;
        // While a combination is locked (id != 0), combination stickers with another material id
        // are dropped unless forceAddToLayout is set.
        if (!forceAddToLayout && isCombinationSticker && mCurrentCombinationId != 0) {
            if (mCurrentCombinationId != materialId) {
                return;
            }
        }
        ImageView sticker = getImageView(cachedBitmap);
        setItemCategory(sticker, isCombinationSticker ? Category.Combination_Sticker : Category.Sticker);
        setCustomElementData(sticker, content);
        setImagePath(sticker, realPath);
        setMaterialId(sticker, materialId);
        setElementIsFromDownload(sticker, isDownloadElement);
        setImageUrl(sticker, stickerUrl);
        sticker.setVisibility(View.INVISIBLE);

        LayoutParams layoutParams;
        layoutParams = new LayoutParams(width, height);
        if (state != null) {
            layoutParams.leftMargin = state.left;
            layoutParams.topMargin = state.top;
            layoutParams.rightMargin = RIGHT_MIN_MARGIN;
            layoutParams.bottomMargin = BOTTOM_MIN_MARGIN;
            state.viewId = sticker.getId();
        } else if (randomPosition) {
            // Centering still advances the counter, so later non-random additions continue the
            // cycle.
            mStickerPosition++;
            layoutParams.leftMargin = mCustomizableLeft + (mCustomizableWidth - width) / 2;
            layoutParams.topMargin = mCustomizableTop + (mCustomizableHeight - height) / 2;
            if (scale > 0) {
                sticker.setScaleX(scale);
                sticker.setScaleY(scale);
            }
        } else {
            // Successive additions cycle through center, top-left, top-right, bottom-left and
            // bottom-right of the customizable area. A sticker larger than the area gets negative
            // offsets.
            switch (mStickerPosition++ % 5) {
                case 0:
                    layoutParams.leftMargin = mCustomizableLeft + (mCustomizableWidth - width) / 2;
                    layoutParams.topMargin = mCustomizableTop + (mCustomizableHeight - height) / 2;
                    break;
                case 1:
                    layoutParams.leftMargin = mCustomizableLeft;
                    layoutParams.topMargin = mCustomizableTop;
                    break;
                case 2:
                    layoutParams.leftMargin = mCustomizableLeft + mCustomizableWidth - width;
                    layoutParams.topMargin = mCustomizableTop;
                    break;
                case 3:
                    layoutParams.leftMargin = mCustomizableLeft;
                    layoutParams.topMargin = mCustomizableTop + mCustomizableHeight - height;
                    break;
                case 4:
                    layoutParams.leftMargin = mCustomizableLeft + mCustomizableWidth - width;
                    layoutParams.topMargin = mCustomizableTop + mCustomizableHeight - height;
                    break;
            }
        }

        mDragViews.add(sticker);
        int bgIndex = indexOfChild(mBackground);
        // By default the sticker is inserted at the background's index, which places it beneath
        // the background in drawing order.
        int index = bgIndex;
        if (state != null) {
            index = getAddIndex(bgIndex, state.index);
        }
        if (state != null) {
            // A restored item never goes above its saved index. It also steps back one place when
            // the child just below has a larger saved index, so restored items keep their saved
            // order.
            if (state.index < index) {
                index = state.index;
            }
            int stateIndex = getItemStateIndex(getChildAt(index - 1));
            if (stateIndex >= 0) {
                if (state.index < stateIndex) {
                    index--;
                }
            }
            setItemStateIndex(sticker, state.index);
        }
        if (DEG) {
            if (state != null) {
                TraceLog.d("DragLayout:restore:async", "index = " + index + " , bgIndex = " + bgIndex + " , stateIndex = " + state.index);
            }
        }
        addView(sticker, index, layoutParams);
        postFocusView(sticker, state, true);
        // Adding any non-combination sticker releases the combination lock.
        if (!isCombinationSticker) {
            clearCombinationState();
        }
    }

    private String getTemplateMaskPath(ImageView template) {
        return (String) template.getTag(R.id.meiyin_custom_widget_template_mask_path);
    }

    private static boolean isCompleteNothing(Bitmap bitmap) {
        // Downscales to 80x80 without filtering and compares with a freshly created ARGB_8888
        // bitmap, which is fully transparent. Details thinner than the sampling step can be lost.
        int size = 80;
        final Bitmap nothingBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        final Bitmap bitmap2 = Bitmap.createScaledBitmap(bitmap, size, size, false);
        final boolean completelyNothing = bitmap2.sameAs(nothingBitmap);
        Log.d("DragLayout", "completelyNothing = " + completelyNothing);
        return completelyNothing;
    }

    @Nullable
    public static Bitmap getPreviewBitmap(PreviewBitmapConfig previewBitmapConfig) {
        String skuUri = previewBitmapConfig.skuUri;
        String skuMaskUri = previewBitmapConfig.skuMaskUri;

        int[] skuBitmapSize = BitmapUtil.getBitmapWidthAndHeightByUri(skuUri);
        int skuBitmapWidth = skuBitmapSize[0];
        int skuBitmapHeight = skuBitmapSize[1];
        int[] skuMaskBitmapSize = BitmapUtil.getBitmapWidthAndHeightByUri(skuMaskUri);
        int skuMaskBitmapWidth = skuMaskBitmapSize[0];
        int skuMaskBitmapHeight = skuMaskBitmapSize[1];
        // Any non-positive size, including the -1 of an unreadable image, aborts the preview.
        if (skuBitmapWidth <= 0 || skuBitmapHeight <= 0 || skuMaskBitmapWidth <= 0 || skuMaskBitmapHeight <= 0) {
            return null;
        }

        int dragLayoutWidth = previewBitmapConfig.dragLayoutWidth;
        int dragLayoutHeight = previewBitmapConfig.dragLayoutHeight;
        // Only the width is checked. A zero width makes the layout size equal the product image
        // size.
        if (dragLayoutWidth == 0) {
            // 没自定义尺寸时图片原大小
            dragLayoutWidth = skuBitmapWidth;
            dragLayoutHeight = skuBitmapHeight;
        }
        int[] bitmapSizeTemp = new int[4];

        float backgroundBitmapScale = getBackgroundBitmapPosition(
                skuBitmapSize, dragLayoutWidth, dragLayoutHeight,
                bitmapSizeTemp, true);
        int bitmapWidth = skuBitmapSize[0];
        int bitmapHeight = skuBitmapSize[1];
        float bitmapPreScale = 1;
        // Caps the longer edge at maxSize and keeps the aspect ratio. For example, 4000x3000 with
        // maxSize 2000 gives scale 0.5 and a size of 2000x1500.
        if (bitmapWidth > previewBitmapConfig.maxSize || bitmapHeight > previewBitmapConfig.maxSize) {
            if (bitmapWidth > bitmapHeight) {
                bitmapPreScale = 1F * previewBitmapConfig.maxSize / bitmapWidth;
                bitmapWidth = previewBitmapConfig.maxSize;
                bitmapHeight *= bitmapPreScale;
            } else {
                bitmapPreScale = 1F * previewBitmapConfig.maxSize / bitmapHeight;
                bitmapWidth *= bitmapPreScale;
                bitmapHeight = previewBitmapConfig.maxSize;
            }
        }
        // Offsets are in product-image pixels and are multiplied by backgroundBitmapScale before
        // drawing.
        int maskDx = (int) (previewBitmapConfig.percentDx * skuBitmapSize[0] / 100.0);
        int maskDy = (int) (previewBitmapConfig.percentDy * skuBitmapSize[1] / 100.0);
        int maskBitmapWidth = (int) (skuMaskBitmapSize[0] * previewBitmapConfig.maskScale * bitmapPreScale);
        int maskBitmapHeight = (int) (skuMaskBitmapSize[1] * previewBitmapConfig.maskScale * bitmapPreScale);
        // In this mode, sizes come from the layout fit, and a mask larger than the layout yields
        // null. Otherwise the pre-scale becomes the drawing scale, so that offsets match the
        // downsized bitmap.
        if (previewBitmapConfig.forceUseCustomizableWh) {
            MaskParams maskParams = getMaskParams(skuMaskBitmapSize, backgroundBitmapScale, previewBitmapConfig.maskScale, maskDx, maskDy, bitmapSizeTemp);
            if (maskParams.width > dragLayoutWidth || maskParams.height > dragLayoutHeight) {
                return null;
            }
            bitmapWidth = (int) (skuBitmapSize[0] * backgroundBitmapScale);
            bitmapHeight = (int) (skuBitmapSize[1] * backgroundBitmapScale);
            maskBitmapWidth = maskParams.width;
            maskBitmapHeight = maskParams.height;
        } else {
            backgroundBitmapScale = bitmapPreScale;
        }

        Bitmap originBitmap = null;
        try {
            originBitmap = (Bitmap) c_2.b(MeiYin.getApplication())
                    .d()
                    .a(skuUri)
                    .a(bitmapWidth, bitmapHeight)
                    .get();
        } catch (InterruptedException e) {
            com.google.a.a.a.a.a.a_2.a(e);
        } catch (ExecutionException e) {
            com.google.a.a.a.a.a.a_2.a(e);
        }
        if (originBitmap == null) {
            return null;
        }
        // Canvas needs a mutable bitmap, so the decoded image is copied as mutable ARGB_8888.
        final Bitmap previewBitmap = originBitmap.copy(Bitmap.Config.ARGB_8888, true);
        if (previewBitmap == null) {
            return null;
        }
        final Canvas canvas = new Canvas(previewBitmap);
        Paint paint = new Paint(BITMAP_PAINT_FLAGS);

        Bitmap customBitmap = previewBitmapConfig.customBitmap;
        if (customBitmap == null && !TextUtils.isEmpty(previewBitmapConfig.customBitmapPath)) {
            try {
                customBitmap = (Bitmap) c_2.b(BaseApplication.getInstance())
                        .d()
                        .a(previewBitmapConfig.customBitmapPath)
                        .a(g.b())
                        .a(maskBitmapWidth, maskBitmapHeight)
                        .get();
            } catch (Exception e) {
                com.google.a.a.a.a.a.a_2.a(e);
            }
        }
        if (customBitmap != null) {
            // Stretched to the mask size without keeping the aspect ratio.
            Bitmap cropBitmap = Bitmap.createScaledBitmap(customBitmap, maskBitmapWidth, maskBitmapHeight, false);
            if (cropBitmap == null) {
                return null;
            }
            if (!previewBitmapConfig.customCroppedWithMask) {
                Canvas cropCanvas = new Canvas(cropBitmap);
                Rect maskRect = new Rect(0, 0, maskBitmapWidth, maskBitmapHeight);
                final int longEdge = Math.max(maskRect.width(), maskRect.height());
                // The mask is decoded as alpha only, bounded by twice the long edge. DST_IN then
                // keeps custom pixels only where the mask has alpha.
                final Bitmap maskBitmap2 = BitmapUtil.loadFileBitmap(MeiYin.getApplication(), skuMaskUri, null, Bitmap.Config.ALPHA_8, 2 * longEdge);
                if (maskBitmap2 == null) {
                    return null;
                }
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
                cropCanvas.drawBitmap(maskBitmap2, null, maskRect, paint);
                // Resets the paint so the clipping mode does not carry over to the next draw.
                paint.setXfermode(null);
            }

            int maskBitmapLeft = (int) (maskDx * backgroundBitmapScale);
            int maskBitmapTop = (int) (maskDy * backgroundBitmapScale);
            // SRC_ATOP draws the custom image only where the product image is already opaque, so
            // its transparent parts stay transparent.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
            canvas.drawBitmap(cropBitmap, maskBitmapLeft, maskBitmapTop, paint);
        }

        return previewBitmap;
    }

    /**
     * 得到旋转需要修正的角度
     */
    private float getRotationOffset(int[] bitmapSize, float rotation, double radian) {
        // Converts to degrees, so a radian of π/6 gives 30.
        double deg = 180.0 * radian / Math.PI;
        float absRotation = Math.abs(rotation);
        // When the rotation modulo 180 lies strictly between deg and 180 - deg, width and height
        // trade places. The caller's array is changed in place.
        if (absRotation % 180 > deg && absRotation % 180 < 180 - deg) {
            // XOR swap of the two slots with no temporary. It works because index 0 and index 1
            // are distinct elements.
            bitmapSize[0] ^= bitmapSize[1];
            bitmapSize[1] ^= bitmapSize[0];
            bitmapSize[0] ^= bitmapSize[1];
        }
        boolean converse = absRotation < 180 - Math.min(deg, 90 - deg)
                && absRotation > 180 - Math.max(deg, 90 - deg);
        // The offset within the current quarter turn. For example, a rotation of 100 gives 10, and
        // -250 gives 70 because the absolute value is used.
        float floatOffset = absRotation % 90;
        boolean convertTriangle = floatOffset > deg;
        if (convertTriangle) {
            return converse ? floatOffset : 90 - floatOffset;
        }
        return converse ? 90 - floatOffset : floatOffset;
    }

    private int[] getTemplateShowAreaAbsoluteCoordinate(TemplateInfo info, int templateWidth, int templateHeight) {
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) mTemplate.getLayoutParams();

        int left = info.maskShowAreaOffset[0];
        int top = info.maskShowAreaOffset[1];

        int width = info.maskShowAreaSize[0];
        int height = info.maskShowAreaSize[1];

        int scaleWidth;
        int scaleHeight;

        // Show-area values are in template-image pixels and are mapped to view coordinates by the
        // ratio of view size to image size, plus the margins. For example, offset 100 in a
        // 1000-pixel template shown 500 wide with leftMargin 20 gives 20 + 50 = 70.
        scaleWidth = (int) ((layoutParams.leftMargin + 1.0f * left / templateWidth * layoutParams.width));
        scaleHeight = (int) ((layoutParams.topMargin + 1.0f * top / templateHeight * layoutParams.height));

        left = scaleWidth;
        top = scaleHeight;

        width = (int) (1.0f * width / templateWidth * layoutParams.width);
        height = (int) (1.0f * height / templateHeight * layoutParams.height);

        return new int[]{left, top, width, height};
    }

    private boolean isDownloadElement(View view) {
        // Only an int tag equal to 1 marks a downloaded element. An absent tag counts as false.
        return view.getTag(R.id.meiyin_custom_widget_material_is_download) != null && ((int) view.getTag(R.id.meiyin_custom_widget_material_is_download)) == 1;
    }
}
