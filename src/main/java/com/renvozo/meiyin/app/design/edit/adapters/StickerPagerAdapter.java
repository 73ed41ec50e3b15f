/*
 * Builds the sticker pages of a material pager. Each page is a two-row horizontal grid whose row
 * adapter is taken from a small pool and returned to it when the page is destroyed. Each row shows
 * a thumbnail plus either a download icon or a progress bar, chosen from the bean's progress
 * value. Tapping a sticker that is neither from downloads nor fully fetched first needs a network
 * connection, and a not-started sticker (-1) is moved to 0. The tap then posts a ClickStickerEvent
 * on the default EventBus and logs an analytics event. updateDownloadProgress lets download code
 * rebind one row of the hot list by its stable id.
 */
package com.renvozo.meiyin.app.design.edit.adapters;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.util.Pools;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.renvozo.library.util.network.NetworkUtils;
import com.renvozo.meiyin.MeiYin;
import com.renvozo.meiyin.R;
import com.renvozo.meiyin.app.design.edit.event.ClickStickerEvent;
import com.renvozo.meiyin.app.design.edit.model.MaterialPageBean;
import com.renvozo.meiyin.app.design.edit.widget.DesignProgressBar;
import com.renvozo.meiyin.bean.StickerOrTemplateBean;
import com.renvozo.meiyin.util.DeviceUtil;
import com.renvozo.meiyin.util.SDCardUtil;
import com.renvozo.meiyin.widget.recyclerview.RecyclerBaseAdapter;
import com.renvozo.meiyin.widget.recyclerview.RecyclerBaseHolder;
import com.renvozo.meiyin.widget.toast.CustomToast;

