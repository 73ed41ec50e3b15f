/*
 * Shows the combination packages as a vertically scrolling list of cover images, either the paged
 * store catalogue or, when a designer id is given in the arguments, that designer's packages. Data
 * comes from the base refresh fragment through getApiCall and getParser, and rows are drawn by
 * CombinationAdapter and CombinationViewHolder. The empty designerId, read in onViewCreated,
 * switches the endpoint, paging, empty layout and every analytics call at once. Impressions are
 * logged when a row attaches while the fragment is visible, and again through reportVisibleItems
 * when the fragment turns visible.
 */
package com.renvozo.diy.app.main.store;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.ArrayMap;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.gson.reflect.TypeToken;
import com.renvozo.diy.app.effect.EffectDetailActivity;
import com.renvozo.diy.app.main.event.Placeholder;
import com.renvozo.meiyin.MeiYin;
import com.renvozo.meiyin.R;
import com.renvozo.meiyin.app.common.activity.MeiYinBaseActivity;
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

/**
 * 组合包列表
 */
public class CombinationListFragment extends BaseRefreshFragment<EffectMaterialBean> {

    /**
     * Hands the loaded list back unchanged, so rows appear exactly as the parser produced them.
     */
    @Override
    @NonNull
    public List updateDataIfNeed(final List data) {
        return data;
    }

    /**
     * Read only in onViewCreated; an empty value means store mode, and every TextUtils.isEmpty
     * check below depends on that.
     */
    private String designerId;

    /**
     * Store-mode factory: the empty designer id turns on paging and analytics.
     */
    public static CombinationListFragment newInstance() {
        return newInstance("");
    }

