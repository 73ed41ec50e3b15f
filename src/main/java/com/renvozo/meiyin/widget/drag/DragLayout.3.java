package com.renvozo.meiyin.widget.drag;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextUtils;
import android.util.Pair;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.a.a.c_2;
import com.a.a.h.g;
import com.a.a.h_2;
import com.a.a.j_2;
import com.renvozo.meiyin.MeiYin;
import com.renvozo.meiyin.R;
import com.renvozo.meiyin.util.BitmapUtil;
import com.renvozo.meiyin.util.TraceLog;
import com.renvozo.meiyin.util.function.Predicate;
import com.renvozo.meiyin.widget.drag.config.CustomBitmapConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;

public class DragLayout extends FrameLayout implements ScaleGestureDetector.OnScaleGestureListener {

    private static final boolean DEG;

    private static final int BITMAP_PAINT_FLAGS;

    private ImageView mTemplate;
    private int mCustomizableLeft;
    private int mCustomizableTop;
    private int mCustomizableWidth;
    private int mCustomizableHeight;
    private SparseArray<InitParams> mDragViewInitParams;

    /**
     * First size seen for a drag view. radian is the diagonal's angle from horizontal and hypot
     * its length. Example: 300x400 gives about 0.927 and 500. Width must be non-zero.
     */
    private static class InitParams {

        final double hypot;
        final double radian;
        final int width;
        final int height;

        private InitParams(int width, int height) {
            this.width = width;
            this.height = height;
            radian = Math.atan(1.0 * height / width);
            hypot = Math.hypot(width, height);
        }
    }

    public enum Category {
        Sticker, Photo, Template, Text, Style, Combination_Sticker, Combination_Template
    }


