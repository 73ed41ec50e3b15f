/*
 * Shows sticker materials in a three-column grid. In store mode (no designer id) they are fetched
 * page by page; with a designer id in the arguments they come from one author_uid query with
 * load-more off. BaseRefreshFragment supplies the flow: it asks this class for the layout manager,
 * adapter, ApiCall and parser, then passes each parsed page through updateDataIfNeed, which sets
 * every bean's downloaded flag from downloadedIds. A LiveData observer from EffectViewModel keeps
 * downloadedIds current and rebinds rows whose flag flips. Item attach, tab visibility and clicks
 * log events only in store mode, and a Placeholder event reloads the list through pullData.
 */
package com.renvozo.diy.app.main.store;

import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProviders;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.ArrayMap;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.gson.reflect.TypeToken;
import com.renvozo.diy.app.effect.EffectDetailActivity;
import com.renvozo.diy.app.main.event.Placeholder;
import com.renvozo.meiyin.MeiYin;
import com.renvozo.meiyin.R;
import com.renvozo.meiyin.app.common.activity.MeiYinBaseActivity;
import com.renvozo.meiyin.app.database.viewmodels.EffectViewModel;
import com.renvozo.meiyin.app.refresh.ApiCall;
import com.renvozo.meiyin.app.refresh.BaseRefreshFragment;
import com.renvozo.meiyin.app.refresh.RefreshRecyclerAdapter;
import com.renvozo.meiyin.bean.EffectMaterialBean;
import com.renvozo.meiyin.bean.EffectMaterialType;
import com.renvozo.meiyin.constant.ConstantApi;
import com.renvozo.meiyin.util.DimenUtil;
import com.renvozo.meiyin.util.ImageUrlUtil;
import com.renvozo.meiyin.util.ResponseUtil;
import com.renvozo.meiyin.widget.recyclerview.RecyclerBaseHolder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class StickerListFragment extends BaseRefreshFragment {


    public StickerListFragment() {
        mEventLastLong = true;
        mEventBusOn = true;
    }

    /**
     * Created lazily by getLayoutManager and reused by reportVisibleItems to find the visible
     * positions.
     */
    private GridLayoutManager layoutManager;

    public static StickerListFragment newInstance() {
        return newInstance("");
    }

    /**
     * An empty designerId selects the paged store listing and a non-empty one selects that
     * designer's materials; it travels in the arguments bundle, so it survives the fragment being
     * re-created.
     */
    public static StickerListFragment newInstance(String designerId) {
        StickerListFragment fragment = new StickerListFragment();
        Bundle bundle = new Bundle();
        bundle.putString("designer_id", designerId);
        fragment.setArguments(bundle);
        return fragment;
    }

    private String designerId;

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // designerId stays null if no arguments were set, and TextUtils.isEmpty treats null like
        // the empty default, so both cases fall into store mode.
        if (getArguments() != null) {
            designerId = getArguments().getString("designer_id", "");
        }

        // 10dp of side padding on each edge, plus the 3dp half-padding the decoration adds to each
        // item side, matches the 20dp + 6dp×3 that StickerViewHolder.itemSize subtracts from the
        // screen width.
        mRecyclerView.setPadding(DimenUtil.dp2px(10), 0, DimenUtil.dp2px(10), 0);
        mRecyclerView.addItemDecoration(new StickerItemDecoration());
        mRecyclerView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View view) {
                // The tag is the materialId set in bindMaterial, so untagged views are skipped;
                // nothing is logged while the tab is hidden or in designer mode, and
                // reportVisibleItems covers rows that were already attached when the tab becomes
                // visible.
                if (view.getTag() != null && getUserVisibleHint() && TextUtils.isEmpty(designerId)) {
                    MeiYin.logEvent("mtdz_store_sticker_package_show", "\u8d34\u7eb8\u5305ID", String.valueOf(view.getTag()));
                }
            }

            @Override
            public void onChildViewDetachedFromWindow(View view) {

            }
        });

        // Load-more is enabled only in store mode, matching getApiCall, which sends a page number
        // only in that mode.
        setLoadEnable(TextUtils.isEmpty(designerId));

        // Starts empty so updateDataIfNeed can call contains before the first LiveData emission
        // arrives.
        downloadedIds = new ArrayList<>();
        // The LiveData is observed with the view lifecycle owner, so updates stop when the view is
        // destroyed and a recreated view registers again.
        ViewModelProviders.of(this).get(EffectViewModel.class).getDownloadStickersIdsByIds(null).observe(getViewLifecycleOwner(), new Observer<List<Integer>>() {
            @Override
            public void onChanged(List<Integer> updatedIds) {
                if (updatedIds == null) return;
                downloadedIds = updatedIds;
                // Rows are updated in place, and only those whose flag actually flips are rebound;
                // e.g. if ids [3, 7] arrive and row 2 holds material 7 with downloaded false, only
                // row 2 gets notifyItemChanged. Null items returned by getItem are skipped.
                for (int i = 0; i < getAdapter().getItemCount(); i++) {
                    EffectMaterialBean materialBean = (EffectMaterialBean) getAdapter().getItem(i);
                    if (materialBean == null)
                        continue;
                    boolean downloaded = updatedIds.contains(materialBean.materialId);
                    if (materialBean.downloaded != downloaded) {
                        materialBean.downloaded = downloaded;
                        getAdapter().notifyItemChanged(i);
                    }
                }
            }
        });
    }


    @Override
    protected RecyclerView.LayoutManager getLayoutManager() {
        // Built once and cached so later calls and reportVisibleItems share the same instance.
        if (layoutManager == null) {
            layoutManager = new GridLayoutManager(getContext(), 3);
            layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                // mAdapter is read at lookup time, so the full-width position follows the current
                // item count; with 10 items, position 9 takes all 3 spans.
                @Override
                public int getSpanSize(int position) {
                    // 最后一项占3格，其他占1格
                    return position == mAdapter.getItemCount() - 1 ? 3 : 1;
                }
            });
        }
        return layoutManager;
    }

    private ResponseUtil.Parser<List<EffectMaterialBean>> parser;

    @Override
    public ResponseUtil.Parser<List<EffectMaterialBean>> getParser() {
        if (parser == null) {
            // The response is read as a JSON object whose list field holds the material array,
            // which Gson turns into an ArrayList of EffectMaterialBean; if the outer JSON is
            // malformed the stack trace is printed and the parser returns null.
            parser = (json, gson) -> {
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    String list = jsonObject.optString("list");
                    return gson.fromJson(list, new TypeToken<ArrayList<EffectMaterialBean>>() {
                    }.getType());
                } catch (JSONException e) {
                    e.printStackTrace();
                    return null;
                }
            };
        }
        return parser;
    }

    @NonNull
    @Override
    protected RefreshRecyclerAdapter<EffectMaterialBean> newAdapter() {
        return new StickerAdapter();
    }

    @NonNull
    @Override
    public ApiCall getApiCall(int currPage) {
        // Store mode uses the shared material URL with a page number; designer mode uses the
        // designer URL filtered by author_uid and sends no page. The type is always the sticker
        // type id.
        String url = TextUtils.isEmpty(designerId) ? ConstantApi.getEffectMaterialUrl() : ConstantApi.getDesignerEffectMaterialUrl();
        Map<String, String> params = new ArrayMap<>();
        params.put("type", String.valueOf(EffectMaterialType.STICKER.getTypeId()));
        if (TextUtils.isEmpty(designerId)) {
            params.put("page", String.valueOf(currPage));
        } else {
            params.put("author_uid", designerId);
        }
        return new ApiCall(url, params);
    }


    @Override
    public int getEmptyDataLayoutId() {
        // Designer mode swaps in its own empty-state layout, and store mode keeps the base layout.
        if (TextUtils.isEmpty(designerId)) {
            return super.getEmptyDataLayoutId();
        } else {
            return R.layout.design_list_empty_layout;
        }
    }

    @Override
    public void onItemClick(View view, int position, Object item) {
        onMaterialClick(view, position, (EffectMaterialBean) item);
    }


    /**
     * Replaced wholesale by each LiveData emission and consulted for every newly loaded page.
     */
    private List<Integer> downloadedIds;

    @NonNull
    @Override
    public List updateDataIfNeed(List dataList) {
        // The list comes from getParser, so each element is treated as an EffectMaterialBean; each
        // flag is recomputed from the latest ids so new pages show the right status without
        // waiting for another emission.
        List<EffectMaterialBean> materialBeans = dataList;
        for (EffectMaterialBean materialBean : materialBeans) {
            materialBean.downloaded = downloadedIds.contains(materialBean.materialId);
        }
        return dataList;
    }

    public void onMaterialClick(View view, int position, EffectMaterialBean item) {
        // When isProcessing(500) reports true, the click is dropped entirely, with no navigation
        // and no log.
        if (MeiYinBaseActivity.isProcessing(500)) {
            return;
        }
        EffectDetailActivity.start(getActivity(), item.materialId, EffectMaterialType.STICKER.getTypeId());

        if (TextUtils.isEmpty(designerId)) {
            MeiYin.logEvent("mtdz_store_sticker_package_click", "\u8d34\u7eb8\u5305ID", String.valueOf(item.materialId));
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Only the change to visible triggers a report, which covers rows that attached while the
        // tab was hidden and were skipped by the attach listener.
        if (isVisibleToUser) {
            reportVisibleItems();
        }
    }

    public void reportVisibleItems() {
        // Returns early before the adapter exists and in designer mode; past this point it relies
        // on layoutManager having been created by getLayoutManager.
        if (mAdapter == null || !TextUtils.isEmpty(designerId)) {
            return;
        }
        int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();
        int lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();
        // The last position is clamped to the data size so getList is never indexed past its end;
        // e.g. with 12 beans and positions 6..12 visible, events are logged for 6..11.
        if (lastVisibleItemPosition > mAdapter.getListSize() - 1) {
            lastVisibleItemPosition = mAdapter.getListSize() - 1;
        }
        // The finders return -1 when nothing is laid out, and an empty list clamps the last
        // position to -1, so either case logs nothing.
        if (firstVisibleItemPosition < 0 || lastVisibleItemPosition < 0) {
            return;
        }
        for (int i = firstVisibleItemPosition; i <= lastVisibleItemPosition; i++) {
            if (i >= mAdapter.getListSize()) {
                break;
            }
            MeiYin.logEvent("mtdz_store_sticker_package_show", "\u8d34\u7eb8\u5305ID", String.valueOf(((EffectMaterialBean) mAdapter.getList().get(i)).materialId));
        }
    }

    class StickerViewHolder extends RecyclerBaseHolder {

        ImageView coverView;
        ImageView hotView;
        ImageView newView;
        TextView descriptionView;
        TextView statusView;
        /**
         * 20dp of recycler padding plus 6dp of decoration per column for 3 columns is removed
         * before dividing by 3; e.g. a 1080px screen at 3x density gives (1080 − 114) / 3 = 322px
         * square covers.
         */
        int itemSize = (DimenUtil.SCREEN_WIDTH - DimenUtil.dp2px(20 + 6 * 3)) / 3;

        StickerViewHolder(View itemView) {
            super(itemView);
            coverView = itemView.findViewById(R.id.sticker_list_cover_iv);
            // Width and height are both set to itemSize so the cover is square before the image
            // loads.
            coverView.getLayoutParams().width = coverView.getLayoutParams().height = itemSize;
            hotView = itemView.findViewById(R.id.sticker_list_hot_iv);
            newView = itemView.findViewById(R.id.sticker_list_new_iv);
            descriptionView = itemView.findViewById(R.id.sticker_list_description_tv);
            statusView = itemView.findViewById(R.id.sticker_list_status_tv);
        }

        public void bindMaterial(EffectMaterialBean material, int position) {
            // The tag is read by the attach listener to log the show event.
            itemView.setTag(material.materialId);
            // isTop takes priority over isNew, so at most one badge is visible.
            if (material.isTop == 1) {
                hotView.setVisibility(View.VISIBLE);
                newView.setVisibility(View.GONE);
            } else if (material.isNew == 1) {
                hotView.setVisibility(View.GONE);
                newView.setVisibility(View.VISIBLE);
            } else {
                hotView.setVisibility(View.GONE);
                newView.setVisibility(View.GONE);
            }

            descriptionView.setText(material.title);

            // The downloaded flag is set by updateDataIfNeed or the LiveData observer, so the
            // status text follows the latest downloaded ids.
            if (material.downloaded) {
                statusView.setText(R.string.effect_download_done);
                statusView.setTextColor(ContextCompat.getColor(StickerListFragment.this.getContext(), R.color.color_ff3267));
            } else {
                statusView.setText(R.string.effect_price_free);
                statusView.setTextColor(ContextCompat.getColor(StickerListFragment.this.getContext(), R.color.color_383e50_30));
            }

            // The cover URL is requested at itemSize width, and the placeholder fills the square
            // while loading.
            Glide.with(coverView.getContext())
                    .load(ImageUrlUtil.getMaxWidthImageUrl(material.coverPic, itemSize, true))
                    .apply(new RequestOptions().placeholder(R.drawable.meiyin_template_list_item_default_image_bg))
                    .into(coverView);
        }

        @Override
        public void bindData(Object data, int position) {
            bindMaterial((EffectMaterialBean) data, position);
        }
    }

    private class StickerItemDecoration extends RecyclerView.ItemDecoration {
        /**
         * Each side gets half of 6dp so neighbouring columns are 6dp apart; every item gets 6dp
         * above it and nothing below.
         */
        private int padding = DimenUtil.dp2px(6);
        private int halfPadding = padding / 2;

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);
            outRect.set(halfPadding, padding, halfPadding, 0);
        }


    }

    /**
     * Each created holder gets this adapter as its click and long-click listener.
     */
    private class StickerAdapter extends RefreshRecyclerAdapter {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder2(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        public StickerViewHolder createHolder(ViewGroup parent, int viewType) {
            StickerViewHolder holder = new StickerViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.effect_material_sticker_list_item, parent, false));
            holder.setOnItemClickAndLongClickListener(this);
            return holder;
        }
    }

    /**
     * Delivered on the main thread, where pullData reloads the list.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEffectMaterialUpdate(Placeholder event) {
        pullData();
    }
}
