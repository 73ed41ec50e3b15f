package com.renvozo.meiyin.widget.drag;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewCompat;
import android.text.Layout;
import android.text.TextUtils;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.image.glide.Glide;
import com.image.glide.RequestBuilder;
import com.renvozo.meiyin.MeiYin;
import com.renvozo.meiyin.R;
import com.renvozo.meiyin.util.BitmapUtil;
import com.renvozo.meiyin.util.TraceLog;
import com.renvozo.meiyin.util.glide.SimpleBitmapRequestListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DragLayout extends FrameLayout implements ScaleGestureDetector.OnScaleGestureListener {
    private static final int BITMAP_PAINT_FLAGS;

    private static final boolean DEG;

    private ImageView mMaskBg;

    private ImageView mPhoto;

    private ImageView mTemplate;

    private TemplateInfo mTemplateInfo;

    private CombinationInvalidListener mCombinationInvalidListener;

    private volatile int mCurrentCombinationId;

    private boolean mHasValidCombination;

    private View mDraggingView;

    private View mEditingTextView;
    private View mFocusOutline;
    private View mHorizontalLine;
    private View mVerticalLine;
    private ImageView mEditBtn;
    private ImageView mCancelBtn;
    private ImageView mDragBtn;

    private int mCustomizableWidth;

    private int mCustomizableHeight;

    private List<View> mDragViews;

    private ImageView mBackground;

    private int[] mLastTemplateShowAreaCoordinate;

    private final int SCALE_MIN_SIZE;
    private int DEFAULT_ALIGN_LINE_HEIGHT;
    private int DEFAULT_ALIGN_LINE_EXTENDED_LENGTH;


    public enum Category {
        Sticker, Photo, Template, Text, Style,
        Combination_Sticker, Combination_Template
    }

    private void setDraggingViewFront() {
        int count = this.getChildCount();
        //记录所有当前可以调整层级的View
        List<View> refrublishList = new ArrayList<>();
        // Walks the children from the top down, so the list holds them topmost first. Re-inserting
        // each one at the same index then keeps their original stacking order.
        for (int i = count - 1; i >= 0; --i) {
            View child = this.getChildAt(i);
            //只调整可拖动的View
            if (mDragViews.contains(child)) {
                // Runs before any removal, while the child still sits at its current position.
                convertPositionToLayoutParams(child, child);

                //只记录需要修改的View，先全部移除掉再添加
                if (getItemCategory(mDraggingView) == Category.Photo == (getItemCategory(child)
                        == Category.Photo)) {
                    //只调整与mDraggingView同为照片或同不为照片的View
                    if (child != mDraggingView) {
                        // mDraggingView is never removed. Only its same-kind siblings are taken
                        // out and later stacked directly above mPhoto/mTemplate, or above mMaskBg.
                        refrublishList.add(child);
                        super.removeView(child);
                    }
                }
            }
        }
        int size = refrublishList.size();
        for (int i = 0; i < size; i++) {
            int index;
            // The indices are looked up again on every pass because each insertion shifts them. If
            // none of these views is a child, indexOfChild gives -1 and the view goes to index 0.
            int photoIdx = indexOfChild(mPhoto);
            int templateIdx = indexOfChild(mTemplate);
            //查找插入的位置：优先放在mPhoto和mTemplate的上方
            if (photoIdx != -1 || templateIdx != -1) {
                index = Math.max(photoIdx, templateIdx);
            } else {
                index = indexOfChild(mMaskBg);
            }
            super.addView(refrublishList.get(i),
                    index + 1, refrublishList.get(i).getLayoutParams());
        }
    }

    /**
     * Offsets move the view's frame without touching its layout params, so the next layout pass
     * puts it back unless the position is saved first.
     */
    private void setViewOffset(View targetView, int dtx, int dty) {
        ViewCompat.offsetLeftAndRight(targetView, dtx);
        ViewCompat.offsetTopAndBottom(targetView, dty);
    }

    private void setDraggingViewOffset(int dtx, int dty) {
        setViewOffset(mDraggingView, dtx, dty);
        onDraggingViewOffset(dtx, dty);
    }

    private void setDraggingViewOutlineVisible(boolean visible) {
        if (visible) {
            convertPositionToLayoutParamsWithScale(mFocusOutline, mDraggingView);
            mFocusOutline.setRotation(mDraggingView.getRotation());
        }
        mFocusOutline.setVisibility(visible ? VISIBLE : INVISIBLE);
    }

    private float setDraggingViewRotation(float rotation) {
        // Java's % keeps the sign of the dividend, so only angles just past a multiple of 90 snap:
        // 92 becomes 90, -2 becomes 0 and -92 becomes -90, while 88 stays 88.
        if (Math.abs(rotation % 90) < 3f) {
            rotation -= (rotation % 90);
        }
        mDraggingView.setRotation(rotation);
        //其他三个按钮跟随mDraggingView旋转
        mEditBtn.setRotation(rotation);
        mCancelBtn.setRotation(rotation);
        mDragBtn.setRotation(rotation);
        mFocusOutline.setRotation(rotation);
        //focus outline旋转角度改变了，背景也要变化
        if (rotation % 90 == 0) {
            mFocusOutline.setBackgroundResource(R.drawable.meiyin_custom_layout_focus_outline_orthogonal_bg);
        } else {
            mFocusOutline.setBackgroundResource(R.drawable.meiyin_custom_layout_focus_outline_bg);
        }
        return rotation;
    }

    private double setDraggingViewScale(double scale) {
        scale = setViewScale(mDraggingView, scale);
        // mFocusOutline 的宽高在此得到重新设置
        updateOutlineSize(mDraggingView);
        return scale;
    }

    private double setViewScale(View targetView, double scale) {
        // The cap of 3 wins outright, and the minimum-size checks run only below it.
        if (scale > 3) {
            scale = 3D;
        } else {
            int targetViewMinSize = Math.min(targetView.getWidth(), targetView.getHeight());
            // Before the view is measured, the requested scale is ignored and the current scaleX
            // is kept, floored at 0.2.
            if (targetViewMinSize == 0) {
                scale = targetView.getScaleX();
                //不能小于0.2
                if (scale < 0.2f) {
                    scale = 0.2f;
                }
            } else {
                // Keeps the scaled shorter side at least SCALE_MIN_SIZE. With a 200 px shorter
                // side, the scale is raised to SCALE_MIN_SIZE / 200 whenever scale * 200 would
                // fall below SCALE_MIN_SIZE.
                if (scale * targetViewMinSize < SCALE_MIN_SIZE) {
                    float newScale = SCALE_MIN_SIZE / (float) targetViewMinSize;
                    scale = newScale;

                }
                //不能小于0.2
                if (scale < 0.2f) {
                    scale = 0.2f;
                }
            }
        }
        targetView.setScaleX((float) scale);
        targetView.setScaleY((float) scale);
        // Returns the scale actually applied, which can differ from the one requested.
        return scale;
    }

    private void setMaterialId(View target, long id) {
        target.setTag(R.id.meiyin_custom_widget_material_id, (Long) id);
    }

    private void setMaskImageUrl(ImageView target, String url) {
        target.setTag(R.id.meiyin_custom_widget_template_mask_url, url);
    }

    private void setTemplateMaskPath(ImageView imageView, String path) {
        imageView.setTag(R.id.meiyin_custom_widget_template_mask_path, path);
    }

    private void setImageUrl(ImageView imageView, String imageUrl) {
        imageView.setTag(R.id.meiyin_custom_widget_sticker_url, imageUrl);
    }

    private void setItemStateIndex(View target, int index) {
        target.setTag(R.id.meiyin_custom_widget_drag_view_state_index, (Integer) index);
    }

    private void setElementIsFromDownload(View target, boolean isDownload) {
        // Stored as Integer 1 or 0, not Boolean, so readers of this tag must expect an Integer.
        target.setTag(R.id.meiyin_custom_widget_material_is_download, isDownload ? 1 : 0);
    }

    private void setItemCategory(View view, Category category) {
        view.setTag(R.id.meiyin_custom_widget_drag_view_category, category);
    }

    private void setTextAlignment(TextView view, Layout.Alignment alignment) {
        view.setTag(R.id.meiyin_custom_widget_text_alignment, alignment);
    }

    private void setTextBold(TextView view, boolean bold) {
        view.setTag(R.id.meiyin_custom_widget_text_bold, bold);
    }

    private void setTextFontPath(TextView view, String path) {
        view.setTag(R.id.meiyin_custom_widget_text_font, path);
    }

    private void setTextFontUrl(TextView view, String url) {
        view.setTag(R.id.meiyin_custom_widget_text_font_url, url);
    }

    private void setTextFontName(TextView view, String fontName) {
        view.setTag(R.id.meiyin_custom_widget_text_font_name, fontName);
    }

    private void setTextBoldName(TextView view, String boldName) {
        view.setTag(R.id.meiyin_custom_widget_text_bold_name, boldName);
    }

    private void setTextBoldEnable(TextView view, boolean boldEnable) {
        view.setTag(R.id.meiyin_custom_widget_text_bold_enable, boldEnable);
    }

    private void setTemplateMaskShowAreaInfo(ImageView imageView, int[] info) {
        imageView.setTag(R.id.meiyin_custom_widget_template_show_area_info, info);
    }

    private void setFocusTextAlignment(Layout.Alignment alignment, boolean copyToSelectedTexts) {
        // Editing is checked on mEditingTextView, but the style goes to mDraggingView, which must
        // then be a TextView or the cast fails.
        if (mEditingTextView == null) {
            return;
        }
        int newGravity = convertAlignmentToGravity(alignment);
        TextView textView = (TextView) mDraggingView;
        // When copying to other selected texts, the tag is left alone and the style is applied
        // even to empty text. Otherwise the choice is always recorded but applied only to
        // non-empty text.
        if (!copyToSelectedTexts) {
            setTextAlignment(textView, alignment);
        }

        if (newGravity != textView.getGravity()) {
            //如果文字为空，记录，但是不设置样式
            if (copyToSelectedTexts || !TextUtils.isEmpty(((TextView) mDraggingView).getText())) {
                textView.setGravity(newGravity);
                // The text size is re-fitted because the new style can change how much text fits
                // the current box.
                adjustTextSize(textView, textView.getWidth(), textView.getHeight());
                onContentChange();
            }
        }
    }

    private void setFocusTextBold(boolean bold, boolean copyToSelectedTexts) {
        if (mEditingTextView == null) {
            return;
        }
        TextView textView = (TextView) mDraggingView;
        if (!copyToSelectedTexts) {
            setTextBold(textView, bold);
        }
        //如果文字为空，记录，但是不设置样式
        if (copyToSelectedTexts || !TextUtils.isEmpty(((TextView) mDraggingView).getText())) {
            Typeface typeface = textView.getTypeface();
            // The default faces are shared constants, so they are swapped directly. Other faces
            // get a bold or normal variant derived from the current one.
            if (typeface == Typeface.DEFAULT || typeface == Typeface.DEFAULT_BOLD) {
                typeface = bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT;
            } else {
                typeface = Typeface.create(typeface, bold ? Typeface.BOLD : Typeface.NORMAL);
            }
            textView.setTypeface(typeface);
            adjustTextSize(textView, textView.getWidth(), textView.getHeight());
            onContentChange();
        }
    }

    private void setFocusTextFont(String font, String fontName, boolean boldEnabled,
            String boldName, String url,
            boolean copyToOtherTexts) {
        if (mEditingTextView == null) {
            return;
        }
        TextView textView = (TextView) mDraggingView;
        if (!copyToOtherTexts) {
            setTextBoldEnable((TextView) mDraggingView, boldEnabled);
            setTextFontPath(textView, font);
            //取消粗体可用的时候，同时取消粗体
            if (!boldEnabled) {
                setTextBold(textView, false);
            }
            setTextFontUrl(textView, url);
            setTextFontName(textView, fontName);
            setTextBoldName(textView, boldName);
        }
        //如果文字为空，记录，但是不设置样式
        if (copyToOtherTexts || !TextUtils.isEmpty(((TextView) mDraggingView).getText())) {
            Typeface typeface;
            //字体路径为空时使用系统默认字体
            if (TextUtils.isEmpty(font)) {
                //默认字体，有粗体的情况要考虑
                typeface = Typeface.DEFAULT;
                if (boldEnabled && typeface == Typeface.DEFAULT_BOLD) {
                    typeface = Typeface.DEFAULT_BOLD;
                } else {
                    typeface = Typeface.DEFAULT;
                }
            } else {
                typeface = Typeface.createFromFile(font);
                //粗体可用时保留当前的粗体样式
                int style = Typeface.NORMAL;
                // Reads the style before setTypeface replaces it. Bold carries over only when the
                // current style is exactly BOLD and the font allows bold.
                if (boldEnabled && textView.getTypeface().getStyle() == Typeface.BOLD) {
                    style = Typeface.BOLD;
                }
                typeface = Typeface.create(typeface, style);
            }
            textView.setTypeface(typeface);
            adjustTextSize(textView, textView.getWidth(), textView.getHeight());
            onContentChange();
        }
    }

    private void setTemplateImpl(final TemplateInfo templateInfo,
            final DragViewState state, final Bitmap originBitmap,
            final Canvas originCanvas, final Rect destRect,
            boolean isFromCombination) {
        //已销毁的界面,不再对界面上的view做变更
        if ((getContext() instanceof Activity && ((Activity) getContext()).isFinishing())
                //过滤掉不属于当前组合的请求
                || isFromCombination && mCurrentCombinationId != 0
                && mCurrentCombinationId != templateInfo.materialId) {
            return;
        }
        if (mTemplate == null) {
            mTemplate = getImageView(originBitmap);
        } else {
            // A reused mTemplate gets a fresh view id.
            mTemplate.setId(ViewIdGenerator.generateViewId());
        }
        // 在画素材之前把 maskPath 设到view上
        setItemCategory(mTemplate,
                isFromCombination ? Category.Combination_Template : Category.Template);
        setTemplateMaskPath(mTemplate, templateInfo.maskUri);
        setImagePath(mTemplate, templateInfo.uri);

        // With no template image, the bitmap prepared by the caller is shown as is.
        if (TextUtils.isEmpty(templateInfo.uri)) {
            mTemplate.setImageBitmap(originBitmap);
            postSetTemplateImpl(templateInfo, state, isFromCombination);
        } else {
            RequestBuilder<Bitmap> bitmapRequest = Glide.with(getContext())
                    .asBitmap()
                    .load(templateInfo.uri)
                    .a(new SimpleBitmapRequestListener() {
                        @Override
                        public void onReady(Bitmap TemplateMaterial) {
                            // The template may have been cleared or removed while the load ran,
                            // and its result is then dropped.
                            if (mTemplateInfo == null) {

                                return;
                            } else if (mTemplate == null) {
                                return;
                            }
                            //绘制模板素材
                            originCanvas.drawBitmap(TemplateMaterial, null, destRect,
                                    new Paint(BITMAP_PAINT_FLAGS));
                            mTemplate.setImageBitmap(originBitmap);
                            postSetTemplateImpl(templateInfo, state, isFromCombination);
                        }
                    });
            if (BitmapUtil.getBitmapWidthAndHeightByUri(templateInfo.uri)[0] < destRect.width()) {
                bitmapRequest.c();
            } else {
                bitmapRequest.a(destRect.width(), destRect.height());
            }
        }
    }

    private void setTemplateInternal(TemplateInfo templateInfo, DragViewState state) {
        // A restored state of category Combination_Template marks the request as coming from a
        // combination.
        setTemplateInternal(templateInfo, state,
                state != null && state.category == Category.Combination_Template);
    }

    private void setTemplateInternal(TemplateInfo templateInfo, DragViewState state,boolean isFromCombination) {
        // Without a valid customizable area or a loaded background there is nothing to compose,
        // and no retry is scheduled.
        if(mCustomizableWidth > getWidth() || mCustomizableHeight > getHeight() || 0 == mCustomizableWidth
                || 0 == mCustomizableHeight || null == mBackground || null == mBackground.getDrawable()){
            if(DEG){
                TraceLog.e("DragLayout:template","setTemplateInternalImpl(): return");
            }
            return;
        }
        if (getWidth() == 0 || getHeight() == 0) {
            if (DEG) {
                TraceLog.d("DragLayout:template","setTemplateInternalImpl(): post()");
            }
            post(() -> setTemplateInternal(templateInfo, state, isFromCombination));
            return;
        }
        // This must run while mTemplateInfo still holds the previous template, so the old show
        // area is recorded before it is replaced.
        updateLastTemplateShowAreaCoordinate();

        // No template, or one with neither image nor mask, clears the template view and resets the
        // combination tracking.
        if (templateInfo == null
                || TextUtils.isEmpty(templateInfo.uri) && TextUtils.isEmpty(templateInfo.maskUri)) {
            mTemplateInfo = null;
            if (mTemplate != null) {
                mTemplate.setImageBitmap(null);
            }
            if (indexOfChild(mTemplate) != -1) {
                removeView(mTemplate);
            }
            mTemplate = null;
            postSetTemplateImpl(templateInfo, state, isFromCombination);
            // The listener fires only on a full clear (no info and no state) after a valid
            // combination. mHasValidCombination is then reset, so it fires once.
            if (templateInfo == null && state == null && mHasValidCombination
                    && mCombinationInvalidListener != null) {
                mCombinationInvalidListener.onCombinationInvalid();
            }
            mHasValidCombination = false;
            mCurrentCombinationId = 0;
            return;
        }
        mTemplateInfo = templateInfo;
        // The size is measured from the template image when present, otherwise from the mask.
        String url = TextUtils.isEmpty(templateInfo.uri) ? templateInfo.maskUri : templateInfo.uri;
        int[] templateWidthAndHeight = BitmapUtil.getBitmapWidthAndHeightByUri(url);
        int widthInterval;
        int heightInterval;
        int[] centerCropParams = new int[2];
        BitmapUtil
                .getCenterCropParams(templateWidthAndHeight[0], templateWidthAndHeight[1],
                        mCustomizableWidth, mCustomizableHeight, centerCropParams);
        widthInterval = centerCropParams[0];
        heightInterval = centerCropParams[1];
        // destRect is the customizable area inset by the margins on each side. Margins of 50 and 0
        // on a 600x400 area give (50, 0, 550, 400).
        Rect destRect = new Rect(widthInterval, heightInterval,
                mCustomizableWidth - widthInterval,
                mCustomizableHeight - heightInterval);

        if (TextUtils.isEmpty(templateInfo.maskUri)) {
            final Bitmap originBitmap = Bitmap.createBitmap(mCustomizableWidth,
                    mCustomizableHeight,
                    Bitmap.Config.ARGB_8888);
            Canvas originCanvas = new Canvas(originBitmap);

            final Paint paint = new Paint(BITMAP_PAINT_FLAGS);
            if (mMaskBg != null) {
                // Fills only the margin strips outside destRect from the mask background: left and
                // right when widthInterval > 0, otherwise top and bottom. A pattern template
                // leaves them transparent.
                if (!isTemplateAsPattern()) {
                    BitmapDrawable bitmapDrawable = (BitmapDrawable) mMaskBg.getDrawable();
                    Bitmap maskBitmap = bitmapDrawable.getBitmap();
                    if (widthInterval > 0) {
                        Rect rect = new Rect(0, 0, widthInterval, mCustomizableHeight);
                        originCanvas.drawBitmap(maskBitmap, rect, rect, paint);
                        rect = new Rect(mCustomizableWidth - widthInterval, 0, mCustomizableWidth,
                                mCustomizableHeight);
                        originCanvas.drawBitmap(maskBitmap, rect, rect, paint);
                    } else if (heightInterval > 0) {
                        Rect rect = new Rect(0, 0, mCustomizableWidth, heightInterval);
                        originCanvas.drawBitmap(maskBitmap, rect, rect, paint);
                        rect = new Rect(0, mCustomizableHeight - heightInterval, mCustomizableWidth,
                                mCustomizableHeight);
                        originCanvas.drawBitmap(maskBitmap, rect, rect, paint);
                    }
                }
            }
            setTemplateImpl(templateInfo, state, originBitmap, originCanvas, destRect,
                    isFromCombination);
        } else {
            // The copy is mutable because a Canvas can only draw into a mutable bitmap, and the
            // shown background bitmap stays untouched. mMaskBg must hold a BitmapDrawable here.
            Bitmap bitmap = ((BitmapDrawable) mMaskBg.getDrawable()).getBitmap()
                    .copy(Bitmap.Config.ARGB_8888, true);
            final Bitmap originBitmap = bitmap;
            final Canvas originCanvas = new Canvas(originBitmap);
            RequestBuilder<Bitmap> bitmapRequest = Glide.with(MeiYin.getApplication())
                    .asBitmap()
                    .load(templateInfo.maskUri)
                    .a(new SimpleBitmapRequestListener() {
                        @Override
                        public void onReady(Bitmap maskBitmap) {
                            // Results for a cleared template or a superseded combination are
                            // ignored.
                            if (mTemplateInfo == null) {
                                return;
                            } else if (isFromCombination
                                    && mCurrentCombinationId != 0
                                    && mTemplateInfo.materialId != mCurrentCombinationId) {
                                return;
                            }

                            if (maskBitmap != null) {
                                //去背底
                                final Paint paint = new Paint(BITMAP_PAINT_FLAGS);
                                // DST_OUT removes the background wherever the mask is opaque,
                                // which leaves a cut-out for the template to show through.
                                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
                                originCanvas.drawBitmap(maskBitmap, null, destRect, paint);
                                paint.setXfermode(null);
                            }
                            setTemplateImpl(templateInfo, state, originBitmap, originCanvas,
                                    destRect,
                                    isFromCombination);
                        }
                    });
            if (BitmapUtil.getBitmapWidthAndHeightByUri(templateInfo.maskUri)[0] < destRect.width()) {
                bitmapRequest.c();
            } else {
                bitmapRequest.a(destRect.width(), destRect.height());
            }
        }
    }

    /**
     * Records the previous template's show area in absolute coordinates, or null when that
     * template or its offset or size is missing.
     */
    private void updateLastTemplateShowAreaCoordinate() {
        if (mTemplateInfo == null) {
            mLastTemplateShowAreaCoordinate = null;
            if (DEG) {
                TraceLog.v("DragLayout:template:rect", "起始模板为空");
            }
            return;
        }
        if (mTemplateInfo.maskShowAreaOffset == null || mTemplateInfo.maskShowAreaSize == null) {
            mLastTemplateShowAreaCoordinate = null;
            if (DEG) {
                TraceLog.v("DragLayout:template:rect", "起始模板显示区域为空");
            }
            return;
        }
        // Measured from maskUri, not from the template image.
        int[] bitmapWidthAndHeightByUri = BitmapUtil
                .getBitmapWidthAndHeightByUri(mTemplateInfo.maskUri);
        int[] coordinate = getTemplateShowAreaAbsoluteCoordinate(mTemplateInfo,
                bitmapWidthAndHeightByUri[0], bitmapWidthAndHeightByUri[1]);
        // Copies the first four values into a new array, so coordinate needs at least four
        // entries.
        mLastTemplateShowAreaCoordinate = new int[4];
        System.arraycopy(coordinate, 0, mLastTemplateShowAreaCoordinate, 0,
                mLastTemplateShowAreaCoordinate.length);
        if (DEG) {
            TraceLog.v("DragLayout:template:rect",
                    "起始模板显示区域：" + Arrays.toString(mLastTemplateShowAreaCoordinate));
        }
    }

    /**
     * 计算对齐线的左右端点
     */
    private int[] updateLineLeftAndRight(View target, int[] srcEdge, int sourcePosition,
            boolean withMaskBg, int tx, int ty, int tMinside) {
        // Works from the on-screen, scaled size of target.
        int viewWidth = (int) (target.getWidth() * target.getScaleX());
        int viewHeight = (int) (target.getHeight() * target.getScaleY());
        double scaleDiagonalAngle = Math.atan((double) viewHeight / viewWidth);
        int[] viewSizeInfo = new int[]{viewWidth, viewHeight};
        float targetOffset = getRotationOffset(viewSizeInfo, target.getRotation(),
                scaleDiagonalAngle);
        // The width is re-read from the array after getRotationOffset, which receives it.
        viewWidth = viewSizeInfo[0];

        int[] leftAndRight;
        if (srcEdge == null) {
            //如果是mDraggingView：计算真正的左右xmin/xmax，区分是否withMaskBg坐标受限
            int[] draggingSizeInfo = new int[]{ty, tMinside};
            double draggingDiagonalAngle = Math
                    .atan((double) tMinside / ty);
            float draggingOffset = getRotationOffset(draggingSizeInfo,
                    mDraggingView.getRotation(), draggingDiagonalAngle);
            //计算真正的左右edge
            int minTxNeeded = (int) (draggingSizeInfo[0]
                    / (2 * Math.cos(Math.PI * draggingOffset / 180)));
            // Against the mask background, the edges reach at least half its width on either side
            // of sourcePosition.
            if (withMaskBg && mMaskBg != null) {
                int xmin = sourcePosition - Math.max(mMaskBg.getWidth() / 2, minTxNeeded);
                int xmax = sourcePosition + Math.max(mMaskBg.getWidth() / 2, minTxNeeded);
                leftAndRight = new int[]{xmin, xmax};
            } else {
                leftAndRight = new int[]{sourcePosition - minTxNeeded,
                        sourcePosition + minTxNeeded};
            }
        } else {
            // srcEdge is widened in place, so the caller's array changes too.
            leftAndRight = srcEdge;
        }
        //不是mDraggingView：则比较自己的xmin/xmax与mDraggingView的左右edge，得真正的左右
        if (target != mDraggingView) {
            // Other views stretch the edges to cover their own rotated extent around tx.
            int minSizeNeeded = (int) (viewWidth
                    / (2 * Math.cos(Math.PI * targetOffset / 180)));
            leftAndRight[0] = Math.min(tx - minSizeNeeded, leftAndRight[0]);
            leftAndRight[1] = Math.max(tx + minSizeNeeded, leftAndRight[1]);
        }
        return leftAndRight;
    }

    /**
     * 更新辅助线的位置和长度
     */
    private void updateAlignLineSize(int[] leftAndRight, int[] topAndBottom,
            int tx, int ty) {
        if (leftAndRight != null) {
            // The horizontal line is centred on ty, DEFAULT_ALIGN_LINE_HEIGHT thick, and overruns
            // both ends by DEFAULT_ALIGN_LINE_EXTENDED_LENGTH.
            int top = ty - DEFAULT_ALIGN_LINE_HEIGHT / 2;
            int bottom = ty + DEFAULT_ALIGN_LINE_HEIGHT / 2;
            mHorizontalLine.layout(leftAndRight[0] - DEFAULT_ALIGN_LINE_EXTENDED_LENGTH, top,
                    leftAndRight[1] + DEFAULT_ALIGN_LINE_EXTENDED_LENGTH, bottom);
        }
        if (topAndBottom != null) {
            int realViewWidth = topAndBottom[1] - topAndBottom[0];
            //竖线中心
            int center = (topAndBottom[0] + topAndBottom[1]) / 2;
            int newLeft = tx - realViewWidth / 2 - DEFAULT_ALIGN_LINE_EXTENDED_LENGTH;
            int newRight = tx + realViewWidth / 2 + DEFAULT_ALIGN_LINE_EXTENDED_LENGTH;
            //先按水平方向布局，再旋转90度成为竖线
            mVerticalLine.layout(newLeft, center - DEFAULT_ALIGN_LINE_HEIGHT / 2,
                    newRight, center + DEFAULT_ALIGN_LINE_HEIGHT / 2);
            // Rotation pivots on the view centre by default, so the bar becomes a vertical line at
            // tx spanning the range plus the extension. Range 100..300, tx 50 and extension 10
            // give a bar from x -60 to 160 at y 200, which ends up spanning y 90..310 at x 50.
            mVerticalLine.setRotation(90f);
        }
    }

}