import java.io.File;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class StickerPagerAdapter extends MaterialViewPagerAdapter<StickerOrTemplateBean> {
    /**
     * Holds up to four idle row adapters so pages can reuse them. acquire returns null when the
     * pool is empty, and release returns false when it already holds four, in which case the
     * adapter is simply dropped.
     */
    private Pools.Pool<StickerRecyclerAdapter> mRecyclerViewAdapter = new Pools.SynchronizedPool<>(4);

    public StickerPagerAdapter(List<MaterialPageBean<StickerOrTemplateBean>> data) {
        super(data);
        mDecorationSpacing = DeviceUtil.dip2px(5.0f);
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        super.destroyItem(container, position, object);
        // Only pages built as RecyclerViews carry a pooled adapter. Its click listener stays
        // attached, so the next page that acquires it needs only new data.
        if (object instanceof RecyclerView) {
            RecyclerView recyclerView = (RecyclerView) object;
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                mRecyclerViewAdapter.release((StickerRecyclerAdapter) recyclerView.getAdapter());
            }
        }
    }

    @Override
    protected RecyclerView.LayoutManager getLayoutManager(Context context) {
        // two rows, scrolling horizontally
        return new GridLayoutManager(context, 2, GridLayoutManager.HORIZONTAL, false);
    }

    @Override
    protected RecyclerView.Adapter getRecyclerViewAdapter(MaterialPageBean<StickerOrTemplateBean> data) {
        // A pooled adapter already has its click listener, so the listener is attached only when a
        // new adapter is created here.
        StickerRecyclerAdapter adapter = mRecyclerViewAdapter.acquire();
        if (adapter == null) {
            adapter = new StickerRecyclerAdapter();
            adapter.setOnItemClickListener((itemView, position, sticker) -> {
                // Downloaded stickers and ones at 100 are local and skip this check; the others
                // need the network. Example: a sticker at progress -1 with the network up becomes
                // 0 and its row is rebound to show the bar, while one at 40 goes straight on to
                // the event.
                if (!sticker.isFromDownload && sticker.progress != 100) {
                    if (!NetworkUtils.isNetworkAvailable(itemView.getContext())) {
                        CustomToast.getInstance().show(R.string.meiyin_error_network_toast);
                        return;
                    } else if (sticker.progress == -1) {
                        sticker.progress = 0;
                        updateDownloadProgress(sticker);
                    }
                }
                EventBus.getDefault().post(new ClickStickerEvent(sticker));
                if (sticker.isFromDownload) {
                    MeiYin.logEvent("mtdz_design_stickers_download_click", "贴纸包ID", String.valueOf(sticker.parentId));
                } else {
                    MeiYin.logEvent("mtdz_design_stickers_hot_click", "贴纸ID", String.valueOf(sticker.id));
                }
            });
        }
        adapter.setData(data.materialList);
        return adapter;
    }

    /**
     * Scans the pages in order and returns the index of the first one with the given category id,
     * or -1 when none has it.
     */
    public int getItemPosition(int categoryId) {
        for (int i = 0; i < getCount(); i++) {
            if (getItem(i).categoryId == categoryId) {
                return i;
            }
        }
        return -1;
    }

    public void updateDownloadProgress(StickerOrTemplateBean data) {
        if (mHotRecyclerView != null) {
            // The lookup by item id works because StickerRecyclerAdapter uses stable ids equal to
            // the bean id. Only the hot page's view is searched, and a row that is off screen
            // yields null and is bound normally later.
            StickerHolder viewHolder = (StickerHolder) mHotRecyclerView.findViewHolderForItemId(data.id);
            if (viewHolder != null) {
                viewHolder.bindData(data, viewHolder.getLayoutPosition());
            }
        }
    }

    static class StickerHolder extends RecyclerBaseHolder<StickerOrTemplateBean> {
        private ImageView mImageView;
        private View mDownloadIcon;
        private DesignProgressBar mProgressBar;

        StickerHolder(View itemView) {
            super(itemView);
            mImageView = itemView.findViewById(R.id.meiyin_design_edit_sticker_item_iv);
            mDownloadIcon = itemView.findViewById(R.id.meiyin_design_edit_sticker_download_view);
            mProgressBar = itemView.findViewById(R.id.meiyin_design_edit_sticker_pb);
        }

        /**
         * Progress 100 hides both indicators, 0 to 99 shows the bar at that value, and any
         * negative value shows the download icon instead. The item view's context is cast to
         * Activity for Glide, so rows must live inside an Activity.
         */
        @Override
        public void bindData(StickerOrTemplateBean data, int position) {
            if (data.progress == 100) {
                mDownloadIcon.setVisibility(View.GONE);
                mProgressBar.setVisibility(View.GONE);
            } else if (data.progress >= 0) {
                mDownloadIcon.setVisibility(View.GONE);
                mProgressBar.setVisibility(View.VISIBLE);
                mProgressBar.setProgress(data.progress);
            } else {
                mDownloadIcon.setVisibility(View.VISIBLE);
                mProgressBar.setVisibility(View.GONE);
            }

            Glide.with((Activity) itemView.getContext()).load(data.thumbnail).into(mImageView);
        }
    }

    static class StickerRecyclerAdapter extends RecyclerBaseAdapter<StickerOrTemplateBean> {
        StickerRecyclerAdapter() {
            setHasStableIds(true);
        }

        @Override
        public long getItemId(int position) {
            return getItem(position).id;
        }

        @Override
        protected StickerHolder getViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.meiyin_design_edit_sticker_item,
                    parent, false);
            return new StickerHolder(itemView);
        }

        /**
         * Marks a bean as available (progress 100) when it is from downloads or its sticker file
         * already exists; other beans keep their progress. localPath is computed and stored only
         * for non-downloaded beans, because || stops after a true isFromDownload. A null list is
         * stored as is.
         */
        @Override
        public void setData(List<StickerOrTemplateBean> data) {
            if (data != null) {
                for (StickerOrTemplateBean stickerOrTemplateBean : data) {
                    if (stickerOrTemplateBean.isFromDownload
                            || new File(stickerOrTemplateBean.localPath = SDCardUtil.getStickerPath(stickerOrTemplateBean.preview))
                                    .exists()) {
                        stickerOrTemplateBean.progress = 100;
                    }
                }
            }
            this.mData = data;
        }
    }

}
