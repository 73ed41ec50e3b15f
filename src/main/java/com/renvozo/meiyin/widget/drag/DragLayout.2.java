package com.renvozo.meiyin.widget.drag;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.renvozo.meiyin.R;
import com.renvozo.meiyin.util.BitmapUtil;
import com.renvozo.meiyin.util.TraceLog;
import com.renvozo.meiyin.util.function.Predicate;
import java.util.ArrayList;
import java.util.List;

public class DragLayout extends FrameLayout implements ScaleGestureDetector.OnScaleGestureListener {
    private static float sBottomSpaceWeight;
    private static final boolean DEG;
    private static final int DEFAULT_TEXT_COLOR_ID;
    private static final int DEFAULT_TEXT_HINT_COLOR_ID;
    public static final Layout.Alignment DEFAULT_TEXT_ALIGNMENT;
    private static final int RIGHT_MIN_MARGIN;
    private static final int BOTTOM_MIN_MARGIN;
    private ImageView mBackground;
    private CombinationInvalidListener mCombinationInvalidListener;
    private volatile int mCurrentCombinationId;
    private int mCustomizableHeight;
    private int mCustomizableLeft;
    private int mCustomizableTop;
    private int mCustomizableWidth;
    private View mDraggingView;
    private View mEditingTextView;
    private boolean mHasValidCombination = false;
    private MaskParams mMaskParams;
    private ImageView mPhoto;
    private ImageView mTemplate;
    private ImageView mCancelBtn;
    private ImageView mDragBtn;
    private ImageView mEditBtn;
    private View mHorizontalLine;
    private View mVerticalLine;
    private List<View> mDragViews;

    public enum Category {
        Sticker,
        Photo,
        Template,
        Text,
        Style,
        Combination_Sticker,
        Combination_Template
    }

    private void addSticker(long materialId, String customElementData, String imagePath, DragViewState itemState, String stickerUrl, float initScale, boolean isAutoAdd, boolean isFromDownload, boolean isRestore) {
        // A zero size means no layout pass has run yet. The work is posted to run once on a later
        // message, without checking the size again.
        if (getWidth() == 0 || getHeight() == 0) {
            post(() -> addStickerImpl(materialId, customElementData, imagePath, itemState, stickerUrl, initScale, isAutoAdd, isFromDownload, isRestore));
            return;
        }

        addStickerImpl(materialId, customElementData, imagePath, itemState, stickerUrl, initScale, isAutoAdd, isFromDownload, isRestore);
    }

