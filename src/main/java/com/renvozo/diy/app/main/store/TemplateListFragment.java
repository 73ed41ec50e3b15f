/*
 * Shows template materials in a two-column staggered grid whose cover heights follow each image's
 * aspect ratio. BaseRefreshFragment asks this class for the layout manager, adapter, ApiCall and
 * parser. A designer id in the arguments switches from the paged store listing to one author_uid
 * query with load-more off and no event logging. Parsed pages pass through updateDataIfNeed
 * unchanged. Attach, visibility and click hooks log show and click events in store mode, and a
 * Placeholder event reloads the list via pullData.
 */
package com.renvozo.diy.app.main.store;

import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.ArrayMap;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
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

public class TemplateListFragment extends BaseRefreshFragment {

    /**
     * Cached by getLayoutManager; reportVisibleItems reads its per-span visible positions.
     */
    private StaggeredGridLayoutManager layoutManager;

    public TemplateListFragment() {
        mEventLastLong = true;
        mEventBusOn = true;
    }

    public static TemplateListFragment newInstance() {
        return newInstance("");
    }

    /**
     * An empty string means store mode, and a designer id limits the list to that author; the
     * bundle keeps it across fragment re-creation.
     */
    public static TemplateListFragment newInstance(String designerId) {
        TemplateListFragment fragment = new TemplateListFragment();
        Bundle bundle = new Bundle();
        bundle.putString("designer_id", designerId);
        fragment.setArguments(bundle);
        return fragment;
    }

