package com.renvozo.meiyin.widget.drag;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.support.v4.graphics.ColorUtils;
import android.support.v7.graphics.Palette;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.image.loader.ImageRequest;
import com.image.loader.PageItem;
import com.renvozo.meiyin.MeiYin;
import com.renvozo.meiyin.R;
import com.renvozo.meiyin.app.common.listener.SkuImageLoadListener;
import com.renvozo.meiyin.bean.StickerOrTemplateBean;
import com.renvozo.meiyin.util.BitmapUtil;
import com.renvozo.meiyin.util.TraceLog;
import java.util.Arrays;
import java.util.List;

public class DragLayout extends FrameLayout implements ScaleGestureDetector.OnScaleGestureListener {

    private static final boolean DEG;

    public enum Category {
        Sticker,    // 贴纸
        Photo,      // 照片
        Template,   // 模板
        Text,       // 文字
        Style,  
        Combination_Sticker,        // 组合贴纸
        Combination_Template,
    }

    private boolean mAlignLineEnable = true;   // 对齐线开关
    private boolean mCancelBtnEnable = true;   // 删除按钮开关

    private Rect mBgRect;           // 背景在手机屏幕空间的位置
    private ImageView mBackground;  // 背景View
    private ImageView mTemplate;
    private ImageView mPhoto;
    private Rect mMaskRect;         // 蒙版在手机屏幕空间的位置
    private String mBackgroundUrl;
    private String mBackgroundMaskUrl;

    private List<View> mDragViews;
    private View mDrawingCacheViewBg;
    private View mCustomOutline; // 可定制区域的虚线轮廓
    private ImageView mMaskBg;  // 可定制区域的蒙版背景
    private View mFocusOutline; // 选中View的外框
    private ImageView mCancelBtn;   // 删除按钮
    private ImageView mDragBtn;     // 拖动按钮
    private ImageView mEditBtn;     // 文字编辑按钮 只有文字有
    private View mGridLine;         // 可定制区域的网格线
    private View mHorizontalLine;   // 横向的线
    private View mVerticalLine;     // 竖向的线

    /**
     * 设置背景时计算出的蒙版位置和大小
     */
    private MaskParams mMaskParams;
    private int mCustomizableLeft;    // 能定制的范围
    private int mCustomizableTop;
    private int mCustomizableWidth;
    private int mCustomizableHeight;

    private int mStickerPosition;   // index

    private Adapter mOperationAdapter;

    private OperationListener mOperationListener;

    private TemplateInfo mTemplateInfo;

    // 手指按下后选中的View
    private View mDraggingView;

    private static final int BITMAP_PAINT_FLAGS;

    private static final int RIGHT_MIN_MARGIN;
    private static final int BOTTOM_MIN_MARGIN;

    private final int CORNER_MARK_RADIUS;

    private SetBackgroundCallback mBackgroundCallback;

    // 标记是否有有效的组合
    private boolean mHasValidCombination;

