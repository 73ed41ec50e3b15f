/*
 * Drives the template pages of a material pager with two shared row adapters: one for the
 * downloaded page (category id -1) and one reused by every other page, whose first row is a "none"
 * choice with id 0. Each adapter keeps an mSelectedId, and every row reads both values to decide
 * whether it shows the selected marker. A tap goes through onItemClick to setTemplate, which
 * checks the network for undownloaded hot templates, scrolls to the row and posts a
 * ClickTemplateEvent. setTemplate also remembers the bean, so a later selectCurrentItem can post
 * the confirming event and move the selection. When no downloads exist, a single placeholder bean
 * switches the downloaded list to a tip view.
 */
package com.renvozo.meiyin.app.design.edit.adapters;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.renvozo.library.util.network.NetworkUtils;
import com.renvozo.meiyin.MeiYin;
import com.renvozo.meiyin.R;
import com.renvozo.meiyin.app.design.edit.EditFragment;
import com.renvozo.meiyin.app.design.edit.event.ClickTemplateEvent;
import com.renvozo.meiyin.app.design.edit.model.MaterialPageBean;
import com.renvozo.meiyin.app.design.edit.widget.DesignProgressBar;
import com.renvozo.meiyin.bean.StickerOrTemplateBean;
import com.renvozo.meiyin.util.CollectionUtils;
import com.renvozo.meiyin.util.SDCardUtil;
import com.renvozo.meiyin.widget.recyclerview.RecyclerBaseAdapter;
import com.renvozo.meiyin.widget.recyclerview.RecyclerBaseHolder;
import com.renvozo.meiyin.widget.toast.CustomToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class TemplatePagerAdapter extends MaterialViewPagerAdapter<StickerOrTemplateBean>
        implements RecyclerBaseAdapter.OnItemClickListener<StickerOrTemplateBean> {

    /**
     * Both adapters live as long as this pager and are handed to pages by getRecyclerViewAdapter
     * instead of being created per page. This class is the click listener of both.
     */
    private TemplateRecyclerAdapter mDownloadAdapter = new TemplateRecyclerAdapter();
    private TemplateRecyclerAdapter mHotAdapter = new TemplateRecyclerAdapter();
    private RecyclerView mDownloadRecyclerView;
    /**
     * Bean from the last setTemplate call, kept until selectCurrentItem consumes it.
     */
    private StickerOrTemplateBean mClickBean;
    /**
     * One placeholder reused across setNoDownloadData calls; rows are matched to it by reference.
     */
    private StickerOrTemplateBean mNoDataBean;
    private String mGoodsId;

    public TemplatePagerAdapter(List<MaterialPageBean<StickerOrTemplateBean>> materialCategoryList, String goodsId) {
        super(materialCategoryList);
        mGoodsId = goodsId;
        mDownloadAdapter.setOnItemClickListener(this);
        mHotAdapter.setOnItemClickListener(this);
        //添加"无"的选项
        mHotAdapter.setData(materialCategoryList.get(0).materialList);
    }

    /**
     * 自动选择模板
     * @return 是否选择模板成功
     */
    public boolean autoApplyTemplate(int autoApplyTemplateId, boolean isDownloadedTemplate) {
        // Only the downloaded list is searched. selectCurrentTemplate is passed as
        // !isDownloadedTemplate, so for a downloaded template the posted event carries false.
        // Returns false when the list is empty or no row has the id.
        int itemCount = mDownloadAdapter.getItemCount();
        if (itemCount > 0) {
            for (int i = 0; i < itemCount; i++) {
                StickerOrTemplateBean item = mDownloadAdapter.getItem(i);
                if (item.id == autoApplyTemplateId) {
                    setTemplate(i, item, !isDownloadedTemplate);
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    protected RecyclerView.Adapter getRecyclerViewAdapter(MaterialPageBean<StickerOrTemplateBean> data) {
        // category id -1 is the downloaded page
        if (data.categoryId == -1) {
            return mDownloadAdapter;
        }
        return mHotAdapter;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        RecyclerView recyclerView = (RecyclerView) super.instantiateItem(container, position);
        // Page 1 is taken as the downloaded page. mDownloadRecyclerView stays null until that page
        // is built, and updateDownloadData skips it until then.
        if (position == 1) {
            mDownloadRecyclerView = recyclerView;
        }
        return recyclerView;
    }

    @Override
    public void onItemClick(View itemView, int position, StickerOrTemplateBean model) {
        // A tap on the row already selected in its own list does nothing, so no event or analytics
        // is sent twice.
        if ((model.isFromDownload && model.id == mDownloadAdapter.mSelectedId)
                || (!model.isFromDownload && model.id == mHotAdapter.mSelectedId)) {
            return;
        }

        setTemplate(position, model, true);

        if (model.isFromDownload) {
            MeiYin.logEvent("mtdz_design_template_download_click", "商品-模板IDs", mGoodsId + "-" + model.id);
        } else {
            MeiYin.logEvent("mtdz_design_template_hot_package_click", "商品-模板IDs", mGoodsId + "-" + model.id);
        }
    }

    /**
     * Puts the selection in one list and -1 in the other. Example: template 12 from downloads
     * gives download 12 and hot -1, so only the downloaded row with id 12 is marked. Id 0 sets
     * both lists to 0, which TemplateHolder reads as "mark the none rows". Both lists are
     * refreshed because a row's marker depends on both values.
     */
    public void onSelectTemplate(int templateId, boolean isDownloadedTemplate) {
        // 模版id为0代表不选模版
        if (templateId == 0) {
            mHotAdapter.mSelectedId = templateId;
            mDownloadAdapter.mSelectedId = mHotAdapter.mSelectedId;
        } else if (isDownloadedTemplate) {
            mDownloadAdapter.mSelectedId = templateId;
            mHotAdapter.mSelectedId = -1;
        } else {
            mDownloadAdapter.mSelectedId = -1;
            mHotAdapter.mSelectedId = templateId;
        }

        mHotAdapter.notifyDataSetChanged();
        mDownloadAdapter.notifyDataSetChanged();
    }

    public void onSelectTemplate(StickerOrTemplateBean model) {
        onSelectTemplate(model.id, model.isFromDownload);
    }

    /**
     * Leaves the same state as onSelectTemplate with id 0: both lists mark their "none" row.
     */
    public void onTemplateRemoved() {
        mHotAdapter.mSelectedId = 0;
        mDownloadAdapter.mSelectedId = mHotAdapter.mSelectedId;

        mHotAdapter.notifyDataSetChanged();
        mDownloadAdapter.notifyDataSetChanged();
    }

    /**
     * Unlike onSelectTemplate, id 0 gets no special case here. Restoring 0 with isHot gives hot 0
     * and download -1 rather than 0 in both, so the both-zero rule in TemplateHolder does not
     * apply.
     */
    public void restoreSelectedState(int templateId, boolean isHot) {
        if (isHot) {
            mHotAdapter.mSelectedId = templateId;
            mDownloadAdapter.mSelectedId = -1;
        } else {
            mHotAdapter.mSelectedId = -1;
            mDownloadAdapter.mSelectedId = templateId;
        }
        mDownloadAdapter.notifyDataSetChanged();
        mHotAdapter.notifyDataSetChanged();
    }

    /**
     * Does nothing unless setTemplate has stored a bean since the last call. Clearing the bean
     * afterwards makes a second call a no-op.
     */
    public void selectCurrentItem() {
        if (mClickBean == null) {
            return;
        }

        EventBus.getDefault().post(new ClickTemplateEvent(mClickBean));
        onSelectTemplate(mClickBean);

        mClickBean = null;
    }

    /**
     * Removes the spacing decoration added by updateDownloadData so the single tip row is not
     * offset. Because the list's first item is mNoDataBean, setData adds no "none" row, and
     * getItemViewType maps the row to the tip layout.
     */
    public void setNoDownloadData() {
        if (mDownloadRecyclerView != null && mDownloadRecyclerView.getItemDecorationCount() > 0) {
            mDownloadRecyclerView.removeItemDecorationAt(0);
        }

        if (mNoDataBean == null) {
            mNoDataBean = new StickerOrTemplateBean();
        }

        List<StickerOrTemplateBean> noDownloadList = new ArrayList<>(1);

        noDownloadList.add(mNoDataBean);

        mDownloadAdapter.setData(noDownloadList);
        mDownloadAdapter.notifyDataSetChanged();
    }

    /**
     * Downloaded beans and the "none" row (id 0) skip the network check. A hot template below 100
     * with no network shows a toast and stops before scrolling or posting. A not-started template
     * (-1) is moved to 0 and its row is rebound so the bar appears at once.
     */
    public void setTemplate(int position, StickerOrTemplateBean model, boolean selectCurrentTemplate) {
        mClickBean = model;

        RecyclerView recyclerView;
        if (model.isFromDownload) {
            recyclerView = mDownloadRecyclerView;
        } else {
            recyclerView = mHotRecyclerView;
            if (model.id != 0) {
                if (model.progress != 100 && !NetworkUtils.isNetworkAvailable(MeiYin.getApplication())) {
                    CustomToast.getInstance().show(R.string.meiyin_error_network_toast);
                    return;
                } else if (model.progress == -1) {
                    model.progress = 0;
                    updateDownloadProgress(model);
                }
            }
        }

        EditFragment.smoothScrollToPosition(position, recyclerView);
        EventBus.getDefault().post(new ClickTemplateEvent(model, selectCurrentTemplate));
    }

    /**
     * A null list is ignored. The decoration is added only when none is present, so repeated calls
     * don't stack spacing; setNoDownloadData removes it again.
     */
    public void updateDownloadData(List<StickerOrTemplateBean> templateList) {
        if (templateList != null) {
            mDownloadAdapter.setData(templateList);
            mDownloadAdapter.notifyDataSetChanged();
            if (mDownloadRecyclerView != null && mDownloadRecyclerView.getItemDecorationCount() == 0) {
                mDownloadRecyclerView.addItemDecoration(mItemDecoration);
            }
        }
    }

    /**
     * Searches only the hot list, using the stable item id. Rows that are off screen return null
     * and are skipped.
     */
    public void updateDownloadProgress(StickerOrTemplateBean data) {
        if (mHotRecyclerView != null) {
            TemplateHolder viewHolder = (TemplateHolder) mHotRecyclerView.findViewHolderForItemId(data.id);
            if (viewHolder != null) {
                viewHolder.bindData(data, viewHolder.getLayoutPosition());
            }
        }
    }

    @Override
    public void updateHotData(List<StickerOrTemplateBean> templateList) {
        // A null or empty list is ignored, keeping the current rows.
        if (!CollectionUtils.isEmpty(templateList)) {
            mHotAdapter.setData(templateList);
            mHotAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Declared as an inner class, not a static one, because view types and holders read
     * mNoDataBean and both adapters' mSelectedId.
     */
    class TemplateRecyclerAdapter extends RecyclerBaseAdapter<StickerOrTemplateBean> {
        /**
         * 0 means "none" is chosen, -1 means the selection is in the other list, and any other
         * value is the selected template id.
         */
        private int mSelectedId;

        TemplateRecyclerAdapter() {
            setHasStableIds(true);
        }

        @Override
        public long getItemId(int position) {
            return getItem(position).id;
        }

        @Override
        public int getItemViewType(int position) {
            // Type 1 selects the tip layout in getViewHolder. The match is by reference, so an
            // equal bean built elsewhere is still a normal row.
            if (mNoDataBean != null && getItem(position) == mNoDataBean) {
                return 1;
            }
            return super.getItemViewType(position);
        }

        @Override
        protected RecyclerBaseHolder<StickerOrTemplateBean> getViewHolder(ViewGroup parent, int viewType) {
            if (viewType == 0) {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.meiyin_design_edit_material_item, parent, false);
                return new TemplateHolder(view);
            }

            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.meiyin_design_edit_no_material_tip, parent, false);
            return new NoDataHolder(view);
        }

        @Override
        public void setData(List<StickerOrTemplateBean> data) {
            if (!CollectionUtils.isEmpty(data)) {
                for (StickerOrTemplateBean bean : data) {
                    if (bean.isFromDownload) {
                        bean.progress = 100;
                        bean.localPath = bean.preview;
                        bean.secondLocalPath = bean.mask;
                        continue;
                    }

                    if (!TextUtils.isEmpty(bean.preview)) {
                        bean.localPath = SDCardUtil.getTemplatePath(bean.preview);
                        if (new File(bean.localPath).exists()) {
                            bean.progress = 100;
                        }
                    } else {
                        bean.progress = 100;
                    }
                    if (!TextUtils.isEmpty(bean.mask)) {
                        bean.secondLocalPath = SDCardUtil.getTemplatePath(bean.mask);
                        if (new File(bean.secondLocalPath).exists()) {
                            bean.secondProgress = 100;
                        }
                    } else {
                        bean.secondProgress = 100;
                    }
                }
                // Adds a new bean as the "none" row into the caller's own list. This is skipped
                // when the first row is already the placeholder or already has id 0, so setting
                // the same list again adds no second row.
                if (data.size() == 0 || (data.get(0) != mNoDataBean && data.get(0).id != 0)) {
                    data.add(0, new StickerOrTemplateBean());
                }
            }
            this.mData = data;
        }
    }

    class TemplateHolder extends RecyclerBaseHolder<StickerOrTemplateBean> {
        private ImageView mImageView;
        private View mDownloadIcon;
        private DesignProgressBar mProgressBar;
        private View mTemplateSelectedView;

        TemplateHolder(View itemView) {
            super(itemView);
            mImageView = itemView.findViewById(R.id.meiyin_design_edit_item_iv);
            mDownloadIcon = itemView.findViewById(R.id.meiyin_design_edit_item_download_iv);
            mProgressBar = itemView.findViewById(R.id.meiyin_design_edit_item_pb);
            mTemplateSelectedView = itemView.findViewById(R.id.meiyin_design_edit_item_selected);
        }

        @Override
        public void bindData(StickerOrTemplateBean data, int position) {
            // Example: progress 40 with secondProgress 100 averages to 70, which lands in the 0 to
            // 99 branch below.
            int progress = data.progress;
            if (data.isFromDownload) {
                progress = 100;
            } else {
                // Example: stored 100 and secondProgress 100 gives 100, while a file not started
                // (-1) gives -1. The bar below is set from data.progress, not from this value.
                progress = progress < 0 || data.secondProgress < 0 ? -1 : (progress + data.secondProgress) / 2;
            }

            // The "none" row uses a fixed drawable and is never loaded through Glide below.
            if (data.id == 0) {
                mDownloadIcon.setVisibility(View.GONE);
                mProgressBar.setVisibility(View.GONE);
                mImageView.setImageResource(R.drawable.meiyin_custom_edit_template_none);
            } else if (progress == 100) {
                mDownloadIcon.setVisibility(View.GONE);
                mProgressBar.setVisibility(View.GONE);
            } else if (progress >= 0) {
                mDownloadIcon.setVisibility(View.GONE);
                mProgressBar.setVisibility(View.VISIBLE);
                mProgressBar.setProgress(data.progress);
            } else {
                mDownloadIcon.setVisibility(View.VISIBLE);
                mProgressBar.setVisibility(View.GONE);
            }

            // When both lists hold 0, only rows with id 0 are marked. Otherwise a row is compared
            // with its own list's id: with download 12 and hot -1, the downloaded row 12 is marked
            // and no hot row is.
            boolean unselected = mDownloadAdapter.mSelectedId == 0 && mHotAdapter.mSelectedId == 0 ?
                    data.id != 0 :
                    data.isFromDownload ? mDownloadAdapter.mSelectedId != data.id : mHotAdapter.mSelectedId != data.id;
            mTemplateSelectedView.setVisibility(unselected ? View.GONE : View.VISIBLE);

            if (data.id != 0) {
                Glide.with((Activity) itemView.getContext()).load(data.thumbnail).into(mImageView);
            }
        }
    }

    class NoDataHolder extends RecyclerBaseHolder<StickerOrTemplateBean> {

        NoDataHolder(View itemView) {
            super(itemView);
        }

        /**
         * The tip layout is static, so there is nothing to bind.
         */
        @Override
        public void bindData(StickerOrTemplateBean data, int position) {

        }
    }
}