    public static CombinationListFragment newInstance(String designerId) {
        CombinationListFragment fragment = new CombinationListFragment();
        Bundle args = new Bundle();
        args.putString("designer_id", designerId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Sets the base-class event flags in the constructor, so they are in place before any
     * lifecycle callback runs.
     */
    public CombinationListFragment() {
        mEventLastLong = true;
        mEventBusOn = true;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getArguments() != null) {
            designerId = getArguments().getString("designer_id", "");
        }

        // 5dp padding on the top and sides, none at the bottom; with clipping off, rows scroll
        // under the padding rather than being cut at it.
        int edge = DimenUtil.dp2px(5.0F);
        mRecyclerView.setPadding(edge, edge, edge, 0);
        mRecyclerView.setClipToPadding(false);


        // The attach listener reads the material id that bind() puts in each row's tag, so a row
        // is logged only after it has been bound.
        mRecyclerView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View view) {
                // Skips rows attached while the fragment is hidden; reportVisibleItems covers
                // those once setUserVisibleHint turns true.
                if (view.getTag() != null && getUserVisibleHint() && TextUtils.isEmpty(designerId)) {
                    MeiYin.logEvent("mtdz_store_combo_package_show",
                            "\u7ec4\u5408\u5305ID", String.valueOf(view.getTag()));
                }
            }

            @Override
            public void onChildViewDetachedFromWindow(View view) {

            }
        });

        // Load-more is on only in store mode, because the designer request sends no page
        // parameter.
        setLoadEnable(TextUtils.isEmpty(designerId));
    }

    @NonNull
    @Override
    protected RefreshRecyclerAdapter<EffectMaterialBean> newAdapter() {
        return new CombinationAdapter();
    }

    @Override
    public void onItemClick(View v, int position, EffectMaterialBean item) {
        onMaterialClick(v, position, item);
    }

    /**
     * Returns at once when the base activity's isProcessing(500L) check reports true, so no detail
     * screen opens and no click is logged.
     */
    public void onMaterialClick(View v, int position, EffectMaterialBean item) {
        if (MeiYinBaseActivity.isProcessing(500L)) {
            return;
        }

        EffectDetailActivity.start(getActivity(), item.materialId, EffectMaterialType.COMBINATION.getTypeId());

        if (TextUtils.isEmpty(designerId)) {
            MeiYin.logEvent("mtdz_store_combo_package_click",
                    "\u7ec4\u5408\u5305ID",
                    String.valueOf(item.materialId));
        }
    }

    /**
     * Builds each row from the combination item layout and registers itself as the holder's click
     * and long-click listener, which leads taps to onItemClick.
     */
    private class CombinationAdapter extends RefreshRecyclerAdapter<EffectMaterialBean> {

        public CombinationViewHolder createHolder(ViewGroup parent, int viewType) {
            CombinationViewHolder holder = new CombinationViewHolder(
                    LayoutInflater.from(parent.getContext()).inflate(R.layout.effect_material_combination_list_item, parent, false));
            holder.setOnItemClickAndLongClickListener(this);
            return holder;
        }

        @Override
        public RecyclerBaseHolder<EffectMaterialBean> onCreateViewHolder2(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }
    }

    /**
     * Caches the cover and badge views; the cover height is fixed once in the constructor and not
     * recomputed on rebind.
     */
    class CombinationViewHolder extends RecyclerBaseHolder<EffectMaterialBean> {
        ImageView coverView;
        ImageView hotView;
        ImageView newView;
        /**
         * Screen width minus 20dp; this value sizes the cover view and picks the image URL width.
         */
        int coverWidth = DimenUtil.SCREEN_WIDTH - DimenUtil.dp2px(20.0F);

        CombinationViewHolder(View itemView) {
            super(itemView);

            coverView = (ImageView) itemView.findViewById(R.id.combination_list_cover_iv);
            // Cover aspect is 0.69 of the width, for example a 1000px coverWidth gives a 690px
            // tall cover.
            coverView.getLayoutParams().height = (int) (coverWidth * 0.69);
            hotView = (ImageView) itemView.findViewById(R.id.combination_list_hot_iv);
            newView = (ImageView) itemView.findViewById(R.id.combination_list_new_iv);
        }

        @Override
        public void bindData(EffectMaterialBean item, int position) {
            bind(item, position);
        }

        public void bind(EffectMaterialBean item, int position) {
            // The tag holds the material id that the attach listener logs.
            itemView.setTag(item.materialId);

            // top 与 new 标记最多显示一个，top 优先
            if (item.isTop == 1) {
                hotView.setVisibility(View.VISIBLE);
                newView.setVisibility(View.GONE);
            } else if (item.isNew == 1) {
                hotView.setVisibility(View.GONE);
                newView.setVisibility(View.VISIBLE);
            } else {
                hotView.setVisibility(View.GONE);
                newView.setVisibility(View.GONE);
            }

            // Asks ImageUrlUtil for a URL sized to coverWidth and shows the default background
            // until Glide finishes loading.
            Glide.with(coverView.getContext())
                    .load(ImageUrlUtil.getMaxWidthImageUrl(item.coverPic, coverWidth, true))
                    .apply(new RequestOptions().placeholder(R.drawable.meiyin_template_list_item_default_image_bg))
                    .into(coverView);
        }
    }


    /**
     * Any Placeholder event reloads the list from the first request on the main thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEffectMaterialUpdate(Placeholder placeholder) {
        pullData();
    }

    /**
     * Created lazily and kept, because reportVisibleItems reads visible positions from this same
     * instance.
     */
    @Override
    protected RecyclerView.LayoutManager getLayoutManager() {
        if (layoutManager == null) {
            layoutManager = new LinearLayoutManager(getContext());
        }
        return layoutManager;
    }

    /**
     * Designer mode shows its own empty layout; store mode keeps the base one.
     */
    @Override
    public int getEmptyDataLayoutId() {
        if (TextUtils.isEmpty(designerId)) {
            return super.getEmptyDataLayoutId();
        } else {
            return R.layout.design_list_empty_layout;
        }
    }

    private LinearLayoutManager layoutManager;

    /**
     * Both modes ask for the combination type; store mode sends the page number, designer mode
     * sends author_uid and no page.
     */
    @NonNull
    @Override
    public ApiCall getApiCall(int page) {
        String url = TextUtils.isEmpty(designerId) ? ConstantApi.getEffectMaterialUrl() : ConstantApi.getDesignerEffectMaterialUrl();
        Map<String, String> map = new ArrayMap<>();
        map.put("type", String.valueOf(EffectMaterialType.COMBINATION.getTypeId()));
        if (TextUtils.isEmpty(designerId)) {
            map.put("page", String.valueOf(page));
        } else {
            map.put("author_uid", designerId);
        }

        return new ApiCall(url, map);
    }

    /**
     * Built once in getParser and reused for every response.
     */
    private ResponseUtil.Parser<List<EffectMaterialBean>> parser;

    @Override
    public ResponseUtil.Parser<List<EffectMaterialBean>> getParser() {
        if (parser == null) {
            parser = (resp, gson) -> {
                try {
                    // Takes the "list" field of the response object and lets Gson turn it into an
                    // ArrayList of beans.
                    String data = new JSONObject(resp).optString("list");
                    return gson.fromJson(data, new TypeToken<ArrayList<EffectMaterialBean>>() {
                    }.getType());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Reached only after a JSONException; the caller then gets null.
                return null;
            };
        }
        return parser;
    }

    /**
     * Logs one show event per visible row, in store mode only; the last position is clamped to the
     * list so footer or stale positions are not read.
     */
    public void reportVisibleItems() {
        if (mAdapter != null && TextUtils.isEmpty(designerId)) {
            int startIndex = layoutManager.findFirstVisibleItemPosition();
            int endIndex = layoutManager.findLastVisibleItemPosition();
            // For example first 2, last 7 and a list of 5 gives end 4, so rows 2 to 4 are logged.
            if (endIndex > mAdapter.getListSize() - 1) {
                endIndex = mAdapter.getListSize() - 1;
            }
            // An empty list makes end -1, and no visible rows makes start -1; either way nothing
            // is logged.
            if (startIndex < 0 || endIndex < 0) {
                return;
            }
            for (int i = startIndex; i <= endIndex; i++) {
                if (i >= mAdapter.getListSize()) {
                    return;
                }
                MeiYin.logEvent("mtdz_store_combo_package_show",
                        "\u7ec4\u5408\u5305ID",
                        String.valueOf(mAdapter.getList().get(i).materialId));
            }
        }
    }

    /**
     * Becoming visible re-logs the rows already on screen, since the attach listener ignored them
     * while hidden.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            reportVisibleItems();
        }
    }
}
