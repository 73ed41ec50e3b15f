/*
 * Pager adapter for an image banner that looks endless by reporting Integer.MAX_VALUE pages when
 * it has two or more items. Each page maps to an item by position modulo the list size. Pages are
 * ImageViews taken from a pool of four that destroyItem fills and instantiateItem reuses.
 * Subclasses supply each item's image URL and may register a click listener. A click reads the
 * item back from a view tag.
 */
package com.renvozo.meiyin.widget.viewpager;

import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.v4.util.Pools;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.renvozo.meiyin.R;
import com.renvozo.meiyin.app.common.activity.MeiYinBaseActivity;
import com.renvozo.meiyin.util.DimenUtil;
import com.renvozo.meiyin.util.ImageUrlUtil;

import java.util.List;

public abstract class ImageLoopAdapter<T> extends PagerAdapter implements View.OnClickListener {
    /**
     * getCount and getDataCount treat a null list as zero items.
     */
    private List<T> mData;
    private OnItemClickListener<T> mOnItemClickListener;
    /**
     * Keeps up to four released views for reuse; views released while it is full are not kept.
     */
    private Pools.Pool<ImageView> mImageViewPool = new Pools.SynchronizedPool<>(4);

    public ImageLoopAdapter(@NonNull List<T> data) {
        mData = data;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
        mImageViewPool.release((ImageView) object);
    }

    @Override
    public int getCount() {
        if (mData == null) {
            return 0;
        }
        // A single item gives one page and no looping; for example, three items give
        // Integer.MAX_VALUE pages.
        return mData.size() > 1 ? Integer.MAX_VALUE : mData.size();
    }

    public int getDataCount() {
        if (mData == null) {
            return 0;
        }
        return mData.size();
    }

    protected abstract String getImageUrl(T data);

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Pooled views keep the background and layout params set when they were created; only the
        // image, tag and listener are set again below.
        ImageView imageView = mImageViewPool.acquire();
        if (imageView == null) {
            imageView = new ImageView(container.getContext());
            final ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams
                    .MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            // 为防止加载中过程图片的缩放，给ImageView先填充一个白色的背景，填满屏幕宽度，即可去掉这个bug
            imageView.setBackgroundColor(Color.WHITE);
            imageView.setLayoutParams(lp);
        }
        container.addView(imageView);
        // For example, position 7 with three items shows item 1.
        final T entity = mData.get(position % mData.size());
        // Empty URLs and GIF URLs are loaded unchanged; any other URL is passed to
        // ImageUrlUtil.getMaxWidthImageUrl with the screen width.
        String url = TextUtils.isEmpty(getImageUrl(entity)) || getImageUrl(entity).endsWith(".gif") ?
                getImageUrl(entity) :
                ImageUrlUtil.getMaxWidthImageUrl(getImageUrl(entity),
                        DimenUtil.SCREEN_WIDTH, true);
        Glide.with(imageView)
                .load(url)
                .apply(RequestOptions.centerCropTransform()
                .placeholder(R.drawable.meiyin_template_list_banner_default_image_bg))
                .into(imageView);
        // onClick reads the item back from this tag id, so both places must use the same id.
        imageView.setTag(R.id.meiyin_image_loop_viewpager_item_info, entity);
        imageView.setOnClickListener(this);
        return imageView;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public void onClick(View v) {
        if (MeiYinBaseActivity.isProcessing(500)) {
            return;
        }
        final Object tag = v.getTag(R.id.meiyin_image_loop_viewpager_item_info);
        if (mOnItemClickListener != null) {
            //noinspection unchecked
            mOnItemClickListener.onItemClick(v, (T) tag);
        }
    }

    /**
     * Only subclasses can register the listener; without one, clicks do nothing.
     */
    protected void setOnItemClickListener(OnItemClickListener<T> onItemClickListener) {
        mOnItemClickListener = onItemClickListener;
    }

    public interface OnItemClickListener<T> {
        void onItemClick(View view, T data);
    }
}