    private void addStickerImpl(long materialId, String customElementData, String imagePath, DragViewState itemState, String stickerUrl, float initScale, boolean isAutoAdd, boolean isFromDownload, boolean isRestore) {
        if (mBackground == null || mBackground.getDrawable() == null || getContext() == null) {
            return;
        }
        Context context = getContext();
        // Avoids starting a Glide load for an Activity that is finishing.
        if (context instanceof Activity && ((Activity) context).isFinishing()) {
            return;
        }

        int width;
        int height;
        // A stored width of -1 means no saved size. The size is then derived from the image, and
        // left/top come from the normalized centre. Example: area left 0 and width 1000, centerX
        // 0.5, sticker width 200 give left 400.
        if (itemState != null && itemState.width != -1) {
            width = itemState.width;
            height = itemState.height;
        } else {
            int[] size = BitmapUtil.getBitmapWidthAndHeightByUri(imagePath);
            if (size[0] == -1) {
                return;
            }
            if (size[1] == -1) {
                return;
            }

            int[] sizeArr = getStickerInitSize(size[0], size[1], mCustomizableWidth, mCustomizableHeight);
            width = sizeArr[0];
            height = sizeArr[1];

            if (itemState != null && itemState.width == -1) {
                itemState.left = (int)(mCustomizableLeft + mCustomizableWidth * itemState.centerX - width/2);
                itemState.top = (int)(mCustomizableTop + mCustomizableHeight * itemState.centerY - height/2);
            }
        }

        RequestBuilder<Bitmap> requestBuilder = Glide.with(this)
            .asBitmap()
            .load(imagePath);

        final int downloadWidth = width;
        final int downloadHeight = height;
        requestBuilder = requestBuilder
            .listener(new RequestListener<Bitmap>() {
                @Override
                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                    // Returning false lets Glide handle the failure as usual; no sticker is added.
                    return false;
                }

                @Override
                public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                    // The sticker is only added from this callback, because the submitted request
                    // has no view target.
                    postAddStickerImpl(resource, imagePath, materialId, customElementData, stickerUrl, downloadWidth, downloadHeight, itemState, initScale, isAutoAdd, isFromDownload, isRestore);
                    return false;
                }
            });

        //按三倍大小加载，原图不足时按原图大小加载
        int sizeWidth = (int) (width * 3);
        int sizeHeight = (int) (height * 3);
        // The bitmap is decoded at three times the display size for sharper zooming. If the source
        // is narrower than that, it is loaded at its own size. Only the width is compared.
        int[] sourceSize = BitmapUtil.getBitmapWidthAndHeightByUri(imagePath);
        int sourceWidth = sourceSize[0];

        if (sourceWidth < sizeWidth) {
            requestBuilder.submit();
        } else {
            requestBuilder.submit(sizeWidth, sizeHeight);
        }
    }

    private void addText(String extraIdFromMaterialId, DragViewState itemState) {
        if (getWidth() == 0 || getHeight() == 0) {
            post(() -> addTextImpl(extraIdFromMaterialId, itemState));
            return;
        }

        addTextImpl(extraIdFromMaterialId, itemState);
    }

    private void addTextImpl(String extraIdFromMaterialId, DragViewState itemState) {
        // Both the default size and the position come from the customizable area, so nothing can
        // be placed until it is known.
        if (mCustomizableWidth == 0 || mCustomizableHeight == 0) {
            return;
        }
        if (mBackground == null || mBackground.getDrawable() == null) {
            return;
        }
        TextView textView = new TextView(getContext());
        textView.setHint(getResources().getString(R.string.meiyin_custom_text_view_hint));
        textView.setHintTextColor(getResources().getColor(DEFAULT_TEXT_HINT_COLOR_ID));
        setItemCategory(textView, Category.Text);
        textView.setTextColor(getResources().getColor(DEFAULT_TEXT_COLOR_ID));
        textView.setGravity(convertAlignmentToGravity(DEFAULT_TEXT_ALIGNMENT));
        textView.setTypeface(Typeface.DEFAULT);

        textView.setIncludeFontPadding(false);
        textView.setId(ViewIdGenerator.generateViewId());
        // Starts invisible; the focus step posted below handles it afterwards.
        textView.setVisibility(View.INVISIBLE);
        setCustomElementData(textView, itemState != null ? itemState.customElementData : extraIdFromMaterialId);

        // Default box: two thirds of the area wide, one third of that high. Example: 900 gives 600
        // x 200.
        int width = (int)(mCustomizableWidth * 2f/3f);
        int height = (int)(width/3f);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);

        if (itemState != null) {
            textView.setText(itemState.text);
            if (!TextUtils.isEmpty(itemState.textFontPath)) {
                try {
                    Typeface typeface = Typeface.create(
                        Typeface.createFromFile(itemState.textFontPath),
                        itemState.textIsBold ? Typeface.BOLD : Typeface.NORMAL);
                    textView.setTypeface(typeface);
                    setTextFontPath(textView, itemState.textFontPath);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            setTextBoldEnable(textView, itemState.textIsBoldEnable);
            setTextFontName(textView, itemState.textFontName);
            setTextBoldName(textView, itemState.textBoldFontName);
            setTextFontUrl(textView, itemState.textFontUrl);
            textView.setTextColor(itemState.textColor);
            textView.setGravity(itemState.textGravity);

            params.leftMargin = itemState.left;
            params.topMargin = itemState.top;

            params.rightMargin = RIGHT_MIN_MARGIN;
            params.bottomMargin = BOTTOM_MIN_MARGIN;
            // Writes the new view id back so the saved state refers to this view.
            itemState.viewId = textView.getId();
        } else {
            params.leftMargin = (mCustomizableWidth - width) / 2 + mCustomizableLeft;
            params.topMargin = (mCustomizableHeight - height) / 2 + mCustomizableTop;

            params.rightMargin = RIGHT_MIN_MARGIN;
            params.bottomMargin = BOTTOM_MIN_MARGIN;
            setTextBoldEnable(textView, true);
        }


        mDragViews.add(mEditingTextView = textView);

        // Defaults to the background's slot. A saved z index searches only the children before the
        // background.
        int addIndex = indexOfChild(mBackground);
        if (itemState != null) {
            addIndex = getAddIndex(addIndex, itemState.index);
        }
        if(itemState != null){
            setItemStateIndex(textView,itemState.index);
        }
        addView(textView, addIndex, params);
        postFocusView(textView, itemState, true);
    }

    /**
     * 以逐步减半的步长调整字号，使文字高度贴近给定的高度
     */
    private static void adjustTextSize(TextView textView, int textWidth, int textHeight) {
        textView.setLineSpacing(0, 1.0f);
        textView.setPadding(0, 0, 0, 0);
        textView.setIncludeFontPadding(false);

        int reverse = 0;
        float currentTextSize = 15f;
        float step = 4f;
        int count = 0;

        int heightOffsetToBase;
        int time;
        // Each pass first moves the size by step in the direction of the previous height offset
        // (the first pass just measures 15px), then halves the step only after an overshoot is
        // followed by a pass that is short again. For example: 15, 19, 23 and then too tall gives
        // 19; if 19 is short, the step drops to 2. The loop stops when the height is exact or 1px
        // short, when the step falls below 1/16, or after 51 measurements.
        while(true) {
            if (reverse > 0) {
                currentTextSize += step;
            } else if (reverse < 0) {
                currentTextSize -= step;
            }


            // The size is truncated to whole pixels when applied, so steps below 1 only change the
            // result once they add up past an integer.
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) currentTextSize);
            StaticLayout staticLayout = getStaticLayout(textView, textWidth);
            //不足两行时按两倍行高计算
            int currentHeight = staticLayout.getLineCount() < 2 ? textView.getLineHeight() * 2: staticLayout.getHeight();

            heightOffsetToBase = textHeight - currentHeight;

            // A positive offset means the text is still shorter than textHeight, so the next pass
            // grows it. A negative offset shrinks it.
            if (heightOffsetToBase > 0 && Math.signum(heightOffsetToBase) == -Math.signum(reverse)) { //方向与上次相反
                step = step/2f;
            }
            //误差在1像素以内或步长过小时结束
            if (heightOffsetToBase == 0 || heightOffsetToBase == 1 || !(step >= 1/16f)) {
                time = count;
                break;
            }

            time = count + 1;
            if (count >= 50) {
                break;
            }
            count = time;
            reverse = heightOffsetToBase;
        }

        if (DEG) {
            TraceLog.d("DragLayout:adjustTextSize", "textSize=" + currentTextSize + ", height=" + textHeight + "，width=" + textWidth + "， heightOffset=" + heightOffsetToBase
                + ", step=" + step + ", time=" + time);
        }
    }

    public static int convertAlignmentToGravity(Layout.Alignment alignment) {
        switch (alignment) {
            case ALIGN_NORMAL:
                return Gravity.LEFT | Gravity.CENTER_VERTICAL;
            case ALIGN_OPPOSITE:
                return Gravity.RIGHT | Gravity.CENTER_VERTICAL;
            case ALIGN_CENTER:
            default:
                return Gravity.CENTER;
        }
    }

    @NonNull
    public static Layout.Alignment convertGravityToAlignment(int gravity) {
        Layout.Alignment alignment;
        // Only these exact combinations map back to left or right alignment; any other gravity
        // becomes centre.
        if (gravity == (Gravity.LEFT | Gravity.CENTER_VERTICAL)) {
            alignment = Layout.Alignment.ALIGN_NORMAL;
        } else if (gravity == (Gravity.RIGHT | Gravity.CENTER_VERTICAL)) {
            alignment = Layout.Alignment.ALIGN_OPPOSITE;
        } else {
            alignment = Layout.Alignment.ALIGN_CENTER;
        }
        return alignment;
    }

    public static List<RectF> convertDragViewStateForTemplate(List<RectF> itemRectFList, RectF oldShowArea, RectF newShowArea) {
        if (itemRectFList == null || oldShowArea == null || newShowArea == null) {
            return null;
        }
        List<RectF> rectFList = new ArrayList<>();
        if (itemRectFList.size() > 0) {
            float oldCenterXOffset = oldShowArea.left + oldShowArea.width() * 0.5f;
            float oldCenterYOffset = oldShowArea.top + oldShowArea.height() * 0.5f;
            float newCenterXOffset = newShowArea.left + newShowArea.width() * 0.5f;
            float newCenterYOffset = newShowArea.top + newShowArea.height() * 0.5f;
            // Each rect is scaled about the old area's centre and then moved to the new centre.
            // The scale is the ratio of the areas' diagonals. Example: old 0,0,100,100 and new
            // 0,0,200,200 give scale 2 and tx 50, so a left of 10 becomes 10 + (10-50)*1 + 50 =
            // 20.
            float tx = newCenterXOffset - oldCenterXOffset;
            float ty = newCenterYOffset - oldCenterYOffset;
            double oldChatLength = Math.hypot(oldShowArea.width(), oldShowArea.height());
            double newChatLength = Math.hypot(newShowArea.width(), newShowArea.height());
            float scale = (float) (newChatLength / oldChatLength);
            float scaleLeftOffset;
            float scaleTopOffset;

            for (RectF itemRectF : itemRectFList) {
                RectF modifiedRect = new RectF(itemRectF);
                scaleLeftOffset = (itemRectF.left - oldCenterXOffset) * (scale - 1);
                scaleTopOffset = (itemRectF.top - oldCenterYOffset) * (scale - 1);

                modifiedRect.left += scaleLeftOffset + tx;
                modifiedRect.top += scaleTopOffset + ty;
                modifiedRect.right = modifiedRect.left + itemRectF.width() * scale;
                modifiedRect.bottom = modifiedRect.top + itemRectF.height() * scale;

                rectFList.add(modifiedRect);
            }
        }
        return rectFList;
    }

    private boolean convertPositionForTemplate(RectF oldShowArea, RectF newShowArea) {
        List<RectF> listBeforeConvert = getItemRectListExcludeTemplate(view -> view.getVisibility() == VISIBLE && view != mBackground);
        if (listBeforeConvert.size() == 0) {
            return false;
        }

        // A zero width means the items have no measured bounds yet. Nothing is converted, and the
        // caller gets false.
        if (listBeforeConvert.get(0).width() == 0) {
            return false;
        }

        List<RectF> listAfterConvert = DragLayout.convertDragViewStateForTemplate(listBeforeConvert, oldShowArea, newShowArea);
        applyConvertedPositionForTemplate(listBeforeConvert, listAfterConvert, view -> view.getVisibility() == VISIBLE);
        // Runs after the new positions are applied, so the focus outline and corner marks follow
        // the moved view.
        post(() -> {
            if (mDraggingView != null) {
                focusOnDraggingView();
            } else {
                requestLayout();
            }
        });
        return true;
    }

    private void convertPositionToLayoutParams(View target, View reference) {
        if (DEG) {
            TraceLog.d("DragLayout", "convertPositionToLayoutParams() called with: target = [" + target + "], reference = [" + reference + "]");
        }
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) target.getLayoutParams();
        if (layoutParams != null) {
            layoutParams.leftMargin = reference.getLeft();
            layoutParams.topMargin = reference.getTop();
            layoutParams.rightMargin = RIGHT_MIN_MARGIN;
            layoutParams.bottomMargin = BOTTOM_MIN_MARGIN;
            if (DEG) {
                TraceLog.d("DragLayout", "convertPositionToLayoutParams(): layoutParams.leftMargin = " + layoutParams.leftMargin
                    + ", layoutParams.topMargin = " + layoutParams.topMargin + ", layoutParams.rightMargin = "
                    + layoutParams.rightMargin + ", layoutParams.bottomMargin = " + layoutParams.bottomMargin);
            }
        }
    }

    private void convertPositionToLayoutParamsWithScale(View target, View reference) {
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) target.getLayoutParams();
        FrameLayout.LayoutParams referenceParams = (FrameLayout.LayoutParams) reference.getLayoutParams();
        if (layoutParams != null && referenceParams != null) {
            layoutParams.leftMargin = reference.getLeft();
            layoutParams.topMargin = reference.getTop();
            //缩放以中心为基准，扣除缩放产生的偏移
            int scaleOffsetX = (int) (reference.getWidth() * (reference.getScaleX() - 1.0f) / 2.0f);
            int scaleOffsetY = (int) (reference.getHeight() * (reference.getScaleY() - 1.0f) / 2.0f);
            layoutParams.leftMargin -= scaleOffsetX;
            layoutParams.topMargin -= scaleOffsetY;
            layoutParams.rightMargin = RIGHT_MIN_MARGIN;
            layoutParams.bottomMargin = BOTTOM_MIN_MARGIN;
            //尚未布局时使用参考视图的layoutParams尺寸
            int width = reference.getRight() - reference.getLeft();
            layoutParams.width = (int) ((width == 0 && target != mHorizontalLine && target != mVerticalLine
                ? referenceParams.width : width) * reference.getScaleX());
            int height = reference.getBottom() - reference.getTop();
            layoutParams.height = (int) ((height == 0 && target != mHorizontalLine && target != mVerticalLine
                ? referenceParams.height : height) * reference.getScaleY());
        }
    }

    private void focusOnDraggingView() {
        if (DEG) {
            TraceLog.d("DragLayout", "focusOnDraggingView() called");
        }
        setDraggingViewFront();
        setDraggingViewOutlineVisible(true);
        setCornerMarkLocated(mCancelBtn, true, true);
        setCornerMarkLocated(mDragBtn, false, false);
        setCornerMarkLocated(mEditBtn, false, true);
        requestLayout();
    }

    private void applyConvertedPositionForTemplate(List<RectF> itemRectFList, List<RectF> itemRectFListModified, Predicate<View> filter) {

        int index = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if(!filter.test(child)){
                continue;
            }
            if(child == mTemplate){
                continue;
            }
            // Rects are paired with children by position, so the filtered children here must line
            // up one-to-one, in child order, with the list they were measured from.
            RectF dragView = itemRectFList.get(index);
            RectF modifiedRect = itemRectFListModified.get(index);
            MarginLayoutParams childParams = (MarginLayoutParams)child.getLayoutParams();
            float sx = modifiedRect.width()*1.0f / dragView.width();
            float sy = modifiedRect.height() *1.0f/ dragView.height();
            RectF oldRect = new RectF(dragView);

            // The layout keeps the unscaled size and the size change goes into scaleX/scaleY,
            // which scale about the view centre. The left edge is shifted so the scaled view
            // starts at modifiedRect.left. Example: width 100, sx 2, target left 20 gives left 70;
            // the view covers 70..170 and draws 20..220.
            oldRect.left = modifiedRect.left + dragView.width() / 2 * (sx - 1);
            oldRect.right = oldRect.left + dragView.width();
            childParams.leftMargin = (int) oldRect.left;
            oldRect.top = modifiedRect.top + dragView.height() / 2 * (sy - 1);
            oldRect.bottom = oldRect.top + dragView.height();
            childParams.topMargin = (int) oldRect.top;

            // Scales multiply onto the existing ones, so repeated conversions accumulate.
            child.setScaleX(child.getScaleX() * sx);
            child.setScaleY(child.getScaleY() * sy);
            // Lays the child out right away instead of waiting for the next layout pass, so
            // positions are correct before the posted refocus runs.
            child.layout(childParams.leftMargin, childParams.topMargin, (int)(childParams.leftMargin+dragView.width()), (int) (childParams.topMargin+ dragView.height()));
            child.setTag(R.id.meiyin_custom_widget_template_show_area_position, oldRect);

            index++;
        }

    }

    private void checkChangePhotoLayoutParams(Bitmap resource, boolean ignoreMask) {
        if (mPhoto == null) {
            return;
        }
        if (resource == null) {
            return;
        }

        int maxWidth = mPhoto.getWidth();
        int maxHeight = mPhoto.getHeight();

        // Nothing changes until the photo view has been laid out.
        if (maxWidth > 0 && maxHeight > 0) {
            int rcWidth = resource.getWidth();
            int rcHeight = resource.getHeight();

            //宽高比一致时无需调整
            if (maxWidth * rcHeight == maxHeight * rcWidth) {
                return;
            }

            float ratio;
            int[] offsets = new int[2];
            // ignoreMask crops to fill the photo view; otherwise the whole bitmap fits inside it.
            if (ignoreMask) {
                ratio = BitmapUtil.getCenterCropParams(rcWidth, rcHeight, maxWidth, maxHeight, offsets);
            } else {
                ratio = BitmapUtil.getFitCenterParams(rcWidth, rcHeight, maxWidth, maxHeight, offsets);
            }
            int width = (int) (rcWidth * ratio);
            int height = (int) (rcHeight * ratio);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
            params.leftMargin = mPhoto.getLeft() + offsets[0];
            params.topMargin = mPhoto.getTop() + offsets[1];

            params.rightMargin = RIGHT_MIN_MARGIN;
            params.bottomMargin = BOTTOM_MIN_MARGIN;

            mPhoto.setLayoutParams(params);
        }
    }

    private void clearCombinationState() {
        // The listener fires only on the change from valid to invalid, so repeated calls notify
        // once.
        if(mHasValidCombination && mCombinationInvalidListener!=null){
            mCombinationInvalidListener.onCombinationInvalid();
        }
        mHasValidCombination = false;
        mCurrentCombinationId = 0;
    }

    /**
     * 计算背景图按比例缩放后在区域中的位置，竖直方向的剩余空间按sBottomSpaceWeight分配。
     *
     * @param decodedWithBackground     图片的宽高
     * @param imgViewWidth      区域的宽度
     * @param imgViewHeight     区域的高度
     * @param margin            依次写入左、上、右、下边界，长度必须为4
     * @param isFitCenterIsCenterCrop true 为 fit_center，false 为 center_crop
     * @return 缩放比例
     */
    public static float getBackgroundBitmapPosition(int[] decodedWithBackground, int imgViewWidth, int imgViewHeight,
                                                    int[] margin, boolean isFitCenterIsCenterCrop) {
        // Without image dimensions the scale is 1 and margin is left untouched.
        if (decodedWithBackground == null) {
            return 1;
        }
        if (margin.length != 4) {
            throw new RuntimeException("bound's length must be 4");
        }
        float scale;
        if (isFitCenterIsCenterCrop) {
            scale = BitmapUtil.getFitCenterParams(decodedWithBackground[0], decodedWithBackground[1], imgViewWidth, imgViewHeight, margin);
        } else {
            scale = BitmapUtil.getCenterCropParams(decodedWithBackground[0], decodedWithBackground[1], imgViewWidth, imgViewHeight, margin);
        }
        // Leftover vertical space is split so the bottom gets sBottomSpaceWeight times the top.
        // Example: height 1000, scaled image 700, weight 2 gives top 100 and margin[3] = 800. So
        // margin[2] and margin[3] end up as the right and bottom edge coordinates, not widths of
        // space.
        if (margin[1] != 0) {
            int decodedScaleHeight = (int) (decodedWithBackground[1] * scale);
            int restheight = imgViewHeight - decodedScaleHeight;
            margin[1] = (int) (restheight * 1f / (sBottomSpaceWeight + 1f));

            margin[3] = imgViewHeight - (restheight - margin[1]);
        } else {
            margin[3] = imgViewHeight - margin[1];
        }
        margin[2] = imgViewWidth - margin[0];
        return scale;

    }

    private static int[] getCornerMarkPosition(View view, boolean isLeftCorner, boolean isTopCorner) {
        int x;
        int y;
        float flatCenterX;
        float flatCenterY;

        // Layout params are preferred over the laid-out bounds, so corner marks can be placed
        // before a layout pass.
        if (view.getLayoutParams() != null) {
            FrameLayout.LayoutParams viewLp = (FrameLayout.LayoutParams) view.getLayoutParams();

            x = isLeftCorner ? viewLp.leftMargin : viewLp.leftMargin + viewLp.width;
            y = isTopCorner ? viewLp.topMargin : viewLp.topMargin + viewLp.height;
            // flatCenterY holds twice the centre for now and is halved at the call below.
            flatCenterX = (viewLp.leftMargin + viewLp.leftMargin + viewLp.width) / 2f;
            flatCenterY = (viewLp.topMargin + viewLp.topMargin + viewLp.height);
        } else {
            x = isLeftCorner ? view.getLeft() : view.getRight();
            y = isTopCorner ? view.getTop() : view.getBottom();
            flatCenterX = (view.getLeft() + view.getRight()) / 2f;
            flatCenterY = (view.getTop() + view.getBottom());
        }

        // Rotation is stored in degrees and converted to radians here.
        return rotateAndScale(x, y, flatCenterX, flatCenterY / 2, view.getRotation() * Math.PI / 180, view.getScaleX());
    }

    public static ItemState convertDragViewState(ItemState itemState, MaskParams maskParams) {
        if(itemState == null || maskParams == null){
            return null;
        }

        List<DragViewState> modifiedItemStateList = new ArrayList<>();
        List<DragViewState> itemStateList = itemState.mItemStates;
        MaskParams prevMaskParams = itemState.mMaskParams;
        if (itemStateList != null && itemStateList.size() > 0) {
            //先求中心点的偏移量，再按scale缩放
            float oldCenterX = prevMaskParams.left + prevMaskParams.width * 0.5f;
            float oldCenterY = prevMaskParams.top + prevMaskParams.height * 0.5f;
            float newCenterX = maskParams.left + maskParams.width * 0.5f;
            float newCenterY = maskParams.top + maskParams.height * 0.5f;
            float tx = newCenterX - oldCenterX;
            float ty = newCenterY - oldCenterY;
            // Uses the larger axis ratio, so the content covers the new mask on both axes.
            float scale = Math.max(maskParams.width * 1f / prevMaskParams.width, maskParams.height * 1f / prevMaskParams.height);
            float scaleLeftOffset;
            float scaleTopOffset;
            for (DragViewState dragViewState : itemStateList) {
                DragViewState modifiedDragViewState = new DragViewState(dragViewState);

                /*
                当遮罩的宽高比改变，且照片不小于原遮罩时，按照片自身的尺寸重新计算scale
                 */
                if(modifiedDragViewState.category == Category.Photo
                    && maskParams.width * prevMaskParams.height != maskParams.height * prevMaskParams.width
                    && dragViewState.width >= prevMaskParams.width
                    && dragViewState.height >= prevMaskParams.height
                    ) {
                    // This reassigns the shared scale variable used by the rest of the loop.
                    scale = Math.max(maskParams.width * 1f / modifiedDragViewState.width, maskParams.height * 1f / modifiedDragViewState.height);
                }

                scaleLeftOffset = (modifiedDragViewState.left - oldCenterX) * (scale - 1);
                scaleTopOffset = (modifiedDragViewState.top - oldCenterY) * (scale - 1);

                modifiedDragViewState.left += scaleLeftOffset + tx;
                modifiedDragViewState.top += scaleTopOffset + ty;
                modifiedDragViewState.width *= scale;
                modifiedDragViewState.height *= scale;
                modifiedDragViewState.isFromDownload = dragViewState.isFromDownload;
                modifiedDragViewState.isValidCombination = dragViewState.isValidCombination;

                // Stores the centre as a fraction of the new mask size. Example: left 400, width
                // 200 and a mask at 0 with width 1000 gives centerX 0.5.
                modifiedDragViewState.centerX = (modifiedDragViewState.left - maskParams.left + modifiedDragViewState.width / 2f) / maskParams.width;
                modifiedDragViewState.centerY = (modifiedDragViewState.top - maskParams.top + modifiedDragViewState.height / 2f) / maskParams.height;

                modifiedItemStateList.add(modifiedDragViewState);
            }
            // Only set when there were states to convert; an empty list leaves the flag as it was.
            maskParams.needConvert = false;
        }

        return new ItemState(modifiedItemStateList, maskParams);
    }

    @NonNull
    private FrameLayout.LayoutParams copyParams(FrameLayout.LayoutParams origin) {
        // The copy constructor needs KITKAT. The fallback copies only the size and margins, so
        // gravity is not carried over.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return new FrameLayout.LayoutParams(origin);
        }
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(origin.width, origin.height);
        params.leftMargin = origin.leftMargin;
        params.topMargin = origin.topMargin;
        params.rightMargin = origin.rightMargin;
        params.bottomMargin = origin.bottomMargin;
        return params;
    }

    /**
     * 在前childCount个子视图中查找层级大于needZindex的子视图位置，没有找到则返回childCount
     */
    private int getAddIndex(int childCount, int needZindex) {
        int minChildIndex = -1;
        int i = 0;
        for (; i < childCount; i++) {
            View child = getChildAt(i);
            int zIndex = getItemStateIndex(child);
            // Children with a negative stored index are ignored.
            if (zIndex < 0) {
                continue;
            }
            if (zIndex > needZindex) {
                if (minChildIndex == -1 || zIndex < minChildIndex) {
                    minChildIndex = i;
                }
            }
        }

        return 0 > minChildIndex ? childCount : minChildIndex;
    }

}
