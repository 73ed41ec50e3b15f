/*
 * Chooses one camera size from a candidate list by passing it through an ordered chain of
 * SizeFilter instances and then picking a position, by percentage, in the surviving list. Each
 * filter sees only the previous filter's output, and a null or empty result anywhere ends the
 * chain, so pickSize falls back to the caller's default. Two filters are provided: one keeps sizes
 * above or below a width and height bound, the other keeps sizes matching the first usable aspect
 * ratio from a preference list.
 */
package com.renvozo.library.camera;

import android.support.annotation.Nullable;

import com.renvozo.library.camera.util.CameraLog;

import java.util.ArrayList;
import java.util.List;

/**
 * 相机尺寸筛选器，用来帮助从所有支持的尺寸中查找出想要的一个{@link MTCamera.CameraSize}。
 */
public class CameraSizePicker {

    private List<SizeFilter> filters = new ArrayList<>();

    private <Size extends MTCamera.CameraSize> Size selectSizeAt(List<Size> sizes, int factor) {
        if (sizes == null || sizes.isEmpty()) {
            return null;
        }
        int index = 0;
        if (sizes.size() != 1) {
            if (factor > 100) {
                factor = 100;
            } else if (factor < 0) {
                factor = 0;
            }
            int size = sizes.size();
            if (factor == 0) {
                index = 0;
            } else {
                // Maps the percentage to a 1-based rank and subtracts one. With 5 sizes, factor 50
                // gives ceil(2.5) - 1 = 2, factor 1 gives ceil(0.05) - 1 = 0 and factor 100 gives
                // 4, the last index. Clamping factor to 0..100 above keeps the index inside the
                // list.
                index = (int) Math.ceil(size * factor / 100f) - 1;
            }
        }
        return sizes.get(index);
    }

    /**
     * 按照添加的{@link SizeFilter}依次对候选的尺寸{@link MTCamera.CameraSize}进行过滤，再根据百分比从过滤结果中选择具体的尺寸。<br/>
     * 如果过滤结果为null或者为空，则返回默认尺寸。
     *
     * @param sizes 候选的尺寸列表
     * @param ratio 选择尺寸的百分比，取值范围为[0, 100]，超出范围时取边界值：<br/>
     *              0表示选择列表中的第一个尺寸；<br/>
     *              100表示选择列表中的最后一个尺寸。<br/>
     * @param size  默认尺寸
     * @return 最终选择的尺寸；未能选出时返回默认尺寸。
     */
    @Nullable
    public <Size extends MTCamera.CameraSize> Size pickSize(List<Size> sizes, int ratio, @Nullable Size size) {
        // The result is non-null whenever the filters leave a non-empty list, since selectSizeAt
        // returns null only for an empty list; every other path returns the default.
        List<Size> categorys = applyFilters(sizes);
        if (categorys != null) {
            if (!categorys.isEmpty()) {
                Size category = selectSizeAt(categorys, ratio);
                if (category != null) {
                    return category;
                }
            } else {
                return size;
            }
        }
        return size;
    }

    /**
     * 按照添加顺序依次用{@link SizeFilter}对候选的尺寸{@link MTCamera.CameraSize}进行过滤。<br/>
     * 如果候选列表为null或者为空，或者某个筛选器的结果为null或者为空，则返回null。
     *
     * @param sizes 候选的尺寸列表
     * @return 过滤结束之后的尺寸列表
     */
    @Nullable
    public <Size extends MTCamera.CameraSize> List<Size> applyFilters(List<Size> sizes) {
        // With no filters added, the input list object itself is returned unchanged; an empty
        // input gives null and a null input stays null.
        List<Size> categorys = sizes;
        if (categorys != null) {
            if (!categorys.isEmpty()) {
                for (int index = 0; index < filters.size(); index++) {
                    List<Size> result = filters.get(index).filter(categorys);
                    if (result == null || result.isEmpty()) {
                        categorys = null;
                        break;
                    }
                    categorys = result;
                }
            } else {
                return null;
            }
        }
        return categorys;
    }