    /**
     * 在View布局完成后恢复其缩放旋转状态并决定是否显示角标
     */
    private void postFocusView(View view, DragViewState state, boolean showCornerMark, boolean isInheritItemState) {
        if (DEG) {
            TraceLog.d("DragLayout", "postFocusView() called with: view = [" + view + "], itemState = [" + state + "], showCornerMark = [" + showCornerMark + "], isInheritItemState = [" + isInheritItemState + "]");
        }
        // Runs after the view is posted, so the sizes read below can come from a finished layout.
        Runnable runnable = () -> {
            if (state != null) {
                if (DEG) {
                    TraceLog.d("DragLayout", "postFocusView(): itemState != null");
                }
                view.setScaleX(state.scale);
                view.setScaleY(state.scale);
                view.setRotation(state.rotation);
                setCornerMarkRotation(state.rotation);
            }
            boolean isTextView = view instanceof TextView;
            if (isTextView) {
                if (DEG) {
                    TraceLog.d("DragLayout", "postFocusView(): view instanceof TextView");
                }
                int width = view.getWidth();
                int height = view.getHeight();
                // 还未完成布局时使用布局参数中的大小
                if (width == 0 && view.getLayoutParams() != null) {
                    width = view.getLayoutParams().width;
                    height = view.getLayoutParams().height;
                }
                adjustTextSize((TextView) view, width, height);
            }
            view.setVisibility(VISIBLE);
            // The corner mark shows only when requested, and then only for a fresh view, an
            // inherited state, or the last combination sticker. Every other case clears the
            // selection.
            if (showCornerMark && (state == null || isInheritItemState || state.isLastCombinationSticker)) {
                if (DEG) {
                    TraceLog.d("DragLayout", "postFocusView(): \u663e\u793a\u89d2\u6807");
                }
                setDraggingView(view);
                setCornerMarkVisible(true);
                if (isTextView) {
                    mEditBtn.setVisibility(GONE);
                }
                // The mark is reset to 0 after selection, replacing the state rotation applied
                // above.
                setCornerMarkRotation(0.0F);
            } else {
                setDraggingView(null);
                setCornerMarkVisible(false);
            }
            if (DEG) {
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
                TraceLog.d("DragLayout", "postFocusView(): layoutParams.leftMargin = " + layoutParams.leftMargin + ", layoutParams.topMargin = " + layoutParams.topMargin + ", layoutParams.rightMargin = " + layoutParams.rightMargin + ", layoutParams.bottomMargin = " + layoutParams.bottomMargin);
            }
        };
        if (state != null && state.isLastCombinationSticker) {
            view.postDelayed(runnable, 300L);
            return;
        }
        view.post(runnable);
    }

    private void postSetTemplateImpl(TemplateInfo templateInfo, DragViewState state, boolean isCombination) {
        if (mTemplate != null) {
            // The template copies the mask background's params, so it covers exactly the
            // customizable area.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((ViewGroup.MarginLayoutParams) mMaskBg.getLayoutParams());
            if (DEG) {
                TraceLog.i("DragLayout:template:rect", "\u66f4\u65b0\u6a21\u677f\u4f4d\u7f6e\uff1a[" + params.leftMargin + ", " + params.topMargin + ", " + (params.leftMargin + params.width) + ", " + (params.topMargin + params.height) + "]");
            }
            if (indexOfChild(mTemplate) == -1) {
                if (DEG) {
                    TraceLog.v("DragLayout:template", "setTemplateInternalImpl(): \u6dfb\u52a0\u6a21\u677f");
                }
                // 模板放在照片之上, 没有照片时放在蒙版背景之上
                addView(mTemplate, indexOfChild(indexOfChild(mPhoto) != -1 ? mPhoto : mMaskBg) + 1, params);
            } else {
                if (DEG) {
                    TraceLog.v("DragLayout:template", "setTemplateInternalImpl(): \u66f4\u65b0\u6a21\u677f");
                }
                mTemplate.setLayoutParams(params);
            }
            if (isTemplateAsPattern()) {
                postFocusView(mTemplate, state, true);
            }
            // The state is tied to the template's current id.
            if (state != null) {
                state.viewId = mTemplate.getId();
            }
            setMaterialId(mTemplate, templateInfo.materialId);
            setCustomElementData(mTemplate, templateInfo.customElementData);
            setImageUrl(mTemplate, templateInfo.previewUrl);
            setMaskImageUrl(mTemplate, templateInfo.maskUrl);
            // Combination state is kept when the template is part of a combination.
            if (!isCombination) {
                clearCombinationState();
            }
            setElementIsFromDownload(mTemplate, templateInfo.isFromDownload);
            int[] maskShowAreaInfo = null;
            // Area info is passed only when both offset and size exist, as [offsetX, offsetY,
            // width, height]; otherwise null is set.
            if (templateInfo.maskShowAreaOffset != null && templateInfo.maskShowAreaSize != null) {
                maskShowAreaInfo = new int[]{templateInfo.maskShowAreaOffset[0], templateInfo.maskShowAreaOffset[1],
                        templateInfo.maskShowAreaSize[0], templateInfo.maskShowAreaSize[1]};
            }
            setTemplateMaskShowAreaInfo(mTemplate, maskShowAreaInfo);
        }
        // Show-area handling runs only for a fresh template, one with no restored state, and only
        // when no valid combination exists.
        if (state == null && !mHasValidCombination) {
            handleTemplateShowAreaChange(templateInfo);
        }
    }

