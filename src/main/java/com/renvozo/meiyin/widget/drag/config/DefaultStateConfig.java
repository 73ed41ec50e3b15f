/*
 * Builds the starting layer states for the customisation preview from an image path and the mask
 * rectangle. getPhotoTemplateViewStates returns a photo layer, plus a template layer laid over the
 * mask when a template path is given. It fits the photo to either the whole mask or a sub-area of
 * the template's mask image. getPhotoViewState fits a lone photo to the mask, and
 * getPictureViewState centres an image as a sticker with a starting scale. Each method reads image
 * sizes through BitmapUtil, sizes the image through DragLayout, and keeps no state between calls.
 */
package com.renvozo.meiyin.widget.drag.config;

import android.text.TextUtils;

import com.renvozo.meiyin.util.BitmapUtil;
import com.renvozo.meiyin.widget.drag.DragLayout;
import com.renvozo.meiyin.widget.drag.DragViewState;

import java.util.ArrayList;
import java.util.List;

/**
 * 定制预览页默认的布局信息
 */
public class DefaultStateConfig {

    public static List<DragViewState> getPhotoTemplateViewStates(final String photoPath,
                                                                 final DragLayout.MaskParams maskParams,
                                                                 boolean customCroppedWithMask,
                                                                 final String templatePath, final String templateMaskUri,
                                                                 int ptmId, long spuId, int[] showMaskArea) {

        // The photo state is added first and its geometry is filled in later on the same object,
        // so the list holds the photo at index 0 and any template at index 1.
        List<DragViewState> itemStates = new ArrayList<>();
        DragViewState dragViewState = new DragViewState();
        dragViewState.category = DragLayout.Category.Photo;
        dragViewState.scale = 1.0f;
        dragViewState.imagePath = photoPath;
        itemStates.add(dragViewState);
        //前贴图模板
        if (!TextUtils.isEmpty(templatePath)) {
            DragViewState templateState = new DragViewState();
            templateState.category = DragLayout.Category.Template;
            templateState.imagePath = templatePath;
            templateState.templateMaskUri = templateMaskUri;
            templateState.materialId = ptmId;
            // Joins 0, the spu id and the template id with | between them, so spuId 12 and ptmId 7
            // give "0|12|7".
            templateState.customElementData = "0|" + spuId + "|" + ptmId;
            // The template covers the mask rect, as the editor's template layer does.
            templateState.scale = 1.0f;
            templateState.left = maskParams.left;
            templateState.top = maskParams.top;
            templateState.width = maskParams.width;
            templateState.height = maskParams.height;
            // The shown area is copied only when there is a template mask and exactly four values,
            // read as x, y, width and height in the mask image's pixels.
            if (!TextUtils.isEmpty(templateMaskUri) && (showMaskArea != null && showMaskArea.length == 4)) {
                templateState.templateMaskShowAreaOffset = new int[]{showMaskArea[0], showMaskArea[1]};
                templateState.templateMaskShowAreaSize = new int[]{showMaskArea[2], showMaskArea[3]};
            }
            itemStates.add(templateState);
        }

        int left;
        int top;
        int bottom;
        int right;

        // Uses the same condition as above, so the template's shown area and the photo's fit
        // region stay in step. When it holds, the photo fits that area instead of the whole mask.
        if (!TextUtils.isEmpty(templatePath) && !TextUtils.isEmpty(templateMaskUri) && (showMaskArea != null && showMaskArea.length == 4)) {
            int l = maskParams.left;
            int t = maskParams.top;
            int w = maskParams.width;
            int h = maskParams.height;

            int[] sizes = BitmapUtil.getBitmapWidthAndHeightByUri(templateMaskUri);
            int[] xy = new int[2];
            // Centre-crops the template mask image into the mask rectangle; the returned scale and
            // the offsets written into xy map mask-image pixels onto the canvas.
            float scale = BitmapUtil.getCenterCropParams(sizes[0], sizes[1], w, h, xy);
            int ww = (int) (sizes[0] * scale);
            int hh = (int) (sizes[1] * scale);

            l += xy[0];
            t += xy[1];

            // Each area value becomes a fraction of the mask image and is applied to the scaled
            // size. For an image 1000 wide scaled by 0.5 to 500, an area x of 200 gives xMask =
            // 0.2 * 500 = 100.
            int xMask = (int) ((showMaskArea[0] * 1.0f / sizes[0]) * ww);
            int yMask = (int) ((showMaskArea[1] * 1.0f / sizes[1]) * hh);

            left = l + xMask;
            top = t + yMask;

            right = left + (int) ((showMaskArea[2] * 1.0f / sizes[0]) * ww);
            bottom = top + (int) ((showMaskArea[3] * 1.0f / sizes[1]) * hh);

        } else {
            left = maskParams.left;
            top = maskParams.top;
            right = left + maskParams.width;
            bottom = top + maskParams.height;
        }

        int maskWidth = right - left;
        int maskHeight = bottom - top;

        int[] photoSrcWH = BitmapUtil.getBitmapWidthAndHeightByUri(photoPath);
        int[] xy = new int[2];
        int[] photoTargetWH = DragLayout.getPhotoInitSize(photoSrcWH[0], photoSrcWH[1], maskWidth, maskHeight, xy, !customCroppedWithMask);
        // As the editor's states record it: the size fitted to the whole mask (as a design's restore sizes the
        // photo) and the scale that brings it to the area's fit, about the same centre.
        int[] maskFitWH = DragLayout.getPhotoInitSize(photoSrcWH[0], photoSrcWH[1], maskParams.width, maskParams.height, null, true);
        // Divides the area-fitted width by the mask-fitted width, so 300 against 600 gives a scale
        // of 0.5.
        dragViewState.scale = photoTargetWH[0] / (float) maskFitWH[0];

        dragViewState.width = maskFitWH[0];
        dragViewState.height = maskFitWH[1];
        // Shifts the mask-sized box so its centre matches the area-fitted box. With widths 300 and
        // 600 the shift is (300 - 600) / 2 = -150; integer division truncates odd differences
        // toward zero.
        dragViewState.left = left + xy[0] + (photoTargetWH[0] - maskFitWH[0]) / 2;
        dragViewState.top = top + xy[1] + (photoTargetWH[1] - maskFitWH[1]) / 2;
        // The centre as a fraction of the mask, as the editor's states record it.
        dragViewState.centerX = (dragViewState.left - maskParams.left + dragViewState.width / 2f) / maskParams.width;
        dragViewState.centerY = (dragViewState.top - maskParams.top + dragViewState.height / 2f) / maskParams.height;
        return itemStates;
    }