    /**
     * Renders every item into an output-sized bitmap in mask coordinates, waiting on each load.
     * Returns false with null on a bad config, an unreadable item or a failed required load.
     * Returns true with null when isCompleteNothing reports the result.
     */
    @NonNull
    public static Pair<Boolean, Bitmap> getCustomBitmap(CustomBitmapConfig config) {

        if (config.maskParams == null) {
            return new Pair<>(false, null);
        }

        MaskParams maskParams = config.maskParams;
        if (maskParams.width > config.dragLayoutWidth || maskParams.height > config.dragLayoutHeight) {
            return new Pair<>(false, null);
        }

        // A zero size would make the scale below divide by zero.
        if (maskParams.width == 0 || maskParams.height == 0) {
            return new Pair<>(false, null);
        }


        List<DragViewState> itemStateList = config.itemStateList;

        int maskParamsLeft = maskParams.left;
        int maskParamsTop = maskParams.top;
        int maskParamsWidth = maskParams.width;
        int maskParamsHeight = maskParams.height;


        int outputWidth = config.outputWidth;
        int outputHeight = config.outputHeight;


        if (itemStateList == null) {
            return new Pair<>(false, null);
        }

        final Bitmap bitmap = Bitmap.createBitmap(outputWidth, outputHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        Paint paint = new Paint(BITMAP_PAINT_FLAGS);

        // Maps mask coordinates to output pixels; vertical coordinates use the same factor.
        // Example: mask width 500, output 1500 gives 3.
        float scale = 1.0f * outputWidth / maskParamsWidth;

        g requestOptions;
        if (config.isImmediatePriority) {
            requestOptions = new g().a(h_2.IMMEDIATE);
        } else {
            requestOptions = new g();
        }

        for (int i = 0; i < itemStateList.size(); i++) {
            DragViewState state = itemStateList.get(i);


            if (Category.Photo.equals(state.category) || Category.Sticker.equals(state.category) || Category.Combination_Sticker.equals(state.category)) {

                final int[] bmpWidthAndHeight = BitmapUtil.getBitmapWidthAndHeightByUri(state.imagePath);
                // An unreadable size for any item fails the whole render.
                if (bmpWidthAndHeight[0] <= 0 || bmpWidthAndHeight[1] <= 0) {
                    return new Pair<>(false, null);
                }

                int width = 0;
                int height = 0;
                int left = state.left;
                int top = state.top;
                if (state.category.equals(Category.Photo)) {
                    int[] whArray;
                    // A zero size means the item has no stored size. For a photo the initial size
                    // and position are derived relative to the mask, then shifted by the mask
                    // origin into layout coordinates.
                    if (state.width == 0 || state.height == 0) {
                        int[] leftTop = new int[2];
                        whArray = getPhotoInitSize(
                                bmpWidthAndHeight[0], bmpWidthAndHeight[1], maskParamsWidth,
                                maskParamsHeight, leftTop, true
                        );
                        left = leftTop[0] + maskParamsLeft;
                        top = leftTop[1] + maskParamsTop;
                    } else {
                        whArray = new int[]{state.width, state.height};
                    }
                    width = whArray[0];
                    height = whArray[1];
                } else {
                    int[] whArray;
                    if (state.width == 0 || state.height == 0) {
                        whArray = getStickerInitSize(
                                bmpWidthAndHeight[0], bmpWidthAndHeight[1], maskParamsWidth, maskParamsHeight
                        );
                    } else {
                        whArray = new int[]{state.width, state.height};
                    }
                    width = whArray[0];
                    height = whArray[1];
                }


                // Source pixels to layout pixels. Example: source 1000 wide in a 250-wide view
                // gives 0.25.
                float bmpScale = width * 1.0f / bmpWidthAndHeight[0];

                float drawCenterX = left - maskParamsLeft + width / 2.0f;
                float drawCenterY = top - maskParamsTop + height / 2.0f;

                // 是贴纸且开启了贴纸加载远程大图开关，缩放小于1的情况，则远程拉取大图
                if (Category.Sticker.equals(state.category) && config.isStickerPullOnlineEnable) {
                    // Final drawn width in pixels is bmpScale * source width * state.scale *
                    // scale. Example: source 1000, bmpScale 0.25, state.scale 1.2, scale 3 gives a
                    // factor of 0.9 and size 900. Only factors below 1 with a non-empty URL take
                    // this path.
                    if (bmpScale * state.scale * scale < 1.0f && !TextUtils.isEmpty(state.imageUrl)) {
                        int size = (int) (bmpScale * bmpWidthAndHeight[0] * state.scale * scale);
                        String url = state.imageUrl + "?imageView2/2/w/" + size + "" + "/q/100";

                        Bitmap dbp;
                        try {
                            dbp = (Bitmap) c_2.b(MeiYin.getApplication()).b(requestOptions).d().a(url).c().get();
                        } catch (InterruptedException | ExecutionException e) {
                            com.google.a.a.a.a.a.a_2.a(e);
                            dbp = null;
                        }

                        if (dbp != null && !dbp.isRecycled()) {
                            Matrix matrix = new Matrix();
                            // The remote bitmap already has the item's final size, so the matrix
                            // only translates. It moves to the unscaled top-left in output pixels,
                            // then by half the shrink so the item stays centered. Example: width
                            // 250, state.scale 0.8 shifts by 25 * scale.
                            matrix.postTranslate(
                                    (drawCenterX - width / 2.0f) * scale,
                                    (drawCenterY - height / 2.0f) * scale
                            );
                            matrix.postTranslate(width * (1 - state.scale) / 2 * scale, height * (1 - state.scale) / 2 * scale);
                            matrix.postRotate(state.rotation, (drawCenterX) * scale, (drawCenterY) * scale);
                            canvas.drawBitmap(dbp, matrix, paint);
                            // A drawn remote bitmap skips the local load. A failed remote fetch
                            // aborts the whole render.
                            continue;
                        } else {
                            return new Pair<>(false, null);
                        }
                    }
                }

                j_2<Bitmap> requestBuilder = c_2.b(MeiYin.getApplication()).b(requestOptions).d().a(state.imagePath);
                float drawWidth = state.scale * width * scale;
                // 原图比要绘制的尺寸小时直接加载原图，否则按绘制尺寸加载
                boolean useSourceSize = bmpWidthAndHeight[0] < drawWidth;

                Bitmap dbp;
                try {
                    if (useSourceSize) {
                        dbp = (Bitmap) requestBuilder.c().get();
                    } else {
                        // From here width and height are output pixels. The center is converted at
                        // the same scale below, so the translate at the next branch works in
                        // output space.
                        width = (int) (width * state.scale * scale);
                        height = (int) (height * state.scale * scale);
                        dbp = (Bitmap) requestBuilder.a(width, height).get();
                    }
                } catch (InterruptedException | ExecutionException e) {
                    com.google.a.a.a.a.a.a_2.a(e);
                    dbp = null;
                }

                if (dbp == null || dbp.isRecycled()) {
                    return new Pair<>(false, null);
                }

                Matrix matrix = new Matrix();

                if (useSourceSize) {

                    // Order matters. Source pixels go to layout size, then to the item's top-left
                    // in mask space. The item scale and the rotation pivot on the item center, and
                    // the whole result goes to output pixels last. Moving the final postScale
                    // earlier would put both pivots in the wrong space.
                    matrix.setScale(bmpScale, bmpScale, 0.0f, 0.0f);
                    matrix.postTranslate(drawCenterX - width / 2.0f, drawCenterY - height / 2.0f);
                    matrix.postScale(state.scale, state.scale, drawCenterX, drawCenterY);
                    matrix.postRotate(state.rotation, drawCenterX, drawCenterY);
                    matrix.postScale(scale, scale, 0.0f, 0.0f);

                    // Source smaller than the drawn size and drawn width over twice the output
                    // width: the item is drawn into a smaller temporary bitmap, shrunk by 1/ratio,
                    // then stretched back to the full output. Example: source 2000, drawWidth
                    // 2500, output 1000x800 gives ratio 1.25 and a temporary bitmap of 800x640.
                    if (drawWidth / outputWidth > 2.0f) {
                        // 内存回收机制，先让图片缩放到自己能显示的范围，按比例计算要显示的大小，把图片放到canvas里面，画到bitmap上

                        float ratio = drawWidth / bmpWidthAndHeight[0];

                        Bitmap bitmapTemp = Bitmap.createBitmap(
                                (int) (1.0f * outputWidth / ratio),
                                (int) (1.0f * outputHeight / ratio), Bitmap.Config.ARGB_8888
                        );

                        Canvas canvasTemp = new Canvas(bitmapTemp);


                        matrix.postScale(1.0f / ratio, 1.0f / ratio, 0.0f, 0.0f);
                        canvasTemp.drawBitmap(dbp, matrix, paint);

                        canvas.drawBitmap(bitmapTemp, null, new Rect(0, 0, outputWidth, outputHeight), paint);
                    } else {


                        canvas.drawBitmap(dbp, matrix, paint);
                    }

                } else {

                    drawCenterX = drawCenterX * scale;
                    drawCenterY = drawCenterY * scale;

                    // Rescaled uniformly by the width ratio, only when the loaded size differs
                    // from the request in both dimensions.
                    if (dbp.getWidth() != width && dbp.getHeight() != height) {
                        float dbpScale = (width * 1.0f) / dbp.getWidth();
                        matrix.postScale(dbpScale, dbpScale, 0, 0);
                    }
                    matrix.postTranslate(drawCenterX - width / 2.0f, drawCenterY - height / 2.0f);
                    matrix.postRotate(state.rotation, drawCenterX, drawCenterY);
                    canvas.drawBitmap(dbp, matrix, paint);
                }
            } else if (Category.Template.equals(state.category) || Category.Combination_Template.equals(state.category)) {
                int[] leftTop = {0, 0};
                // Falls back to the mask's size when the template has no image.
                final int[] bitmapWidthAndHeight = BitmapUtil.getBitmapWidthAndHeightByUri(
                        TextUtils.isEmpty(state.imagePath) ? state.templateMaskUri : state.imagePath
                );
                BitmapUtil.getCenterCropParams(
                        bitmapWidthAndHeight[0], bitmapWidthAndHeight[1], outputWidth, outputHeight, leftTop
                );
                int left = leftTop[0];
                int top = leftTop[1];

                // Inset by the center-crop offset on each side, so the rect is centered in the
                // output.
                Rect rect = new Rect(left, top, outputWidth - left, outputHeight - top);

                // The mask is drawn first with DST_IN. This keeps earlier items only where the
                // mask is opaque, so items listed before the template are clipped by it. The
                // template image then goes on top unclipped.
                if (!TextUtils.isEmpty(state.templateMaskUri)) {
                    Bitmap clipBitmap = null;
                    try {
                        j_2<Bitmap> requestBuilder = c_2.b(
                                MeiYin.getApplication()
                        ).b(requestOptions).d().a(state.templateMaskUri);
                        clipBitmap = (Bitmap) (BitmapUtil.getBitmapWidthAndHeightByUri(state.templateMaskUri)[0] < rect.width()
                                ? requestBuilder.c().get() : requestBuilder.a(rect.width(), rect.height()).get());
                    } catch (InterruptedException | ExecutionException e) {
                        com.google.a.a.a.a.a.a_2.a(e);
                        clipBitmap = null;
                    }

                    if (clipBitmap != null) {
                        // Reset so later items draw with normal blending.
                        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
                        canvas.drawBitmap(clipBitmap, null, rect, paint);
                        paint.setXfermode(null);
                    }
                }

                if (!TextUtils.isEmpty(state.imagePath)) {
                    Bitmap bitmap2 = null;
                    try {
                        j_2<Bitmap> requestBuilder = c_2.b(
                                MeiYin.getApplication()
                        ).b(requestOptions).d().a(state.imagePath);
                        bitmap2 = (Bitmap) (bitmapWidthAndHeight[0] < rect.width()
                                ? requestBuilder.c().get() : requestBuilder.a(rect.width(), rect.height()).get());
                    } catch (InterruptedException | ExecutionException e) {
                        com.google.a.a.a.a.a.a_2.a(e);
                        bitmap2 = null;
                    }

                    // A failed template image load skips to the next item. A failed photo or
                    // sticker load aborts the render.
                    if (bitmap2 != null) {
                        canvas.drawBitmap(bitmap2, null, rect, paint);
                    } else {
                        continue;
                    }
                }
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                paint.setXfermode(null);
            } else if (state.category.equals(Category.Text)) {
                // The text box is 2/3 of the mask width, with height 1/3 of that. Example: mask
                // 600 gives 400x133.
                int viewWidth = (int) (2 * 1.0f / 3 * maskParamsWidth);
                int viewHeight = (int) (1.0f / 3 * viewWidth);

                TextView textView = new TextView(MeiYin.getApplication());
                textView.setIncludeFontPadding(false);
                textView.setText(state.text);
                textView.setGravity(state.textGravity);
                Typeface typeface = null;
                if (!TextUtils.isEmpty(state.textFontPath) && new File(state.textFontPath).exists()) {
                    typeface = Typeface.createFromFile(state.textFontPath);
                    typeface = Typeface.create(typeface, state.textIsBold ? Typeface.BOLD : Typeface.NORMAL);
                } else {

                    typeface = state.textIsBold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT;
                }
                textView.setTypeface(typeface);
                textView.getPaint().setColor(state.textColor);

                adjustTextSize(textView, viewWidth, viewHeight);

                // The text size after item scale is truncated to whole pixels, and the factor goes
                // into allScale. Example: size 30, scale 1.25 gives 37.5, which becomes 37, for a
                // multiple of about 0.987.
                float textSize = textView.getTextSize();
                float tmpScale = state.scale;
                float tmpRealTexTSize = textSize * tmpScale;
                float tmpInt = (int) tmpRealTexTSize;

                float periodMultiple = tmpInt / tmpRealTexTSize;

                float allScale = tmpScale * scale * periodMultiple;

                int scaledWidth = (int) (viewWidth * allScale);
                int scaledHeight = (int) (viewHeight * allScale);

                // Text is laid out at its final pixel size, so the bitmap is rendered at output
                // resolution rather than stretched from layout size.
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textView.getTextSize() * allScale);

                textView.measure(
                        View.MeasureSpec.makeMeasureSpec(scaledWidth, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(scaledHeight, View.MeasureSpec.EXACTLY)
                );
                textView.layout(0, 0, scaledWidth, scaledHeight);

                Bitmap finalTextBitmap = Bitmap.createBitmap(scaledWidth, scaledHeight, Bitmap.Config.ARGB_8888);
                Canvas canvas2 = new Canvas(finalTextBitmap);

                // When the view produced no layout, a StaticLayout is built at the same width and
                // alignment.
                final Layout layout =
                        textView.getLayout() != null ? textView.getLayout() : new StaticLayout(
                                textView.getText(),
                                textView.getPaint(),
                                scaledWidth,
                                convertGravityToAlignment(textView.getGravity()),
                                1,
                                0,
                                false
                        );

                // y 坐标居中计算，[viewHeight - layout.getHeight()] / 2 序列中的空白部分
                canvas2.translate(0, (scaledHeight - layout.getHeight()) / 2);

                layout.draw(canvas2);

                float left = state.left - maskParamsLeft;
                float top = state.top - maskParamsTop;

                float pX = left + viewWidth / 2.0f;
                float pY = top + viewHeight / 2.0f;

                Matrix matrix = new Matrix();

                // reverseScale returns the bitmap to layout units. The net scale is state.scale *
                // scale, and the pivot uses the computed text box, not the view's size.
                float reverseScale = 1.0f / allScale;
                matrix.setScale(reverseScale, reverseScale);
                matrix.postTranslate(left, top);
                matrix.postScale(state.scale, state.scale, pX, pY);
                matrix.postRotate(state.rotation, pX, pY);
                matrix.postScale(scale, scale);

                canvas.drawBitmap(finalTextBitmap, matrix, paint);
            }

        }

        Bitmap resultBitmap = bitmap;
        // The mask is loaded as ALPHA_8 with w, twice the larger output side (1000x800 gives
        // 2000). DST_IN keeps the composite only where the mask is opaque. A missing mask fails
        // the render.
        if (config.cropWithMask && config.maskUri != null) {
            int w = Math.max(config.outputWidth, config.outputHeight) * 2;
            final Bitmap bitmapMask = BitmapUtil.loadFileBitmap(MeiYin.getApplication(), config.maskUri, null, Bitmap.Config.ALPHA_8, w);
            if (bitmapMask == null) {
                return new Pair<>(false, null);
            }

            Paint maskPaint = new Paint(BITMAP_PAINT_FLAGS);
            maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

            resultBitmap = bitmap;
            Canvas canvas3 = new Canvas(resultBitmap);
            canvas3.drawBitmap(bitmapMask, null, new Rect(0, 0, config.outputWidth, config.outputHeight), maskPaint);
            maskPaint.setXfermode(null);
        }

        return new Pair<>(true, isCompleteNothing(resultBitmap) ? null : resultBitmap);
    }

    private String getMaskImageUrl(ImageView mTemplate) {
        return (String) mTemplate.getTag(R.id.meiyin_custom_widget_template_mask_url);
    }

    private String getImagePath(ImageView imageView) {
        if (imageView != null) {
            String imagePath = (String) imageView.getTag(R.id.meiyin_custom_widget_drag_view_path);
            return imagePath;
        }

        return null;
    }

    private String getImageUrl(ImageView imageView) {
        String imageUrl = (String) imageView.getTag(R.id.meiyin_custom_widget_sticker_url);
        return imageUrl;
    }


    private String getCustomElementData(View view) {
        Object dataObj = view.getTag(R.id.meiyin_custom_widget_material_parent_id);
        if (dataObj != null) {
            return (String) dataObj;
        }
        return null;
    }

    /**
     * Throws for views that are neither image nor text, and returns null for empty text. Template
     * mask fields are filled only for mTemplate: the area array holds the offset in 0 and 1 and
     * the size in 2 and 3.
     */
    private DragViewState getDragViewState(View view) {
        boolean ok = view instanceof ImageView;
        if (!ok && !(view instanceof TextView)) {
            {
                throw new RuntimeException("不是可拖动控件");
            }
        }


        final DragViewState dragViewState = new DragViewState();
        dragViewState.category = getItemCategory(view);
        dragViewState.isFromDownload = isDownloadElement(view);
        dragViewState.customElementData = getCustomElementData(view);
        if (ok) {

            ImageView imageView = (ImageView) view;
            dragViewState.imagePath = getImagePath(imageView);
            dragViewState.materialId = getMaterialId(imageView);
            dragViewState.imageUrl = getImageUrl(imageView);
            if (view == mTemplate) {
                dragViewState.templateMaskUri = getTemplateMaskPath(imageView);
                dragViewState.maskUrl = getMaskImageUrl(imageView);
                int[] maskShowArea = getTemplateMaskShowAreaInfo(imageView);
                if (maskShowArea != null) {
                    dragViewState.templateMaskShowAreaOffset = new int[]{maskShowArea[0], maskShowArea[1]};
                    dragViewState.templateMaskShowAreaSize = new int[]{maskShowArea[2], maskShowArea[3]};
                }
            }
        } else {
            TextView textView = (TextView) view;
            if (TextUtils.isEmpty(textView.getText())) {
                return null;
            }
            dragViewState.text = textView.getText().toString();
            dragViewState.textFontPath = getTextFontPath(textView);
            dragViewState.textColor = textView.getTextColors().getDefaultColor();
            dragViewState.textIsBold = textView.getTypeface().getStyle() == Typeface.BOLD;
            dragViewState.textIsBoldEnable = getTextBoldEnable(textView);
            dragViewState.textBoldFontName = getTextBoldName(textView);
            dragViewState.textFontUrl = getTextBoldUrl(textView);
            dragViewState.textFontName = getTextFontName(textView);
            dragViewState.textGravity = textView.getGravity();
        }

        dragViewState.left = view.getLeft();
        dragViewState.top = view.getTop();
        dragViewState.scale = view.getScaleX();
        dragViewState.width = view.getWidth();
        dragViewState.height = view.getHeight();
        dragViewState.rotation = view.getRotation();
        dragViewState.viewId = view.getId();
        // Center as a fraction of the customizable area. Example: left 150, area left 50, width
        // 200, area width 800 gives (100 + 100) / 800 = 0.25.
        dragViewState.index = indexOfChild(view);

        dragViewState.centerX = (dragViewState.left - mCustomizableLeft + dragViewState.width / 2f) / mCustomizableWidth;
        dragViewState.centerY = (dragViewState.top - mCustomizableTop + dragViewState.height / 2f) / mCustomizableHeight;

        return dragViewState;
    }

    /**
     * Caches the first non-zero size per view id, and later size changes are not picked up. A null
     * or zero-sized view returns null without caching, so a later call retries.
     */
    private InitParams getDragViewInitParam(View view) {
        if (view == null) {
            return null;
        }
        int id = view.getId();
        if (mDragViewInitParams.get(id) == null) {
            int height = view.getHeight();
            int width = view.getWidth();
            if (width == 0 || height == 0) {
                return null;
            }
            InitParams initParams = new InitParams(width, height);
            mDragViewInitParams.put(id, initParams);
            return initParams;
        } else {
            return mDragViewInitParams.get(id);
        }
    }


    /**
     * 获取除模板外的view的rect
     */
    @NonNull
    private List<RectF> getItemRectListExcludeTemplate(Predicate<View> filter) {
        List<RectF> rectFS = new ArrayList<>();
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            if (filter.test(child) && child != mTemplate) {
                Rect curRect = new Rect();
                curRect.left = child.getLeft();
                curRect.top = child.getTop();

                curRect.right = curRect.left + child.getWidth();
                curRect.bottom = curRect.top + child.getHeight();
                ViewGroup.MarginLayoutParams layoutParams = (MarginLayoutParams) child.getLayoutParams();
                if (layoutParams != null && (curRect.left == curRect.right || curRect.top == curRect.bottom)) {
                    curRect.left = layoutParams.leftMargin;
                    curRect.right = curRect.left + layoutParams.width;
                    curRect.top = layoutParams.topMargin;
                    curRect.bottom = curRect.top + layoutParams.height;
                }

                RectF templateMappingRect =
                        (RectF) child.getTag(R.id.meiyin_custom_widget_template_show_area_position);
                if (templateMappingRect != null) {
                    Rect templateMappingRect2 = new Rect(
                            (int) (templateMappingRect.left - 0.5f),
                            (int) (templateMappingRect.top - 0.5f),
                            (int) (templateMappingRect.right + 0.5f),
                            (int) (templateMappingRect.bottom + 0.5f)
                    );
                    if (templateMappingRect2.contains(curRect)) {
                        rectFS.add(templateMappingRect);
                        if (DEG) {
                            TraceLog.i(
                                    "DragLayout:templateMappingRect", "命中"
                            );
                        }
                    } else {
                        rectFS.add(new RectF(curRect));
                        if (DEG) {
                            TraceLog.v(
                                    "DragLayout:templateMappingRect", "未命中"
                            );
                        }
                    }
                } else {
                    rectFS.add(new RectF(curRect));
                    if (DEG) {
                        TraceLog.v(
                                "DragLayout:templateMappingRect", "未命中"
                        );
                    }
                }

            }
        }
        return rectFS;
    }