    private void removeDragView(View view) {
        mDragViews.remove(view);
        PageItem.with(MeiYin.getApplication()).clear(view);
    }

    private void restoreItemState(DragViewState state) {
        if (DEG) {
            TraceLog.d("DragLayout", "restoreItemState() called with: itemState = [" + state + "]");
        }
        // Style and any other category restore nothing.
        switch (state.category) {
            case Template:
            case Combination_Template:
                setTemplateInternal(new TemplateInfo(state.materialId, 0L, state.imagePath, state.templateMaskUri,
                        state.templateMaskShowAreaOffset, state.templateMaskShowAreaSize, state.customElementData,
                        state.imageUrl, state.maskUrl), state);
                return;
            case Photo:
                addPhotoInternal(state.imagePath, state, true, true);
                return;
            case Sticker:
            case Combination_Sticker:
                addSticker(state.materialId, state.customElementData, state.imagePath, state, state.imageUrl, 1.0F,
                        false, state.isFromDownload, true);
                return;
            case Text:
                addText(null, state);
                return;
            default:
                return;
        }
    }

    private void setAlignLineVisibility(int dx, int dy) {
        // Templates never get align lines, and without a mask background the lines are left as
        // they were.
        if (mAlignLineEnable && getItemCategory(mDraggingView) != Category.Template) {
            if (mMaskBg == null) {
                return;
            }
            Rect bgRect = new Rect();
            int draggingViewCenterX = (mDraggingView.getLeft() + mDraggingView.getRight()) / 2;
            int draggingViewCenterY = (mDraggingView.getTop() + mDraggingView.getBottom()) / 2;
            mMaskBg.getHitRect(bgRect);
            // Lines are computed only while the dragging view's centre lies inside the mask area.
            boolean containsDraggingView = bgRect.contains(draggingViewCenterX, draggingViewCenterY);
            int[] bottomRect = null;
            int[] rightRect = null;
            if (containsDraggingView) {
                // These are the scaled sizes, e.g. width 100 at scale 1.5 gives 150.
                int draggingViewWidth = (int) (mDraggingView.getWidth() * mDraggingView.getScaleX());
                int draggingViewHeight = (int) (mDraggingView.getHeight() * mDraggingView.getScaleY());
                for (View view : mDragViews) {
                    if (view == mDraggingView) {
                        continue;
                    }
                    int proCenterX = (view.getLeft() + view.getRight()) / 2;
                    int proCenterY = (view.getTop() + view.getBottom()) / 2;
                    // The centre is read again after this call, so the equality tests below see
                    // any position change it made to the dragging view.
                    addDraggingViewOffset(dx, dy, proCenterX, proCenterY, draggingViewCenterX, draggingViewCenterY);
                    draggingViewCenterX = (mDraggingView.getLeft() + mDraggingView.getRight()) / 2;
                    draggingViewCenterY = (mDraggingView.getTop() + mDraggingView.getBottom()) / 2;
                    boolean x = proCenterX == draggingViewCenterX;
                    boolean y = proCenterY == draggingViewCenterY;
                    // Another view counts only when its own centre is also inside the mask area.
                    if (bgRect.contains(proCenterX, proCenterY)) {
                        if (x || y) {
                            if (x) {
                                bottomRect = updateLineTopAndBottom(view, bottomRect, draggingViewCenterY, false, proCenterY, draggingViewWidth, draggingViewHeight);
                            }
                            if (y) {
                                rightRect = updateLineLeftAndRight(view, rightRect, draggingViewCenterX, false, proCenterX, draggingViewWidth, draggingViewHeight);
                            }
                        }
                    }
                }

                if (bottomRect != null || rightRect != null) {
                    updateAlignLineSize(rightRect, bottomRect, draggingViewCenterX, draggingViewCenterY);
                }
            }
            // Laying out at zero size hides a line without changing its visibility.
            if (rightRect == null) {
                mHorizontalLine.layout(0, 0, 0, 0);
            }
            if (bottomRect == null) {
                mVerticalLine.layout(0, 0, 0, 0);
            }
        }
    }