    public static DragViewState getPhotoViewState(final String photoPath,
                                                  final DragLayout.MaskParams maskParams,
                                                  boolean customCroppedWithMask) {
        DragViewState dragViewState = new DragViewState();
        dragViewState.category = DragLayout.Category.Photo;
        dragViewState.scale = 1.0f;
        dragViewState.imagePath = photoPath;

        final int left = maskParams.left;
        final int top = maskParams.top;
        final int width = maskParams.width;
        final int height = maskParams.height;

        int[] photoSrcWH = BitmapUtil.getBitmapWidthAndHeightByUri(photoPath);
        int[] xy = new int[2];
        int[] photoTargetWH = DragLayout.getPhotoInitSize(photoSrcWH[0], photoSrcWH[1], width, height, xy, !customCroppedWithMask);

        dragViewState.width = photoTargetWH[0];
        dragViewState.height = photoTargetWH[1];
        dragViewState.left = left + xy[0];
        dragViewState.top = top + xy[1];
        // Records the centre as a fraction of the mask. Left 100, width 600, xy[0] of -50 and a
        // photo 700 wide give a state left of 50 and centerX = (50 - 100 + 350) / 600 = 0.5.
        dragViewState.centerX = (dragViewState.left - left + dragViewState.width / 2f) / width;
        dragViewState.centerY = (dragViewState.top - top + dragViewState.height / 2f) / height;
        return dragViewState;
    }


    public static DragViewState getPictureViewState(final String picPath,
                                                    final DragLayout.MaskParams maskParams,
                                                    boolean customCroppedWithMask) {
        final int left = maskParams.left;
        final int top = maskParams.top;
        final int width = maskParams.width;
        final int height = maskParams.height;

        final String bitmapPath = picPath;

        int[] photoSrcWH = BitmapUtil.getBitmapWidthAndHeightByUri(bitmapPath);
        int[] photoTargetWH = DragLayout.getStickerInitSize(photoSrcWH[0], photoSrcWH[1], width, height);

        // Centres the sticker on the mask: left 100, width 600 and a sticker 200 wide give 100 +
        // 300 - 100 = 300. The half width is integer-divided before the double arithmetic.
        int newLeft = (int) (left + (width * 0.5) - photoTargetWH[0] / 2);
        int newTop = (int) (top + (height * 0.5) - photoTargetWH[1] / 2);
        float initScale;
        if (customCroppedWithMask) {//居中裁剪
            // The cross-multiplication tests, without dividing, whether the source is relatively
            // taller than the mask. With cropping, a taller source is scaled by mask width over
            // sticker width, otherwise by height; the uncropped branch picks the opposite side.
            if (photoSrcWH[0] * height < photoSrcWH[1] * width) {
                initScale = width / (float) photoTargetWH[0];
            } else {
                initScale = height / (float) photoTargetWH[1];
            }
        } else {//非居中裁剪
            if (photoSrcWH[0] * height < photoSrcWH[1] * width) {
                initScale = height / (float) photoTargetWH[1];
            } else {
                initScale = width / (float) photoTargetWH[0];
            }
        }
        // Builds a Category.Sticker state at the centred position with initScale and the fitted
        // size; the other arguments are fixed values.
        return new DragViewState(-1L, "@|@|@", bitmapPath, null, null, null,
                null, null, null, 0, false, false, 0, DragLayout.Category.Sticker,
                newLeft, newTop, 0f, initScale,
                1, -1, photoTargetWH[0], photoTargetWH[1], false, null, null, null,
                null, null, null, 0.5f, 0.5f, false);
    }

}
