/*
 * Supplies two kinds of rows to the cloud result list: position 0 gets a CloudHeaderHolder and
 * every other position gets a CloudResultHolder, each built with the owning activity. The layout
 * resource ids serve as view types, so getViewHolder inflates directly from the viewType it
 * receives.
 */
package com.renvozo.meiyin.app.cloud;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renvozo.meiyin.R;
import com.renvozo.meiyin.app.cloud.model.CloudResultViewModel;
import com.renvozo.meiyin.widget.recyclerview.RecyclerBaseAdapter;
import com.renvozo.meiyin.widget.recyclerview.RecyclerBaseHolder;

/**
 * 云效果结果列表Adapter，第一项为头部视图，其余为推荐商品
 */
public class CloudResultAdapter extends RecyclerBaseAdapter<CloudResultViewModel> {
    private static final int ITEM_HEADER_TYPE = R.layout.meiyin_cloud_result_header;
    private static final int ITEM_RECOMMEND_TYPE = R.layout.meiyin_cloud_result_recommend_item;

    private MeiYinCloudResultActivity mActivity;
    private LayoutInflater mInflater;

    public CloudResultAdapter(MeiYinCloudResultActivity activity) {
        this.mActivity = activity;
        this.mInflater = LayoutInflater.from(activity);
    }

    @Override
    public int getItemViewType(int position) {
        // The header is chosen by position alone, so whatever item sits at index 0 is bound to the
        // header layout.
        if (position == 0) {
            return ITEM_HEADER_TYPE;
        }
        return ITEM_RECOMMEND_TYPE;
    }

    @Override
    protected RecyclerBaseHolder<CloudResultViewModel> getViewHolder(ViewGroup parent, int viewType) {
        // Any viewType other than the header id gets the recommend layout.
        if (viewType == ITEM_HEADER_TYPE) {
            View headerView = mInflater.inflate(ITEM_HEADER_TYPE, parent, false);
            return new CloudHeaderHolder(headerView, mActivity);
        }
        View recommendItemView = mInflater.inflate(ITEM_RECOMMEND_TYPE, parent, false);
        return new CloudResultHolder(recommendItemView, mActivity);
    }
}