    /**
     * 添加{@link SizeFilter}，后添加的筛选器会对前面筛选器的结果继续过滤。
     */
    public void addFilter(SizeFilter filter) {
        this.filters.add(filter);
    }

    /**
     * 尺寸筛选器的接口。
     */
    public interface SizeFilter {

        /**
         * 对当前可获取的尺寸进行筛选。
         * @param sizes 可选的尺寸列表
         * @return 最终筛选出的尺寸列表
         */
        <Size extends MTCamera.CameraSize> List<Size> filter(List<Size> sizes);
    }

    /**
     * 按尺寸范围筛选的筛选器。比如可以过滤掉比较小的预览大小，或者小的图片尺寸。
     */
    public static class SizeRangeFilter implements SizeFilter {

        private int height;
        private int width;
        private int mode; // 0: min size; otherwise: max size

        public SizeRangeFilter(int width, int height, int mode) {
            this.width = width;
            this.height = height;
            this.mode = mode;
        }

        @Override
        public <Size extends MTCamera.CameraSize> List<Size> filter(List<Size> sizes) {
            List<Size> filtered = new ArrayList<>();
            for (Size size : sizes) {
                // 尺寸的宽与限制的高比较，尺寸的高与限制的宽比较
                switch (mode) {
                    // Bounds are inclusive in both modes. For example, with width 720, height 1280
                    // and mode 0, sizes 1920x1080 and 1280x720 are kept and 960x540 is dropped.
                    // With any other mode, the same limits keep 1280x720 and 960x540.
                    case 0:
                        if (size.width >= height && size.height >= width) {
                            filtered.add(size);
                        }
                        break;
                    default:
                        if (size.width <= height && size.height <= width) {
                            filtered.add(size);
                        }
                        break;
                }
            }
            return filtered;
        }
    }

    /**
     * 按照宽高比({@link MTCamera.CameraSize#width}：{@link MTCamera.CameraSize#height})过滤的筛选器。
     */
    public static class AspectRatioFilter implements SizeFilter {

        private float[] ratios;

        public AspectRatioFilter(float... ratios) {
            this.ratios = ratios;
        }

        private boolean isRatioWithin(float widthHeightRatio, float target, float toleration) {
            return Math.abs(widthHeightRatio - target) <= toleration;
        }

        @Override
        public <Size extends MTCamera.CameraSize> List<Size> filter(List<Size> sizes) {
            List<Size> filtered = new ArrayList<>();
            if (ratios != null) {
                // Ratios are tried in the order given, and the first one that matches anything
                // wins, so later ratios act as fallbacks. For each ratio an exact match with zero
                // tolerance is tried before sizes within 0.05 are accepted. For example, a target
                // near 1.7778 accepts 854x480, whose ratio is about 1.7792.
                for (float ratio : ratios) {
                    for (Size size : sizes) {
                        if (isRatioWithin((float) size.width / size.height, ratio, 0)) {
                            filtered.add(size);
                        }
                    }
                    CameraLog.d("MTCameraSizePicker", "Filter exact sizes by aspect ratio: " + filtered);
                    if (filtered.isEmpty()) {
                        for (Size size : sizes) {
                            if (isRatioWithin((float) size.width / size.height, ratio, 0.05f)) {
                                filtered.add(size);
                            }
                        }
                        CameraLog.d("MTCameraSizePicker", "Filter near sizes by aspect ratio: " + filtered);
                    }
                    // filtered is still empty whenever the loop moves on to the next ratio,
                    // because a non-empty list returns here. A null ratios array or no match at
                    // all gives an empty list, which applyFilters treats as the end of the chain.
                    if (!filtered.isEmpty()) {
                        return filtered;
                    }
                }
            }
            return filtered;
        }
    }

}
