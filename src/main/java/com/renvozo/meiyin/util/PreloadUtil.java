/*
 * Builds Glide RecyclerView preloaders that fetch images ahead of scrolling, pairing Glide's
 * request manager for the given context with a model provider that maps adapter positions to image
 * URLs. The two short overloads pass zero width and height to the full one, which then uses a
 * view-based size provider instead of fixed dimensions. The nested abstract provider reads a flat
 * URL list first and an appendable list of per-position URL lists second. Subclasses supply the
 * Glide request for each URL.
 */
package com.renvozo.meiyin.util;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.ListPreloader;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.integration.recyclerview.RecyclerViewPreloader;
import com.bumptech.glide.util.FixedPreloadSizeProvider;
import com.bumptech.glide.util.ViewPreloadSizeProvider;
import com.renvozo.meiyin.MeiYin;

import java.util.Collections;
import java.util.List;

/**
 * <p>
 * RecyclerView 列表预加载工具类
 * </p>
 */
public class PreloadUtil {

    private static final String TAG = "PreloadUtil";
    private static final boolean DEBUG = MeiYin.isDebug();

    /**
     * 宽高均为此值时不使用固定尺寸进行预加载
     */
    public static final int DEFAULT_IMAGE_VIEW_SIZE = 0;

    /**
     * 默认预加载数量
     */
    public static final int MAX_PRELOAD_SIZE = 10;

    /**
     * imageSize is passed to the preloader as its maximum number of items to preload ahead, not as
     * a pixel size.
     */
    public static RecyclerViewPreloader<String> getRecyclerViewPreload(Context context,
                                                     int imageSize,
                                                     CustomPreloadModelProvider customPreloadModelProvider) {
        return getRecyclerViewPreload(context,
                customPreloadModelProvider,
                DEFAULT_IMAGE_VIEW_SIZE,
                DEFAULT_IMAGE_VIEW_SIZE,
                imageSize);
    }

    /**
     * Preloads up to MAX_PRELOAD_SIZE, that is 10 items, with view-based sizing.
     */
    public static RecyclerViewPreloader<String> getRecyclerViewPreload(Context context, CustomPreloadModelProvider customPreloadModelProvider) {
        return getRecyclerViewPreload(context,
                customPreloadModelProvider,
                DEFAULT_IMAGE_VIEW_SIZE,
                DEFAULT_IMAGE_VIEW_SIZE,
                MAX_PRELOAD_SIZE);
    }


    public static RecyclerViewPreloader<String> getRecyclerViewPreload(Context context,
                                                     CustomPreloadModelProvider customPreloadModelProvider,
                                                     int width,
                                                     int height,
                                                     int imageSize) {

        // Returns null for a finishing activity, so callers must check the result before attaching
        // it to a RecyclerView.
        if (context instanceof Activity) {
            if (((Activity) context).isFinishing()) {
                return null;
            }
        }

        ListPreloader.PreloadSizeProvider<String> sizeProvider;
        // Fixed sizing is chosen when either dimension is nonzero, so width 200 with height 0
        // still gives a FixedPreloadSizeProvider of 200 by 0.
        if (width != DEFAULT_IMAGE_VIEW_SIZE || height != DEFAULT_IMAGE_VIEW_SIZE) {
            sizeProvider = new FixedPreloadSizeProvider<>(width, height);
        } else {
            // This Glide provider takes its size from a view it is given, rather than from fixed
            // numbers.
            sizeProvider = new ViewPreloadSizeProvider<>();
        }

        return new RecyclerViewPreloader<>(
                Glide.with(context)
                , customPreloadModelProvider
                , sizeProvider
                , imageSize);
    }

    /**
     * 按位置提供预加载的图片地址：
     * 位置在 {@link #list} 范围内时使用 {@link #list} 中对应的地址，
     * 否则使用 {@link #lists} 中对应位置的子列表
     */
    public static abstract class CustomPreloadModelProvider implements ListPreloader.PreloadModelProvider<String> {

        /**
         * URLs indexed by adapter position; checked before lists.
         */
        List<String> list;
        /**
         * Per-position URL lists, indexed by the same absolute position as list, not offset by its
         * size.
         */
        List<List<String>> lists;

        public CustomPreloadModelProvider() {
        }

        /**
         * 通常用于不需要设置{@link #lists}参数，不需要对 {@link #lists} 应用预加载的情况
         */
        public CustomPreloadModelProvider(List<String> list) {
            this.list = list;
        }

        /**
         * 把整个信息流相对应的列表集合按顺序添加进来
         */
        public void appendList(List<List<String>> lists) {
            if (DEBUG) {
                TraceLog.i(TAG, "appendList lists = " + lists);
            }
            // Later pages are added in order, so positions keep counting across appends; the first
            // call keeps the caller's list object, and later appends add into that same list.
            if (this.lists != null) {
                this.lists.addAll(lists);
            } else {
                this.lists = lists;
            }
        }

        @NonNull
        @Override
        public List<String> getPreloadItems(int position) {
            if (DEBUG) {
                TraceLog.i(TAG, "getPreloadItems position = " + position);
            }

            // Within list's range an empty URL yields an empty result and does not fall back to
            // lists; for example, with list size 5, position 3 holding "" preloads nothing, while
            // position 7 reads lists.get(7).
            if (list != null && list.size() > position) {
                String url = list.get(position);
                if (!TextUtils.isEmpty(url)) {
                    //需要返回非NULL
                    return Collections.singletonList(url);
                }
            } else if (lists != null && lists.size() > position) {
                return lists.get(position);
            }
            // Glide requires a non-null list, so out-of-range positions and empty URLs get an
            // empty one.
            return Collections.emptyList();
        }

        @Override
        public abstract RequestBuilder getPreloadRequestBuilder(String item);
    }

}