    private ImageView getImageView(Bitmap bitmap) {
        ImageView imageView = new ImageView(getContext());
        imageView.setId(ViewIdGenerator.generateViewId());
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        }
        return imageView;
    }

    /**
     * Returns -1 for a null view or a view with no index tag.
     */
    private int getItemStateIndex(final View view) {
        Integer index = -1;
        Object indexObj = null;
        if (view != null) {
            indexObj = view.getTag(R.id.meiyin_custom_widget_drag_view_state_index);
        }
        if (indexObj != null) {
            index = (Integer) indexObj;
        }
        return index;
    }

    /**
     * Null for a null view or a view with no category tag.
     */
    private Category getItemCategory(View view) {
        Category category = null;
        Object categoryObject = null;
        if (view != null) {
            categoryObject = view.getTag(R.id.meiyin_custom_widget_drag_view_category);
        }
        if (categoryObject != null) {
            category = (Category) categoryObject;
        }
        return category;
    }

    /**
     * Values are truncated. Example: bound {20, 30}, leftToSource 100, scale 0.5 gives l = 70;
     * mask {400, 300} with maskScale 1.5 gives w = 300 and h = 225.
     */
    public static MaskParams getMaskParams(int[] mask, float scale, float maskScale, int leftToSource, int topToSource, int[] bound) {

        if (DEG) {
            TraceLog.d(
                    "DragLayout",
                    "getMaskParams() called with: mask = [" + Arrays.toString(mask) + "], scale = [" + scale + "], maskScale = [" + maskScale + "], leftToSource = [" + leftToSource + "], topToSource = [" + topToSource + "], bound = [" + Arrays.toString(
                            bound
                    ) + "]"
            );
        }
        int l = bound[0] + (int) (leftToSource * scale);
        int t = bound[1] + (int) (topToSource * scale);
        int w = (int) (mask[0] * maskScale * scale);
        int h = (int) (mask[1] * maskScale * scale);

        return new MaskParams(l, t, w, h);
    }
}
