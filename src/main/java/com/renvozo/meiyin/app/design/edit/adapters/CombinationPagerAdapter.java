/*
 * Backs the material category pages with two horizontal combination lists: the page with category
 * -1 shows downloaded combinations, and every other page shares one list built on page 0's
 * materials. A click goes through setCombination, which either posts a DownloadCombinationEvent
 * and shows progress in the hot list, or posts a SetCombinationEvent for a combination that
 * already has stickers or a template. The clicked bean waits in mClickBean until selectCurrentItem
 * posts it and marks it selected. Selection lives in each inner adapter's mSelectedId, and a
 * holder reads both values, so the setters put -1 in one list whenever the other holds a real id.
 */
package com.renvozo.meiyin.app.design.edit.adapters;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.renvozo.library.util.network.NetworkUtils;
import com.renvozo.meiyin.MeiYin;
import com.renvozo.meiyin.R;
import com.renvozo.meiyin.app.design.edit.EditFragment;
import com.renvozo.meiyin.app.design.edit.event.DownloadCombinationEvent;
import com.renvozo.meiyin.app.design.edit.event.SetCombinationEvent;
import com.renvozo.meiyin.app.design.edit.model.MaterialPageBean;
import com.renvozo.meiyin.app.design.edit.widget.DesignProgressBar;
import com.renvozo.meiyin.bean.CombinationBean;
import com.renvozo.meiyin.util.CollectionUtils;
import com.renvozo.meiyin.widget.recyclerview.RecyclerBaseAdapter;
import com.renvozo.meiyin.widget.recyclerview.RecyclerBaseHolder;
import com.renvozo.meiyin.widget.toast.CustomToast;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class CombinationPagerAdapter extends MaterialViewPagerAdapter<CombinationBean> implements RecyclerBaseAdapter.OnItemClickListener<CombinationBean> {
    /**
     * Both lists report clicks to this object; the hot adapter is shared by every page other than
     * the download page.
     */
    private CombinationRecyclerAdapter mDownloadAdapter = new CombinationRecyclerAdapter();
    private CombinationRecyclerAdapter mHotAdapter = new CombinationRecyclerAdapter();
    private RecyclerView mDownloadRecyclerView;
    /**
     * Bean of the latest setCombination call that got past the already-selected check;
     * selectCurrentItem consumes it and then clears it.
     */
    private CombinationBean mClickBean;
    private final String mGoodsId;
    /**
     * Created once and then reused, so CombinationRecyclerAdapter can recognise it by identity and
     * give it the no-data view type.
     */
    private CombinationBean mNoDataBean;

    public CombinationPagerAdapter(List<MaterialPageBean<CombinationBean>> pageBean, String goodsId) {
        super(pageBean);
        mGoodsId = goodsId;

        mDownloadAdapter.setOnItemClickListener(this);
        mHotAdapter.setOnItemClickListener(this);

        // The hot adapter holds page 0's own list, so items that updateHotData appends there show
        // up after a notify.
        mHotAdapter.setData(pageBean.get(0).materialList);
    }

    /**
     * 自动选择组合
     */
    public boolean autoApplyCombination(int combinationId, boolean checkNetwork) {
        // Only the download list is searched. A match is applied with needDownload set to
        // !checkNetwork (checkNetwork true passes false), and the return value tells whether any
        // id matched.
        int count = mDownloadAdapter.getItemCount();
        if (count > 0) {
            for (int i = 0; i < count; i++) {
                CombinationBean bean = mDownloadAdapter.getItem(i);
                if (bean.id == combinationId) {
                    setCombination(i, bean, !checkNetwork);
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    protected RecyclerView.Adapter getRecyclerViewAdapter(MaterialPageBean<CombinationBean> pageBean) {
        if (pageBean.categoryId == -1) {
            return mDownloadAdapter;
        } else {
            return mHotAdapter;
        }
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        RecyclerView view = (RecyclerView) super.instantiateItem(container, position);
        // Position 1 is taken as the download page. mDownloadRecyclerView stays null until that
        // page has been instantiated, and updateDownloadData skips it until then.
        if (position == 1) {
            mDownloadRecyclerView = view;
        }
        return view;
    }

    @Override
    public void onItemClick(View view, int pos, CombinationBean data) {
        // Clicks from either list arrive here with needDownload true. The logged value joins the
        // goods id and the combination id, so goods "g1" with combination 7 logs "g1-7".
        setCombination(pos, data, true);
        MeiYin.logEvent(data.isDownload ? "mtdz_design_combo_download_click" : "mtdz_design_combo_hot_package_click",
                "商品-组合IDs", mGoodsId + "-" + data.id);
    }

    public void onSelectCombinationBean(CombinationBean bean) {
        // A null bean clears both lists; otherwise the bean's id goes to the list named by
        // isDownload and the other list gets -1.
        if (bean == null) {
            mHotAdapter.mSelectedId = mDownloadAdapter.mSelectedId = -1;
        } else {
            if (!bean.isDownload) {
                mDownloadAdapter.mSelectedId = -1;
                mHotAdapter.mSelectedId = bean.id;
            } else {
                mDownloadAdapter.mSelectedId = bean.id;
                mHotAdapter.mSelectedId = -1;
            }
        }
        // Both lists rebind because a holder in either list reads both selected ids.
        mHotAdapter.notifyDataSetChanged();
        mDownloadAdapter.notifyDataSetChanged();
    }

    /**
     * Works like onSelectCombinationBean, but isHot picks the list instead of the bean's
     * isDownload flag.
     */
    public void restoreSelectedState(int id, boolean isHot) {
        if (isHot) {
            mHotAdapter.mSelectedId = id;
            mDownloadAdapter.mSelectedId = -1;
        } else {
            mHotAdapter.mSelectedId = -1;
            mDownloadAdapter.mSelectedId = id;
        }
        mHotAdapter.notifyDataSetChanged();
        mDownloadAdapter.notifyDataSetChanged();
    }

    public void selectCurrentItem() {
        // Does nothing unless setCombination stored a bean since the last call; clearing it
        // afterwards turns a second call into a no-op.
        if (mClickBean == null) return;
        EventBus.getDefault().post(new SetCombinationEvent(mClickBean));
        onSelectCombinationBean(mClickBean);
        mClickBean = null;
    }

    public void setCombination(int pos, CombinationBean data, boolean needDownload) {
        // Tapping the combination that is already selected in its own list is ignored, so no event
        // is posted for it again.
        if (data.isDownload && data.id == mDownloadAdapter.mSelectedId || !data.isDownload && data.id == mHotAdapter.mSelectedId) {
            return;
        }
        mClickBean = data;
        // A bean with neither stickers nor a template has not been downloaded yet; with no
        // network, only a toast is shown.
        if (CollectionUtils.isEmpty(data.stickerList) && data.templateBean == null) {// 没有下载过
            if (!NetworkUtils.isNetworkAvailable(MeiYin.getApplication())) {
                CustomToast.getInstance().show(R.string.meiyin_error_network_toast);
            } else {
                // Progress 0 makes bindData show the progress bar at once, before any progress
                // update arrives.
                data.progress = 0;
                EventBus.getDefault().post(new DownloadCombinationEvent(data));
                // Only the hot list is redrawn here, by looking up the holder through its stable
                // item id.
                updateDownloadProgress(data);
            }
        } else {
            // A bean with stickers but no template is marked selected right away; a bean with a
            // template is not marked selected here.
            if (data.templateBean == null) {
                onSelectCombinationBean(data);
            }
            EventBus.getDefault().post(new SetCombinationEvent(data, needDownload));
        }

        // Scrolls the clicked position into view in the list the bean belongs to.
        EditFragment.smoothScrollToPosition(pos, data.isDownload ? mDownloadRecyclerView : mHotRecyclerView);
    }

    public void setNoDownloadData() {
        // Takes the spacing decoration off so the single no-data tip is laid out without it;
        // updateDownloadData adds it back.
        if (mDownloadRecyclerView != null && mDownloadRecyclerView.getItemDecorationCount() > 0) {
            mDownloadRecyclerView.removeItemDecorationAt(0);
        }
        if (mNoDataBean == null) {
            mNoDataBean = new CombinationBean();
        }
        List<CombinationBean> datas = new ArrayList<>(1);
        datas.add(mNoDataBean);
        mDownloadAdapter.setData(datas);
        mDownloadAdapter.notifyDataSetChanged();
    }

    public void updateDownloadData(List<CombinationBean> datas) {
        // A null list is ignored, so the current download data, including a no-data entry, stays
        // in place.
        if (datas != null) {
            mDownloadAdapter.setData(datas);
            mDownloadAdapter.notifyDataSetChanged();
            // Added only when absent, so repeated updates never stack the same decoration.
            if (mDownloadRecyclerView != null && mDownloadRecyclerView.getItemDecorationCount() == 0) {
                mDownloadRecyclerView.addItemDecoration(mItemDecoration);
            }
        }
    }

    public void updateDownloadProgress(CombinationBean bean) {
        if (mHotRecyclerView != null) {
            // This lookup depends on CombinationRecyclerAdapter using bean.id as a stable id; a
            // bean that is not laid out has no holder and is skipped.
            CombinationHolder holder = (CombinationHolder) mHotRecyclerView.findViewHolderForItemId(bean.id);
            if (holder != null) {
                holder.bindData(bean, holder.getLayoutPosition());
            }
        }
    }

    class CombinationHolder extends RecyclerBaseHolder<CombinationBean> {
        private ImageView mImageView;
        private View mDownloadIcon;
        private DesignProgressBar mProgressBar;
        private View mTemplateSelectedView;

        CombinationHolder(View itemView) {
            super(itemView);
            mImageView = (ImageView) itemView.findViewById(R.id.meiyin_design_edit_item_iv);
            mDownloadIcon = itemView.findViewById(R.id.meiyin_design_edit_item_download_iv);
            mProgressBar = (DesignProgressBar) itemView.findViewById(R.id.meiyin_design_edit_item_pb);
            mTemplateSelectedView = itemView.findViewById(R.id.meiyin_design_edit_item_selected);
        }

        @Override
        public void bindData(CombinationBean data, int position) {
            // Progress picks the overlay: 100 hides both views, other non-negative values show the
            // bar, and a negative value shows the download icon, except for id 0, which gets the
            // no-template drawable instead.
            if (data.progress == 100) {
                mDownloadIcon.setVisibility(View.GONE);
                mProgressBar.setVisibility(View.GONE);
            } else if (data.progress >= 0) {
                mDownloadIcon.setVisibility(View.GONE);
                mProgressBar.setVisibility(View.VISIBLE);
                mProgressBar.setProgress(data.progress);
            } else if (data.id == 0) {
                mDownloadIcon.setVisibility(View.GONE);
                mProgressBar.setVisibility(View.GONE);
                // Loaded through Glide so a pending thumbnail request on this recycled view is replaced.
                Glide.with((Activity) itemView.getContext()).load(R.drawable.meiyin_custom_edit_template_none).into(mImageView);
            } else {
                mDownloadIcon.setVisibility(View.VISIBLE);
                mProgressBar.setVisibility(View.GONE);
            }
            boolean selected;
            // When both lists hold selection 0, only the id-0 entry is marked; otherwise
            // isDownload picks which list's selection is compared.
            if (mDownloadAdapter.mSelectedId == 0 && mHotAdapter.mSelectedId == 0) {
                //如果用户没有选择个性定制
                selected = data.id == 0;
            } else if (data.isDownload) {
                selected = mDownloadAdapter.mSelectedId == data.id;
            } else {
                selected = mHotAdapter.mSelectedId == data.id;
            }
            mTemplateSelectedView.setVisibility(selected ? View.VISIBLE : View.GONE);
            // Id 0 never loads a thumbnail; its image is set only in the negative-progress branch
            // above.
            if (data.id != 0) {
                Glide.with((Activity) itemView.getContext()).load(data.thumbnail).into(mImageView);
            }
        }
    }

    class NoDataHolder extends RecyclerBaseHolder<CombinationBean> {
        NoDataHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void bindData(CombinationBean data, int position) {
        }
    }

    class CombinationRecyclerAdapter extends RecyclerBaseAdapter<CombinationBean> {
        /**
         * Combination id shown as selected in this list; the outer adapter writes it directly and
         * uses -1 to clear it.
         */
        private int mSelectedId;

        CombinationRecyclerAdapter() {
            super();
            // Stable ids let updateDownloadProgress find a holder by combination id.
            setHasStableIds(true);
        }

        @Override
        public int getItemViewType(int position) {
            CombinationBean bean = getItem(position);
            // An identity check, so only the bean built in setNoDownloadData gets view type 1 and
            // the tip layout.
            if (mNoDataBean != null && bean == mNoDataBean) {
                return 1;
            }
            return super.getItemViewType(position);
        }

        @Override
        public long getItemId(int position) {
            CombinationBean bean = getItem(position);
            return bean.id;
        }

        @Override
        protected RecyclerBaseHolder<CombinationBean> getViewHolder(ViewGroup parent, int viewType) {
            // View type 0 inflates a material item; any other type gets the no-data tip.
            if (viewType == 0) {
                View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.meiyin_design_edit_material_item, parent, false);
                return new CombinationHolder(itemView);
            } else {
                View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.meiyin_design_edit_no_material_tip, parent, false);
                return new NoDataHolder(itemView);
            }
        }

        @Override
        public void setData(List<CombinationBean> datas) {
            if (datas != null && datas.size() > 0) {
                for (CombinationBean bean : datas) {
                    // Beans flagged as downloaded, or already holding stickers or a template, get
                    // progress 100, so bindData hides both the icon and the bar.
                    if (bean.isDownload || bean.stickerList != null || bean.templateBean != null) {
                        bean.progress = 100;
                    }
                }
            }
            // Nothing is notified here; callers call notifyDataSetChanged themselves.
            mData = datas;
        }
    }
}