    /**
     * 设置背景
     *
     * @param source              背景图片地址
     * @param mask                蒙版图片地址
     * @param backgroundUrl       背景下载地址
     * @param backgroundMaskUrl   蒙版下载地址
     * @param maskScale           蒙版图缩放比例
     * @param sLeft               蒙版在背景中横向偏移的百分比
     * @param sTop                蒙版在背景中纵向偏移的百分比
     * @param isOnSideChange      是否为换面
     * @param setBackgroundInMask 是否在蒙版区域内绘制背景
     */
    private void setBackgroundInternal(String source,
                                       String mask,
                                       String backgroundUrl,
                                       String backgroundMaskUrl,
                                       float maskScale,
                                       double sLeft,
                                       double sTop,
                                       boolean isOnSideChange,
                                       boolean setBackgroundInMask) {
        if (DEG) {
            TraceLog.d("DragLayout", "setBackgroundInternal() called with: source = [" + source + "], mask = [" + mask + "], backgroundUrl = [" + backgroundUrl + "], backgroundMaskUrl = [" + backgroundMaskUrl + "], maskScale = [" + maskScale + "], percentDx = [" + sLeft + "], percentDy = [" + sTop + "], isOnSideChange = [" + isOnSideChange + "], setBackgroundInMask = [" + setBackgroundInMask + "]");
        }
        mBackgroundUrl = backgroundUrl;
        mBackgroundMaskUrl = backgroundMaskUrl;
        /*
        控件大小
         */
        int bgWidth = getWidth();
        int bgHeight = getHeight();
        /*
        获得背景和遮罩图片大小
         */
        int[] downloadBgSize = BitmapUtil.getBitmapWidthAndHeightByUri(source);
        int[] downloadMaskSize = BitmapUtil.getBitmapWidthAndHeightByUri(mask);
        /*
        欲加载的背景的边界
         */
        int[] margin = new int[4];
        /*
        margin中添加背景的位置信息
         */
        float scale = getBackgroundBitmapPosition(downloadBgSize, bgWidth, bgHeight, margin, true);
        /*
        按百分比换算成蒙版在背景图中的偏移
         */
        sLeft = (downloadBgSize[0] * sLeft / 100);
        sTop = (downloadBgSize[1] * sTop / 100);

        mMaskParams = getMaskParams(downloadMaskSize, scale, maskScale, (int) sLeft, (int) sTop, margin);

        mCustomizableLeft = mMaskParams.left;
        mCustomizableTop = mMaskParams.top;
        mCustomizableWidth = mMaskParams.width;
        mCustomizableHeight = mMaskParams.height;
        if (DEG) {
            TraceLog.d("DragLayout", "setBackgroundInternal(): mCustomizableLeft = " + mCustomizableLeft + ", mCustomizableTop = " + mCustomizableTop + ", mCustomizableWidth = " + mCustomizableWidth + ", mCustomizableHeight = " + mCustomizableHeight);
        }

        // A zero-sized area, or one larger than this view, loads nothing. mMaskParams and the
        // customizable fields are still updated.
        if (mCustomizableWidth > bgWidth || mCustomizableHeight > bgHeight || mCustomizableWidth == 0) {
            return;
        }
        if (mCustomizableHeight == 0) {
            return;
        }
        final Rect resultRect;
        if (setBackgroundInMask) {
            int left = (int) sLeft;
            int top = (int) sTop;
            int width = downloadMaskSize[0];
            int height = downloadMaskSize[1];
            // This rect is in source background pixels, not screen pixels. Example: offset (125,
            // 80) with a 400x300 mask and maskScale 0.5 gives (125, 80, 325, 230).
            resultRect = new Rect(left, top, (int) (left + width * maskScale), (int) (top + height * maskScale));
        } else {
            resultRect = null;
        }
        final boolean setBg = setBackgroundInMask;
        // One listener serves both requests, and setBackgroundImpl runs only from
        // onBothImageDownloaded. A failed load leaves the current background unchanged.
        SkuImageLoadListener<Bitmap> listener = new SkuImageLoadListener<>(source, mask, null,
                new SkuImageLoadListener.Callback<Bitmap>() {
                    @Override
                    public void onLoadingFailed() {
                    }

                    @Override
                    public void onBothImageDownloaded(int width, int height, Bitmap bitmap, Bitmap mask, String url, String urlMask, int stickerPosition) {
                        if (resultRect != null) {
                            // The loader may decode the background smaller than its source size,
                            // so the source-pixel rect is scaled to the decoded width. Example:
                            // 1000 wide decoded to 500 gives v = 0.5, and (125, 80, 325, 230)
                            // becomes (63, 40, 163, 115).
                            float v = 1f * bitmap.getWidth() / downloadBgSize[0];
                            // Adding 0.5 before the int cast rounds to nearest for the
                            // non-negative values used here. The rect is changed in place, so it
                            // holds decoded-bitmap pixels from here on.
                            resultRect.set((int) (resultRect.left * v + 0.5f), (int) (resultRect.top * v + 0.5f), (int) (resultRect.right * v + 0.5f), (int) (resultRect.bottom * v + 0.5f));
                        }
                        setBackgroundImpl(bitmap, mask, margin, isOnSideChange, resultRect, setBg);
                    }
                },
                0,
                Bitmap.class);

        ImageRequest<Bitmap> backgroundRequest = PageItem.with(MeiYin.getApplication()).asBitmap()
                .listener(listener)
                .load(source);
        // Only the width is compared. A source narrower than the target box is loaded at full
        // size; otherwise it is decoded at the box size.
        if (downloadBgSize[0] < margin[2] - margin[0]) {
            backgroundRequest.submit();// 加载原图
        } else {
            backgroundRequest.submit(margin[2] - margin[0], margin[3] - margin[1]);// 加载目标尺寸
        }

        ImageRequest<Bitmap> maskRequest = PageItem.with(MeiYin.getApplication()).asBitmap()
                .listener(listener)
                .load(mask);
        // Same rule for the mask against the mask width.
        if (downloadMaskSize[0] < mMaskParams.width) {
            maskRequest.submit();// 加载原图
        } else {
            maskRequest.submit(mMaskParams.width, mMaskParams.height);// 加载目标尺寸
        }
    }

