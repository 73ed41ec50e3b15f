/*
 * Shows one list in which the leading entries that carry customInfo become template items, the
 * first entry without customInfo takes the divider slot, and every later position becomes a goods
 * item. getItemViewType compares each position with getTemplateCount, and getViewHolder picks the
 * holder class from that type. Example: with data where customInfo is set only at indices 0 and 1,
 * positions 0 and 1 are templates, 2 is the divider and 3 onward are goods. onBindViewHolder logs
 * a goods-view event at most once per non-empty goodsId for the adapter's lifetime.
 */
package com.renvozo.meiyin.app.template.adapter;

import android.support.v4.util.ArraySet;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.renvozo.meiyin.MeiYin;
import com.renvozo.meiyin.R;
import com.renvozo.meiyin.app.template.TemplateUtil;
import com.renvozo.meiyin.app.template.ViewType;
import com.renvozo.meiyin.app.template.fragment.TemplateFragment;
import com.renvozo.meiyin.app.template.holder.GoodsDividerHolder;
import com.renvozo.meiyin.app.template.holder.GoodsHolder;
import com.renvozo.meiyin.app.template.holder.TemplateHolder;
import com.renvozo.meiyin.app.template.model.TemplateBean;
import com.renvozo.meiyin.widget.recyclerview.RecyclerBaseAdapter;
import com.renvozo.meiyin.widget.recyclerview.RecyclerBaseHolder;

import java.util.Set;

/**
 * 商品列表适配器
 */
public class GoodsListAdapter extends RecyclerBaseAdapter<TemplateBean> {
    private String mCategoryId;
    private String mCustomPicPath;
    /**
     * These are the goodsIds that have already been logged. The set is never cleared, so scrolling
     * back or rebinding does not log them again.
     */
    private Set<String> mEventGoodsIds;
    private TemplateFragment mFragment;

    public GoodsListAdapter(String categoryId, String customPicPath, TemplateFragment
            fragment) {
        mEventGoodsIds = new ArraySet<>();
        mCategoryId = categoryId;
        this.mCustomPicPath = customPicPath;
        this.mFragment = fragment;
    }


    @Override
    public int getItemViewType(int position) {
        // The count is recomputed by a linear scan on every call, so a change to the data shifts
        // the divider without any cached state.
        final int templateCount = getTemplateCount();
        if (position < templateCount) {
            return ViewType.TYPE_TEMPLATE;
        } else if (position > templateCount) {
            return ViewType.TYPE_GOODS;
        } else {
            return ViewType.TYPE_GOODS_DIVIDER;
        }
    }

    /**
     * 返回已有模版数量
     */
    public int getTemplateCount() {
        final int size = mData.size();
        for (int i = 0; i < size; i++) {
            final TemplateBean templateBean = mData.get(i);
            // Only the first null customInfo matters; later entries that do carry customInfo still
            // fall past the count and are shown as goods.
            if (templateBean.customInfo == null) {
                return i;
            }
        }
        return size;
    }

    @Override
    protected RecyclerBaseHolder<TemplateBean> getViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case ViewType.TYPE_GOODS:
                return GoodsHolder.newInstance(parent);
            case ViewType.TYPE_GOODS_DIVIDER:
                return GoodsDividerHolder.newInstance(parent);
            case ViewType.TYPE_TEMPLATE:
            // Any unknown type falls through to the template holder.
            default:
                // The holder receives the photo path current at creation, so setCustomPicPath only
                // reaches holders created afterwards.
                return new TemplateHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.meiyin_template_goods_list_template_item,
                                parent, false), mFragment, mCustomPicPath);
        }
    }

    @Override
    protected void onBindViewHolder(RecyclerBaseHolder<TemplateBean> holder, int position,
                                    TemplateBean data) {
        super.onBindViewHolder(holder, position, data);
        // The position sent is the adapter position, which counts the template and divider items
        // before the goods.
        if (!mEventGoodsIds.contains(data.goodsId) && !TextUtils.isEmpty(data.goodsId)) {
            mEventGoodsIds.add(data.goodsId);
            MeiYin.logEvent("meiyin_taoban_goods_view", TemplateUtil.getGoodsEventParams(data,
                    position, mCategoryId));
        }
    }

    /**
     * Holders that already exist keep the old path; only holders made later by getViewHolder pick
     * up this value.
     */
    public void setCustomPicPath(String customPicPath) {
        this.mCustomPicPath = customPicPath;
    }

}