    private String designerId;

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getArguments() != null) {
            designerId = getArguments().getString("designer_id", "");
        }
        // The decoration adds 3dp to each item side, which with 5dp of recycler padding gives 8dp
        // outer margins and 6dp between columns.
        mRecyclerView.addItemDecoration(new TemplateItemDecoration());
        mRecyclerView.setPadding(DimenUtil.dp2px(5), 0, DimenUtil.dp2px(5), 0);
        mRecyclerView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View view) {
                // The tag is the materialId from bindMaterial; events are logged only while the
                // tab is visible and in store mode.
                if (view.getTag() != null && getUserVisibleHint() && TextUtils.isEmpty(designerId)) {
                    MeiYin.logEvent("mtdz_store_template_package_show", "\u6a21\u677fID", String.valueOf(view.getTag()));
                }
            }

            @Override
            public void onChildViewDetachedFromWindow(View view) {

            }
        });

        // Load-more is enabled only in store mode, because getApiCall sends a page number only
        // there.
        setLoadEnable(TextUtils.isEmpty(designerId));
    }

    @Override
    protected RecyclerView.LayoutManager getLayoutManager() {
        if (layoutManager == null) {
            // Two vertical spans; items keep their own measured heights, so the columns stagger.
            layoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        }
        return layoutManager;
    }

    private ResponseUtil.Parser<List<EffectMaterialBean>> parser;

    @Override
    public ResponseUtil.Parser<List<EffectMaterialBean>> getParser() {
        if (parser == null) {
            // The list field of the response object is parsed by Gson into an ArrayList of
            // EffectMaterialBean; malformed outer JSON prints the stack trace and yields null.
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
        return new TemplateAdapter();
    }

    @NonNull
    @Override
    public ApiCall getApiCall(int currPage) {
        // Store mode uses the shared material URL with a page number; designer mode uses the
        // designer URL with author_uid and no page. The type is always the template type id.
        String url = TextUtils.isEmpty(designerId) ? ConstantApi.getEffectMaterialUrl() : ConstantApi.getDesignerEffectMaterialUrl();
        Map<String, String> params = new ArrayMap<>();
        params.put("type", String.valueOf(EffectMaterialType.TEMPLATE.getTypeId()));
        if (TextUtils.isEmpty(designerId)) {
            params.put("page", String.valueOf(currPage));
        } else {
            params.put("author_uid", designerId);
        }
        return new ApiCall(url, params);
    }

    @NonNull
    @Override
    public List updateDataIfNeed(List dataList) {
        // Pages are returned unchanged.
        return dataList;
    }

    @Override
    public int getEmptyDataLayoutId() {
        // Designer mode uses its own empty-state layout; store mode keeps the base one.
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

    public void onMaterialClick(View view, int position, EffectMaterialBean item) {
        // When isProcessing(500) reports true, the click is dropped with no navigation and no log.
        if (MeiYinBaseActivity.isProcessing(500)) {
            return;
        }
        EffectDetailActivity.start(getActivity(), item.materialId, EffectMaterialType.TEMPLATE.getTypeId());

        if (TextUtils.isEmpty(designerId)) {
            MeiYin.logEvent("mtdz_store_template_package_click", "\u6a21\u677fID", String.valueOf(item.materialId));
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Reporting on becoming visible covers rows that attached while hidden, which the attach
        // listener skipped.
        if (isVisibleToUser) {
            reportVisibleItems();
        }
    }

    public void reportVisibleItems() {
        // Returns early before the adapter exists and in designer mode; otherwise it needs
        // layoutManager to have been created by getLayoutManager.
        if (mAdapter == null || !TextUtils.isEmpty(designerId)) {
            return;
        }
        // A staggered grid reports one first-visible position per span, and the loop picks one
        // start from them; e.g. per-span starts [4, 3] give 3.
        int[] firstItems = layoutManager.findFirstVisibleItemPositions(null);
        int firstItem = -1;
        for (int item : firstItems) {
            if (firstItem < 0 || item < firstItem) {
                firstItem = item;
            }
        }
        int[] lastItems = layoutManager.findLastVisibleItemPositions(null);
        // The largest per-span last position is kept and clamped to the last data index; e.g. [9,
        // 11] with 10 beans gives 9.
        int lastItem = 0;
        for (int item : lastItems) {
            if (lastItem < item) {
                lastItem = item;
            }
            if (lastItem > mAdapter.getListSize() - 1) {
                lastItem = mAdapter.getListSize() - 1;
            }
        }
        // A start of -1 means nothing is laid out, and an empty list clamps lastItem to -1, so
        // either case logs nothing.
        if (firstItem < 0 || lastItem < 0) {
            return;
        }
        for (int i = firstItem; i <= lastItem; i++) {
            if (i >= mAdapter.getListSize()) {
                break;
            }
            MeiYin.logEvent("mtdz_store_template_package_show", "\u6a21\u677fID", String.valueOf(((EffectMaterialBean) mAdapter.getList().get(i)).materialId));
        }
    }


    private class TemplateItemDecoration extends RecyclerView.ItemDecoration {
        /**
         * Items at positions 0 and 1 get 7dp above them and later items 4dp, with 3dp on each side
         * and nothing below.
         */
        private int sideSpacing = DimenUtil.dp2px(3);
        private int smallTopSpacing = DimenUtil.dp2px(4);
        private int largeTopSpacing = DimenUtil.dp2px(7);

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);
            int position = ((RecyclerView.LayoutParams) view.getLayoutParams()).getViewLayoutPosition();
            int topSpacing = (position == 0 || position == 1) ? largeTopSpacing : smallTopSpacing;
            outRect.set(sideSpacing, topSpacing, sideSpacing, 0);
        }


    }

    class TemplateViewHolder extends RecyclerBaseHolder {

        ImageView coverView;
        ImageView hotView;
        ImageView newView;
        TextView descriptionView;
        /**
         * Serves both as the width base for the cover height and as the requested image width.
         */
        int itemWidth = DimenUtil.SCREEN_WIDTH / 2 - DimenUtil.dp2px(10);

        TemplateViewHolder(View itemView) {
            super(itemView);
            coverView = itemView.findViewById(R.id.template_list_cover_iv);
            hotView = itemView.findViewById(R.id.template_list_hot_iv);
            newView = itemView.findViewById(R.id.template_list_new_iv);
            descriptionView = itemView.findViewById(R.id.template_list_description_tv);
        }

        public void bindMaterial(EffectMaterialBean material, int position) {
            itemView.setTag(material.materialId);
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

            // When both dimensions are known, the height is fixed before the image arrives; e.g.
            // an 800×400 cover at an itemWidth of 500px gives ratio 2 and a height of 1000px, with
            // the 0.5 rounding to the nearest pixel. Otherwise the height wraps the loaded image.
            float ratio = 0;
            if (material.coverPicWidth > 0 && material.coverPicHeight > 0) {
                ratio = material.coverPicHeight / material.coverPicWidth;
                coverView.getLayoutParams().height = (int) ((itemWidth) * ratio + 0.5);
            } else {
                coverView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            }
            // SIZE_ORIGINAL makes Glide load the image at its full size rather than scaling it to
            // the view's current bounds, so a wrap_content cover takes the image's own height.
            Glide.with(coverView.getContext())
                    .load(ImageUrlUtil.getMaxWidthImageUrl(material.coverPic, itemWidth, true))
                    .apply(new RequestOptions().override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL))
                    .into(coverView);
        }

        @Override
        public void bindData(Object data, int position) {
            bindMaterial((EffectMaterialBean) data, position);
        }
    }

    /**
     * Each created holder gets this adapter as its click and long-click listener.
     */
    private class TemplateAdapter extends RefreshRecyclerAdapter {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder2(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        public TemplateViewHolder createHolder(ViewGroup parent, int viewType) {
            TemplateViewHolder holder = new TemplateViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.effect_material_template_list_item, parent, false));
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