    private void setBackgroundImpl(Bitmap bgBitmap,
                                   Bitmap maskBitmap,
                                   int[] margin,
                                   boolean isOnSideChange,
                                   Rect resultRect,
                                   boolean setBackgroundInMask) {
        if (DEG) {
            TraceLog.d("DragLayout", "setBackgroundImpl() called with: source = [" + bgBitmap + "], mask = [" + maskBitmap + "], backgroundBound = [" + Arrays.toString(margin) + "], isOnSideChange = [" + isOnSideChange + "], fitCenter = [true], maskBgSrcRect = [" + resultRect + "], setBackgroundInMask = [" + setBackgroundInMask + "]");
        }
        if (mMaskParams == null) {
            return;
        }
        // A new background resets the sticker position to 0.
        mStickerPosition = 0;
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(mCustomizableWidth, mCustomizableHeight);
        params.topMargin = mCustomizableTop;
        params.leftMargin = mCustomizableLeft;
        params.rightMargin = RIGHT_MIN_MARGIN;
        params.bottomMargin = BOTTOM_MIN_MARGIN;

        // The grid line and the outline share one params copy, while the mask background gets its
        // own.
        FrameLayout.LayoutParams lp = copyParams(params);
        mGridLine.setLayoutParams(lp);
        mCustomOutline.setLayoutParams(lp);
        if (mBackground != null) {
            mBackground.setImageBitmap(null);
        }
        if (mMaskBg != null) {
            mMaskBg.setImageBitmap(null);
        }
        if (DEG) {
            TraceLog.d("DragLayout", "getWidth()=" + getWidth() + ", getHeight()=" + getHeight() + ", size=" + getWidth() * getHeight() * 8 / 1000 + "KB");
        }
        // The top-left pixel colour fills the view behind. Any non-zero colour is forced fully
        // opaque; only a fully transparent 0 stays transparent.
        int pixel = bgBitmap.getPixel(0, 0);
        if (pixel != 0) {
            pixel = Color.argb(255, Color.red(pixel), Color.green(pixel), Color.blue(pixel));
        }
        mDrawingCacheViewBg.setBackgroundColor(pixel);
        String id = mBackgroundUrl + mBackgroundMaskUrl + mMaskParams;
        Bitmap resultBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(resultBitmap);
        Paint paint = new Paint(BITMAP_PAINT_FLAGS);

        mBgRect = new Rect(margin[0], margin[1], margin[2], margin[3]);

        canvas.drawBitmap(bgBitmap, null, mBgRect, paint);

        // 在背景上挖掉可定制区域
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        canvas.drawBitmap(maskBitmap, null, new Rect(mCustomizableLeft, mCustomizableTop, mCustomizableLeft + mCustomizableWidth, mCustomizableTop + mCustomizableHeight), paint);
        // Reset so any later draw with this paint composites normally.
        paint.setXfermode(null);

        if (mBackground == null) {
            mBackground = getImageView(resultBitmap);
            // Inserting at the grid line's index puts the background just below the grid line.
            addView(mBackground, indexOfChild(mGridLine), new FrameLayout.LayoutParams(getWidth(), getHeight()));
        } else {
            mBackground.setImageBitmap(resultBitmap);
            mBackground.setId(ViewIdGenerator.generateViewId());
        }
        setImagePath(mBackground, id);

        // getWidth() is read again after the asynchronous load. A customizable area that no longer
        // fits skips the mask background, the template refresh and the finish callback.
        if (mCustomizableWidth > getWidth() || mCustomizableHeight > getHeight()) {
            return;
        }
        if (DEG) {
            TraceLog.d("DragLayout", "mCustomizableWidth=" + mCustomizableWidth + ", mCustomizableHeight=" + mCustomizableHeight + ", size=" + mCustomizableWidth * mCustomizableHeight * 8 / 1000 + "KB");
        }

        id = id + "mask_bg";
        resultBitmap = Bitmap.createBitmap(mCustomizableWidth, mCustomizableHeight, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(resultBitmap);
        // Inside the area the mask background is either the matching crop of the background or
        // plain white.
        if (resultRect != null && setBackgroundInMask) {
            canvas.drawBitmap(bgBitmap, resultRect, new Rect(0, 0, mCustomizableWidth, mCustomizableHeight), new Paint(BITMAP_PAINT_FLAGS));
        } else {
            canvas.drawColor(Color.WHITE);
        }

        // 根据蒙版背景的主色选择深色或浅色的虚线轮廓
        try {
            // The dominant colour falls back to white. A light area (luminance above 0.5) gets the
            // dark outline, and any failure only leaves the outline as it was.
            int anInt = Palette.from(resultBitmap).generate().getDominantColor(getResources().getColor(R.color.meiyin_white));
            boolean white = ColorUtils.calculateLuminance(anInt) > 0.5;
            int color = white ? R.drawable.meiyin_custom_widget_dash_dark_outline : R.drawable.meiyin_custom_widget_dash_light_outline;
            mCustomOutline.setBackgroundResource(color);
        } catch (Exception e) {
            if (DEG) {
                ThrowableExtension.printStackTrace(e);
            }
        }

        // A new mask background goes to index 0, below every other child. mMaskRect is created
        // only here, so the set below relies on this branch having run once.
        if (mMaskBg == null) {
            mMaskBg = getImageView(resultBitmap);
            addView(mMaskBg, 0, copyParams(params));
            mMaskRect = new Rect();
        } else {
            mMaskBg.setImageBitmap(resultBitmap);
            mMaskBg.setId(ViewIdGenerator.generateViewId());
            mMaskBg.setLayoutParams(copyParams(params)); // 重新设置layout参数
        }

        setImagePath(mMaskBg, id);
        mMaskRect.set(params.leftMargin, params.topMargin, params.width + params.leftMargin, params.height + params.topMargin);

        // On a side change the template keeps its layout; otherwise it is re-applied at the new
        // mask position with its current state.
        if (!isOnSideChange && mTemplate != null) {
            setTemplateInternal(mTemplateInfo, getDragViewState(mTemplate));
        }

        // The callback fires last, after every view reflects the new background.
        if (mBackgroundCallback != null) {
            mBackgroundCallback.onFinish();
        }
    }

    private void setCombinationSticker(long materialId, List<StickerOrTemplateBean> stickers, String customElementData, boolean isFromDownload) {
        int backgroundIndex = indexOfChild(mBackground);
        int size = stickers.size();
        for (int i = 0; i < size; i++) {
            StickerOrTemplateBean bean = stickers.get(i);
            DragViewState state = new DragViewState();
            state.scale = bean.scale;
            state.centerX = bean.centerX;
            state.centerY = bean.centerY;
            // Indices count down from the top, so the first bean is drawn above the rest. Example:
            // background at index 2 with 3 stickers gives 6, 5, 4 for i = 0, 1, 2, all above the
            // background.
            state.index = backgroundIndex + size - i + 1;
            state.width = -1;
            state.rotation = bean.rotation;
            state.category = Category.Combination_Sticker;
            // Only the first bean is flagged. postFocusView delays that one by 300 ms and lets it
            // show the corner mark even though it has a state.
            state.isLastCombinationSticker = i == 0;
            addSticker(materialId, customElementData, bean.preview, state, null, 1.0F, false, isFromDownload, false);
        }
    }

    private void setCornerMarkLocated(View topImage, boolean alignMiddleX, boolean alignMiddleY) {
        int[] position = getCornerMarkPosition(mFocusOutline, alignMiddleX, alignMiddleY);
        // The mark is centred on the computed point by subtracting its radius; with no layout
        // params nothing moves.
        if (topImage.getLayoutParams() != null) {
            ((LayoutParams) topImage.getLayoutParams()).leftMargin = position[0] - CORNER_MARK_RADIUS;
            ((LayoutParams) topImage.getLayoutParams()).topMargin = position[1] - CORNER_MARK_RADIUS;
        }
    }

    /**
     * The point is turned about (cX, cY) by rotation, in radians, and its distance is multiplied
     * by scale. Example: an offset of (30, 40) at scale 2 ends 100 px from the centre. The int
     * casts truncate toward zero.
     */
    private static int[] rotateAndScale(int cancelX, int cancelY, double cX, double cY, double rotation, double scale) {
        double x = cancelX - cX;
        double y = cancelY - cY;
        double radian = getRadian(x, y);
        double squareRoot = Math.hypot(x, y);

        double radius = radian + rotation;
        int[] outlineXy = new int[2];
        outlineXy[0] = (int) (squareRoot * Math.cos(radius) * scale + cX);
        outlineXy[1] = (int) (squareRoot * Math.sin(radius) * scale + cY);
        return outlineXy;
    }

    private void setCustomElementData(View view, String customElementData) {
        view.setTag(R.id.meiyin_custom_widget_material_parent_id, customElementData);
    }

    private void setCornerMarkRotation(float rotation) {
        mCancelBtn.setRotation(rotation);
        mDragBtn.setRotation(rotation);
        mEditBtn.setRotation(rotation);
    }

    private void setCornerMarkVisible(boolean isVisible) {
        mCancelBtn.setVisibility(isVisible && mCancelBtnEnable ? VISIBLE : INVISIBLE);
        // The drag button needs a dragging view that is not a template.
        mDragBtn.setVisibility(isVisible && mDraggingView != null && getItemCategory(mDraggingView) != Category.Template ? VISIBLE : INVISIBLE);// 模板不可以旋转缩放
        // The edit button appears only for text, only with a listener, and only while the edit
        // area is hidden. mOperationAdapter is read only when a listener is set.
        mEditBtn.setVisibility(isVisible && mDraggingView instanceof TextView && mOperationListener != null && !mOperationAdapter.isTextEditAreaVisible() ? VISIBLE : INVISIBLE);
    }

    private void setDraggingView(View draggingView) {
        // Choosing the same view again keeps its outline; clearing or switching hides it first.
        if (draggingView == null || mDraggingView != draggingView) {
            setDraggingViewOutlineVisible(false);
        }
        mDraggingView = draggingView;
        if (mDraggingView != null) {
            focusOnDraggingView();
        }
    }
}
