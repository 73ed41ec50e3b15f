/*
 * Shows a product's comments in a RecyclerView in one of two modes, chosen by which newInstance
 * factory built the fragment. Short mode renders a fixed list passed in the arguments, with no
 * paging, and its item and footer taps post a ClickMoreCommentEvent. Full mode fetches pages from
 * the comment list URL after a short delay; each page's image URLs are fed to a Glide preloader
 * before the page is appended to the adapter. A like tap posts to the like URL, and on success a
 * CommentLikeChangedEvent goes on the EventBus, whose main-thread handler updates the matching
 * bean and visible holder and may play a one-shot GIF. An image tap collects the on-screen
 * drawable rectangles of the visible pictures and opens the image viewer.
 */
package com.renvozo.meiyin.app.detail;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.ArrayMap;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.integration.recyclerview.RecyclerViewPreloader;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.renvozo.library.util.network.NetworkUtils;
import com.renvozo.meiyin.MeiYin;
import com.renvozo.meiyin.R;
import com.renvozo.meiyin.app.album.ui.MeiYinImageSetActivity;
import com.renvozo.meiyin.app.common.activity.MeiYinBaseActivity;
import com.renvozo.meiyin.app.common.fragment.MeiYinBaseFragment;
import com.renvozo.meiyin.app.common.fragment.MeiYinRecyclerViewFooterFragment;
import com.renvozo.meiyin.app.common.holder.BaseRecyclerViewHolder;
import com.renvozo.meiyin.app.detail.event.ClickMoreCommentEvent;
import com.renvozo.meiyin.app.detail.event.UpdateCommentCountEvent;
import com.renvozo.meiyin.bean.CommentBean;
import com.renvozo.meiyin.bean.base.ListBean;
import com.renvozo.meiyin.constant.ConstantApi;
import com.renvozo.meiyin.network.HttpClientUtil;
import com.renvozo.meiyin.util.DimenUtil;
import com.renvozo.meiyin.util.ImageUrlUtil;
import com.renvozo.meiyin.util.PreloadUtil;
import com.renvozo.meiyin.util.TraceLog;
import com.renvozo.meiyin.widget.recyclerview.LoadFooterViewHolder;
import com.renvozo.meiyin.widget.recyclerview.RecyclerFooterAdapter;
import com.renvozo.meiyin.widget.toast.CustomToast;
import com.renvozo.meiyin.widget.zoomable.ImageListModel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 商品评论界面
 *
 */
public class MeiYinCommentFragment extends MeiYinRecyclerViewFooterFragment<CommentBean, MeiYinCommentFragment.CommentViewHolder> {
    /**
     * Read once at class load; it gates all TraceLog calls in the fragment, so debug logging costs
     * nothing in a non-debug build.
     */
    private static final boolean DEBUG = MeiYin.isDebug();
    private static final String EXTRA_KEY_IS_SHORT = "is_short";
    private static final String EXTRA_KEY_COMMENTS = "comments";
    private static final String EXTRA_KEY_WITH_PIC = "with_pic";
    public static final String LIKE_GIF_URL = "http://static.example/5a28e70c2552282339.gif";
    private static final int PAGE_SIZE = 20;

    private final String TAG = "MeiYinCommentFragment.java{" + hashHex(this) + "}";
    private String mGoodsId;
    private boolean mIsShort;
    private boolean mHasPic;
    /**
     * Set only by the short-mode factory; in full mode it stays null and comments arrive page by
     * page through CommentListRequestCallback instead.
     */
    private List<CommentBean> mComments;

    /**
     * The 1-based page number to request next. Each request's callback captures the value it asked
     * for, so a reply can be matched against it, and the callback advances it only after a
     * non-empty page.
     */
    private int mNextPage = 1;
    /**
     * Created lazily by updateProvider on its first non-empty call, which attaches the preloader
     * scroll listener at the same time; later pages only append URL lists to this same provider.
     */
    private PreloadUtil.CustomPreloadModelProvider mProvider;

    @NonNull
    @Override
    protected RecyclerView.LayoutManager getLayoutManager() {
        return new LinearLayoutManager(getContext());
    }

    @Override
    protected RecyclerFooterAdapter<CommentBean, CommentViewHolder> newAdapter() {
        return new CommentAdapter();
    }

    public MeiYinCommentFragment() {
        mEventLastLong = true;
        mEventBusOn = true;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments come from one of the two newInstance factories. Only the full-mode factory
        // stores EXTRA_KEY_WITH_PIC, so short mode reads false. Only the short-mode factory stores
        // EXTRA_KEY_COMMENTS, so full mode reads null.
        mGoodsId = getArguments().getString("goods_id");
        mIsShort = getArguments().getBoolean(EXTRA_KEY_IS_SHORT, false);
        mHasPic = getArguments().getBoolean(EXTRA_KEY_WITH_PIC, false);
        mComments = (List<CommentBean>) getArguments().getSerializable(EXTRA_KEY_COMMENTS);
        // Sets a 5000 ms default timeout for requests made through Glide.with(this), which
        // includes the like GIF loaded in playLikeAnim.
        Glide.with(this).applyDefaultRequestOptions(new RequestOptions().timeout(5000));
    }

    @Override
    public int getEmptyDataLayoutId() {
        return R.layout.meiyin_custom_comment_empty_layout;
    }

    @Override
    protected void pullData() {
        // Short mode makes no network call and shows exactly the list it was given. If that list
        // is null or empty, nothing is appended.
        if (mIsShort) {
            setProgressBarVisible(false);
            if (mComments != null && mComments.size() > 0) {
                // Scroll listeners are cleared before updateProvider runs, so the preloader
                // listener that updateProvider may attach survives. Turning off nested scrolling
                // stops the list from taking part in nested scrolling with its parent.
                mRecyclerView.clearOnScrollListeners();
                mRecyclerView.setNestedScrollingEnabled(false);
                updateProvider(mComments);
                mRecyclerViewAdapter.appendList(mComments);
                mRecyclerViewAdapter.notifyDataSetChanged();
            }
        } else {
            //設置背景為白色
            mRecyclerView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.meiyin_white));

            // The spinner is shown only while nothing is listed yet, so fetching a later page does
            // not cover the items already on screen.
            if (mRecyclerViewAdapter == null || mRecyclerViewAdapter.getListSize() == 0) {
                setProgressBarVisible(true);
            }
            // There is no view to post on before the view is created or after it is destroyed, so
            // the request is skipped in that case.
            if (getView() == null) {
                return;
            }

            // The request is sent 350 ms later. mNextPage is read when the lambda runs, and the
            // same value goes into both the page parameter and the callback, so onResponseSuccess
            // can check that the reply belongs to the page it expected. has_pic is sent as "1" or
            // "0".
            getView().postDelayed(() -> {
                //延遲請求評論列表
                Map<String, String> params = new ArrayMap<>();
                params.put("goods_id", mGoodsId);
                params.put("page", String.valueOf(mNextPage));
                params.put("page_size", String.valueOf(PAGE_SIZE));
                params.put("has_pic", (mHasPic ? "1" : "0"));
                HttpClientUtil.getInstance().requestGetASync(ConstantApi.getCommentListUrl(), params,
                        new CommentListRequestCallback(mNextPage));
            }, 350L);

        }
    }

    /**
     * Does nothing when the network is unavailable, so an error view that is already showing stays
     * visible.
     */
    public void refresh() {
        if (NetworkUtils.isNetworkAvailable(getContext())) {
            setNetworkErrorVisible(false);
            pullData();
        }
    }

    /**
     * Sizes likeAnimIv against the item's height before loading the GIF. For example, if
     * dp2px(140) is 420 and dp2px(30) is 90: a 300 px item gets a 300x300 view with no bottom
     * margin; a 450 px item gets 420x420 with a margin of (510-450)/2 = 30; a 600 px item gets
     * 420x420 with a margin of dp2px(15).
     */
    protected void playLikeAnim(CommentLikeChangedEvent event, CommentViewHolder viewHolder) {
        if (DEBUG) {
            TraceLog.d(TAG + ":like:preUpdate", "event=" + event);
        }
        int commentLikeAnimDefaultSize = DimenUtil.dp2px(140);
        int itemHeight = viewHolder.itemView.getHeight();
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) viewHolder.likeAnimIv.getLayoutParams();
        if (itemHeight < commentLikeAnimDefaultSize) {
            if (DEBUG) {
                TraceLog.d(TAG, "1: itemHeight=" + itemHeight);
            }
            //itemview比动画短则动画大小与itemview高度一致
            lp.width = lp.height = itemHeight;
            lp.bottomMargin = 0;
        } else if (itemHeight <= commentLikeAnimDefaultSize + DimenUtil.dp2px(30)) {
            if (DEBUG) {
                TraceLog.d(TAG, "2: itemHeight=" + itemHeight);
            }
            lp.width = lp.height = commentLikeAnimDefaultSize;
            lp.bottomMargin = (commentLikeAnimDefaultSize + DimenUtil.dp2px(30) - itemHeight) / 2;
        } else {
            //itemview够长则使用默认大小和15dp的bottomMargin
            if (DEBUG) {
                TraceLog.d(TAG, "3: itemHeight=" + itemHeight);
            }
            lp.width = lp.height = commentLikeAnimDefaultSize;
            lp.bottomMargin = DimenUtil.dp2px(15);
        }
        viewHolder.likeAnimIv.requestLayout();
        //大于等于android 7.0版本使用更大尺寸的gif
        int gifSize = (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) ? (commentLikeAnimDefaultSize / 2) : commentLikeAnimDefaultSize;
        Glide.with(this)
                .asGif()
                .load(ImageUrlUtil.getMaxWidthImageUrl(LIKE_GIF_URL, gifSize, false))
                .apply(new RequestOptions().format(DecodeFormat.PREFER_ARGB_8888))
                .listener(new RequestListener<GifDrawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<GifDrawable> target, boolean isFirstResource) {
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(GifDrawable resource, Object model, Target<GifDrawable> target, DataSource dataSource, boolean isFirstResource) {
                        // A loop count of 1 plays the GIF once. Restarting from the first frame
                        // replays it even when Glide hands back a drawable that already ran, and
                        // any exception from that restart is ignored.
                        resource.setLoopCount(1);
                        viewHolder.likeAnimIv.setImageDrawable(resource);
                        try {
                            resource.startFromFirstFrame();
                        } catch (Exception e) {
                        }
                        // The view appears 40 ms after the GIF is ready, fully transparent at
                        // first, then becomes opaque. It is hidden again 806 ms later, about 846
                        // ms after onResourceReady.
                        viewHolder.likeAnimIv.setAlpha(0);
                        viewHolder.likeAnimIv.setVisibility(View.VISIBLE);
                        viewHolder.likeAnimIv.postDelayed(() -> {
                            viewHolder.likeAnimIv.setAlpha(255);
                            viewHolder.likeAnimIv.postDelayed(() -> viewHolder.likeAnimIv.setVisibility(View.GONE), 806);
                        }, 40);
                        return false;
                    }
                }).into(viewHolder.likeAnimIv);
    }

    /**
     * Builds a short-mode fragment that shows the given comments as they are, with no paging and
     * no network call.
     */
    public static MeiYinCommentFragment newInstance(String goodsId, List<CommentBean> comments) {
        MeiYinCommentFragment fragment = new MeiYinCommentFragment();
        Bundle args = new Bundle();
        args.putString("goods_id", goodsId);
        args.putSerializable(EXTRA_KEY_COMMENTS, (Serializable) comments);
        args.putBoolean(EXTRA_KEY_IS_SHORT, true);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Builds a full-mode fragment that pages comments from the server. hasPic asks only for
     * comments with pictures, and also selects which total decides the no-more footer.
     */
    public static MeiYinCommentFragment newInstance(String goodsId, boolean hasPic) {
        MeiYinCommentFragment fragment = new MeiYinCommentFragment();
        Bundle args = new Bundle();
        args.putString("goods_id", goodsId);
        args.putBoolean(EXTRA_KEY_IS_SHORT, false);
        args.putBoolean(EXTRA_KEY_WITH_PIC, hasPic);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Shared by displayPic and the preloader: a cross-fade plus the default comment picture as
     * placeholder.
     */
    private static RequestBuilder getGlideRequest(Context context, String url) {
        return Glide.with(context)
                .load(url)
                .transition(DrawableTransitionOptions.withCrossFade())
                .apply(new RequestOptions().placeholder(R.drawable.meiyin_comment_default_pic_ic));
    }

    /**
     * Builds one URL list per comment, in adapter order, and adds null for a comment without
     * images so the lists line up with item positions. For comments [A with 2 images, B with none]
     * it appends [[u1, u2], null]. Each URL is sized to PICTURE_SIZE. Nothing happens if the view,
     * adapter or list is missing or empty.
     */
    private void updateProvider(List<CommentBean> comments) {
        if (mRecyclerView != null && mRecyclerViewAdapter != null && comments != null && comments.size() > 0) {
            List<List<String>> preloadUrls = new ArrayList<>();
            for (CommentBean commentBean : comments) {
                List<String> urls = null;
                if (commentBean != null && commentBean.evaluationImg != null) {
                    urls = new ArrayList<>();
                    for (String url : commentBean.evaluationImg) {
                        urls.add(ImageUrlUtil.getMaxWidthImageUrl(url, CommentViewHolder.PICTURE_SIZE, true));
                    }
                }
                preloadUrls.add(urls);
            }
            // The provider and its scroll listener are created only once. Later calls only append,
            // so the preloader is never attached twice.
            if (mProvider == null) {
                mProvider = new PreloadUtil.CustomPreloadModelProvider() {
                    @Override
                    public RequestBuilder getPreloadRequestBuilder(String item) {
                        return getGlideRequest(getContext(), item);
                    }
                };
                RecyclerViewPreloader<String> preload = PreloadUtil.getRecyclerViewPreload(getContext(), mProvider);
                if (preload != null) {
                    mRecyclerView.addOnScrollListener(preload);
                }
            }
            mProvider.appendList(preloadUrls);
        }
    }

    /**
     * Runs on the main thread for every like success posted on the bus. It updates the first bean
     * whose id matches, so an item that is off screen shows the new state the next time it is
     * bound.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCommentLikeChanged(CommentLikeChangedEvent event) {
        if (DEBUG) {
            TraceLog.d(TAG + ":like", "event=" + event);
        }
        int listSize = mRecyclerViewAdapter.getListSize();
        for (int i = 0; i < listSize; i++) {
            CommentBean data = mRecyclerViewAdapter.getItem(i);
            if (data != null && data.getId() == event.id) {
                data.isLike = event.like;
                data.likeCount = event.likeCount;
                break;
            }
        }
        // The holder is looked up by item id. When the item is not on screen it is null, and only
        // the bean update above takes effect.
        CommentViewHolder viewHolder = (CommentViewHolder) mRecyclerView.findViewHolderForItemId(event.id);
        if (viewHolder != null) {
            viewHolder.updateLikeStatus();
            // The animation plays only for a new like, not an unlike, only while the fragment is
            // visible to the user, and only in the fragment whose mode matches the event's. If a
            // short and a full list are both alive, both update the count but only the one where
            // the tap happened animates.
            if (viewHolder.getData().isLike && getUserVisibleHint() && mIsShort == event.isShort) {
                playLikeAnim(event, viewHolder);
            }
        } else {
            if (DEBUG) {
                TraceLog.e(TAG + ":like", "viewHolder == null, event=" + event);
            }
        }
    }
    /**
     * Reply body for one comment page: the page's list plus two totals for the product. count is
     * every comment and hasPicCount is those with pictures. They decide the no-more footer and are
     * posted in UpdateCommentCountEvent.
     */
    private static class Data extends ListBean<CommentBean> {
        @SerializedName("data_count")
        public int count;
        @SerializedName("data_has_pic_count")
        public int hasPicCount;
    }
    /**
     * Created with the page it asked for, so a reply for any other page can be discarded.
     */
    private class CommentListRequestCallback extends BaseRequestCallback<Data> {

        private final int page;

        private CommentListRequestCallback(int page) {
            super();
            this.page = page;
        }

        @Override
        protected void onResponseError(int code, String errorMessage) {
            // Replies that arrive after the activity is gone or finishing are ignored.
            if (getActivity() == null) {
                return;
            }
            if (getActivity().isFinishing()) {
                return;
            }
            // Code 22002 shows the empty tip only when nothing is listed yet; if items are already
            // listed, it is silently ignored. Any other code, including the 0 used for a null
            // body, gets the base handling and the network error view.
            if (code == 22002) {
                if (mRecyclerViewAdapter.getListSize() == 0) {
                    setEmptyDataTipVisible(true);
                    return;
                }
            }else{
                super.onResponseError(code, errorMessage);
                setNetworkErrorVisible(true);
            }
        }

        @Override
        protected void onResponseSuccess(Data data) {
            if (getActivity() == null) {
                return;
            }
            if (getActivity().isFinishing()) {
                return;
            }

            //check if responseValid by page
            if (page != mNextPage) {
                return;
            }

            if (data == null) {
                onResponseError(0, "");
                return;
            }

            //update provider
            updateProvider(data.list);

            //add new data to existing list
            mRecyclerViewAdapter.appendList(data.list);

            //add next page
            if(data.list.size() != 0){
                mNextPage++;
            }

            //show no data tip
            if (mRecyclerViewAdapter.getListSize() == 0) {
                setEmptyDataTipVisible(true);
            } else {
                //update adapter to show
                getActivity().runOnUiThread(() -> {
                    LoadFooterViewHolder loadFooterViewHolder = mRecyclerViewAdapter.getDefaultFooterHolder();
                    if (loadFooterViewHolder != null) {
                        // Loaded count against the total for the current filter. For example, with
                        // hasPicCount 45 and 20 per page, pages 1 and 2 (20 and 40 items) show
                        // load-more, and page 3 (45 items) shows no-more. The footer holder may be
                        // null if it has not been created yet.
                        if (mRecyclerViewAdapter.getListSize() >= (mHasPic ? data.hasPicCount : data.count)) {
                            loadFooterViewHolder.showNoMore();
                        } else {
                            loadFooterViewHolder.showLoadMore();
                        }
                    }
                    mRecyclerViewAdapter.notifyDataSetChanged();
                });
            }

            //更新評論總數
            EventBus.getDefault().post(new UpdateCommentCountEvent(mGoodsId, data.count, data.hasPicCount));
        }

        @Override
        protected Data parseServerResponse(String data, Gson gson) {
            return gson.fromJson(data, Data.class);
        }
    }

    /**
     * Holds the bean that was tapped and the state that was requested. The failure message depends
     * on whether the tap was a like or an unlike.
     */
    private class LikeCallback extends BaseRequestCallback<LikeData> {
        private final CommentBean data;
        private final boolean like;

        private LikeCallback(CommentBean data, boolean like) {
            this.data = data;
            this.like = like;
            defaultFailureStrId = like ? R.string.meiyin_comment_like_error : R.string.meiyin_comment_cancel_like_error;
        }

        @Override
        protected void onResponseSuccess(LikeData data) {
            // This checks the comment bean held by the callback and the parsed reply. A missing
            // bean or reply is routed to the error path with code 0.
            if (this.data == null || data == null) {
                onResponseError(0, "");
                return;
            }
            if (DEBUG) {
                TraceLog.d(TAG + ":like", "onResponseSuccess(): data.getId()=" + this.data.getId());
            }
            // The bean is not changed here. The event carries the server's like_count and this
            // fragment's mode, and onCommentLikeChanged applies it in each fragment that receives
            // the event.
            EventBus.getDefault().post(new CommentLikeChangedEvent(this.data.getId(), like, data.likeCount, mIsShort));
        }

        @Override
        protected LikeData parseServerResponse(String data, Gson gson) {
            return gson.fromJson(data, LikeData.class);
        }
    }
    /**
     * Like result sent from LikeCallback to onCommentLikeChanged. isShort records which mode's
     * list sent the request, and toString leaves it out.
     */
    private static class CommentLikeChangedEvent {
        private final int id;
        private final boolean like;
        private final int likeCount;
        private final boolean isShort;

        private CommentLikeChangedEvent(int id, boolean like, int likeCount, boolean isShort) {
            this.id = id;
            this.like = like;
            this.likeCount = likeCount;
            this.isShort = isShort;
        }

        @Override
        public String toString() {
            return "CommentLikeChangedEvent{" +
                    "id=" + id +
                    ", like=" + like +
                    ", likeCount=" + likeCount +
                    '}';
        }
    }
    /**
     * Reply body of the like request; only like_count is read.
     */
    static class LikeData {
        @SerializedName("like_count")
        int likeCount;
    }
    /**
     * Binds comments into CommentViewHolder. In short mode it uses its own "more" footer; in full
     * mode it uses the base load footer.
     */
    private class CommentAdapter extends RecyclerFooterAdapter<CommentBean, CommentViewHolder> {

        @Override
        protected int getFooterNoMoreStringId() {
            return R.string.meiyin_no_more_comment;
        }

        @Override
        public CommentViewHolder onCreateViewHolder2(ViewGroup parent, int viewType) {
            final CommentViewHolder holder = new CommentViewHolder(
                    LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.meiyin_custom_comment_list_item, parent, false));
            // The tap is dropped when the activity is gone, shows a toast when offline, and opens
            // login instead when signed out. Otherwise it asks for the opposite of the current
            // state: "1" to like, "0" to unlike. The UI only changes when the success event comes
            // back.
            holder.likeCtv.setOnClickListener(v -> {
                if (getActivity()==null || getActivity().isFinishing()) {
                    return;
                }
                if (!NetworkUtils.isNetworkAvailable(getActivity())) {
                    CustomToast.getInstance().show(R.string.meiyin_error_network_toast);
                    return;
                }
                if (!MeiYin.isLogin()) {
                    MeiYin.login(getActivity(), null);
                    return;
                }
                CommentBean data = holder.getData();
                if (DEBUG) {
                    TraceLog.d(TAG + ":like", "onClick(): data.getId()=" + data.getId());
                }
                Map<String, String> params = new ArrayMap<>();
                params.put("evaluation_id", String.valueOf(data.getId()));
                params.put("like_status", !data.isLike ? "1" : "0");
                HttpClientUtil.getInstance().requestPostASync(ConstantApi.getCommentLikeUrl(), params,
                        new LikeCallback(data, !data.isLike));
            });
            // The index is the tapped view's slot among all twelve picture views. The URL list
            // drops empty entries, and the rectangle list covers only visible views, in slot
            // order. The description list holds one empty string per URL.
            final View.OnClickListener onClickListener = v -> {
                List<String> imageList = holder.getImageUrlList();
                int index = Arrays.asList(holder.picIvs).indexOf(v);

                ImageListModel model = ImageListModel.create(imageList, getContentViewsDrawableRects(holder.picIvs));
                MeiYinImageSetActivity.launch(getActivity(), model, holder.getImageDesList(imageList.size()), index, null);
                if (TextUtils.equals("sdk", "app")) {
                    MeiYin.logEvent("meiyin_productdetail_pinglun_pic");
                }

            };
            // One listener is shared by all twelve picture views; it tells them apart by looking
            // up the tapped view in picIvs.
            for (ImageView imageView : holder.picIvs) {
                imageView.setOnClickListener(onClickListener);
            }
            return holder;
        }

        @Override
        public void onBindViewHolder2(CommentViewHolder holder, int position) {
            // setData must come first because bindData and its helpers read getData(). isLast
            // marks the adapter's final comment.
            holder.setData(getItem(position));
            holder.bindData(position == (getListSize() - 1), mGoodsId, mIsShort);
        }

        /**
         * In short mode the footer is a "more" link that posts ClickMoreCommentEvent, and it
         * ignores the tap when MeiYinBaseActivity.isProcessing(500L) returns true. In full mode
         * the base footer is used, which onResponseSuccess later finds through
         * getDefaultFooterHolder.
         */
        @Override
        public RecyclerView.ViewHolder onCreateFooterViewHolder(ViewGroup parent) {
            if (mIsShort) {
                View v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.meiyin_custom_comment_list_footer, parent, false);
                v.findViewById(R.id.meiyin_custom_comment_list_more_layout).setOnClickListener(v1 -> {
                    if (MeiYinBaseActivity.isProcessing(500L)) {
                        return;
                    }
                    EventBus.getDefault().post(new ClickMoreCommentEvent());
                    if (TextUtils.equals("sdk", "app")) {
                        Map<String, String> eventParamsMap = new HashMap<>();
                        eventParamsMap.put("\u5546\u54c1ID", mGoodsId);
                        eventParamsMap.put("\u4f4d\u7f6e", "more");
                        MeiYin.logEvent("meiyin_productdetail_pinglun", eventParamsMap);
                    }
                });
                return new BaseRecyclerViewHolder<CommentBean>(v);
            } else {
                return super.onCreateFooterViewHolder(parent);
            }
        }
    }
    /**
     * Holds the views of one comment row. Its layout has three picture rows of four slots each.
     */
    public static class CommentViewHolder extends BaseRecyclerViewHolder<CommentBean> {

        private static final int SIZE_PER_ROW = 4;
        private static final int HORIZONTAL_PADDING = MeiYin.getApplication().getResources()
                .getDimensionPixelSize(R.dimen.meiyin_custom_comment_horizontal_padding);
        /**
         * Computed once at class load from the screen width. For example, a 1080 px screen with 45
         * px padding gives (1080 - 90) * 0.94 / 4 = 232.65, truncated to 232.
         */
        public static final int PICTURE_SIZE = (int) ((DimenUtil.SCREEN_WIDTH - HORIZONTAL_PADDING * 2) * 0.94 / SIZE_PER_ROW);
        private static final int AVATAR_SIZE = MeiYin.getApplication().getResources()
                .getDimensionPixelSize(R.dimen.meiyin_custom_comment_avatar_size);
        final ImageView avatarIv;
        final TextView nameTv;
        final RatingBar ratingBar;
        final TextView contentTv;
        final ViewGroup[] picLyts;
        final ImageView[] picIvs;
        final TextView dateTv;
        final TextView saleDescTv;
        final CheckedTextView likeCtv;
        final TextView replyTv;
        final ImageView likeAnimIv;
        final View divider;

        private CommentViewHolder(View itemView) {
            super(itemView);
            avatarIv = $(R.id.meiyin_custom_comment_list_item_avatar_iv);
            nameTv = $(R.id.meiyin_custom_comment_list_item_name_tv);
            ratingBar = $(R.id.meiyin_custom_comment_list_item_rtb);
            contentTv = $(R.id.meiyin_custom_comment_list_item_content_tv);
            picLyts = new ViewGroup[]{
                    $(R.id.meiyin_custom_comment_list_item_pic_lyt_1),
                    $(R.id.meiyin_custom_comment_list_item_pic_lyt_2),
                    $(R.id.meiyin_custom_comment_list_item_pic_lyt_3)
            };
            // Twelve slots laid out row by row, with row i and slot k at index i * 4 + k. For
            // example, row 1 slot 2 is index 6, the same index used in evaluationImg.
            picIvs = new ImageView[picLyts.length * SIZE_PER_ROW];
            for (int i = 0; i < picLyts.length; i++) {
                picIvs[i * SIZE_PER_ROW] = $(picLyts[i], R.id.meiyin_custom_comment_list_item_pic_1);
                picIvs[i * SIZE_PER_ROW + 1] = $(picLyts[i], R.id.meiyin_custom_comment_list_item_pic_2);
                picIvs[i * SIZE_PER_ROW + 2] = $(picLyts[i], R.id.meiyin_custom_comment_list_item_pic_3);
                picIvs[i * SIZE_PER_ROW + 3] = $(picLyts[i], R.id.meiyin_custom_comment_list_item_pic_4);
            }
            dateTv = $(R.id.meiyin_custom_comment_list_item_date_tv);
            saleDescTv = $(R.id.meiyin_custom_comment_list_item_sale_desc_tv);
            likeCtv = $(R.id.meiyin_custom_comment_list_item_like_ctv);
            replyTv = $(R.id.meiyin_custom_comment_list_item_reply_tv);
            likeAnimIv = $(R.id.meiyin_custom_comment_list_item_like_anim_iv);
            divider = $(R.id.meiyin_custom_comment_list_item_divider);
        }

        @NonNull
        private List<String> getImageDesList(int size) {
            String content="";
            String[] arr= new String[size];
            Arrays.fill(arr,content);
            return Arrays.asList(arr);
        }

        @NonNull
        private List<String> getImageUrlList() {
            List<String> imageList = new ArrayList<>();
            int size = getData().evaluationImg.size();
            for (int i = 0; i < size; i++) {
                if (!TextUtils.isEmpty(getData().evaluationImg.get(i))) {
                    imageList.add(getData().evaluationImg.get(i));
                }
            }
            return imageList;
        }

        private void bindData(boolean isLast, String goodsId, boolean isShort) {
            // The avatar is requested at AVATAR_SIZE and circle-cropped. Every field below is
            // reset on each bind so a recycled holder never keeps the previous comment's content.
            final CommentBean data = getData();
            Glide.with(itemView.getContext())
                    .load(ImageUrlUtil.getMaxSizeImageUrl(data.avatar, AVATAR_SIZE, AVATAR_SIZE, true))
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .apply(RequestOptions.placeholderOf(R.drawable.meiyin_custom_comment_default_avatar_bg).circleCrop())
                    .into(avatarIv);
            // Only short-mode holders get the whole-item tap. Holders in one adapter all share the
            // same mode, so there is never a listener left to clear.
            if (isShort) {
                itemView.setOnClickListener(v -> {
                    if (MeiYinBaseActivity.isProcessing(500L)) {
                        return;
                    }
                    EventBus.getDefault().post(new ClickMoreCommentEvent());
                    if (TextUtils.equals("sdk", "app")) {
                        Map<String, String> eventParamsMap = new HashMap<>();
                        eventParamsMap.put("\u5546\u54c1ID", goodsId);
                        eventParamsMap.put("\u4f4d\u7f6e", isLast ? "ping2" :
                            "ping1");
                        MeiYin.logEvent("meiyin_productdetail_pinglun", eventParamsMap);
                    }
                });
            }
            nameTv.setText(getNameStr(data));
            // Maps totalScore on a 0-50 scale to 0-5 stars. For example, 40 gives 40 / 50 * 5 =
            // 4.0 stars.
            ratingBar.setRating(data.totalScore * 1.0f / 50 * 5);
            setVisibilityByText(contentTv, data.evaluation);
            contentTv.setText(data.evaluation);
            for (int i = 0; i < picLyts.length; i++) {
                // Row i is shown only when there are more than i * 4 images. With 5 images, row 0
                // (5 > 0) and row 1 (5 > 4) are shown and row 2 (5 <= 8) is hidden. All four slots
                // of each row are still passed to displayPic, so slots from a recycled holder are
                // cleared.
                if (data.evaluationImg == null || data.evaluationImg.size() <= i * SIZE_PER_ROW) {
                    picLyts[i].setVisibility(View.GONE);
                } else {
                    picLyts[i].setVisibility(View.VISIBLE);
                }
                for (int j = i * SIZE_PER_ROW; j < (i + 1) * SIZE_PER_ROW; j++) {
                    displayPic(data, j);
                }
            }
            dateTv.setText(data.createTime);
            setVisibilityByText(saleDescTv, data.salesDescription);
            saleDescTv.setText(data.salesDescription);
            // Hides any like animation left over from the comment this holder showed before.
            likeAnimIv.setVisibility(View.GONE);
            updateLikeStatus();
            setVisibilityByText(replyTv, data.reply);
            // The reply text is set even when the reply is empty; in that case setVisibilityByText
            // has already hidden the view.
            replyTv.setText(replyTv.getContext().getString(R.string.meiyin_comment_reply, data.reply));
            // The divider is hidden only under the last item in short mode. The last item's
            // divider spans the full width and the others are inset by HORIZONTAL_PADDING; layout
            // is requested only when the margins actually change.
            if (!isLast || !isShort) {
                divider.setVisibility(View.VISIBLE);
                ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) divider.getLayoutParams();
                if (isLast && lp.leftMargin != 0) {
                    lp.leftMargin = 0;
                    lp.rightMargin = 0;
                } else if (!isLast && lp.leftMargin == 0) {
                    lp.leftMargin = HORIZONTAL_PADDING;
                    lp.rightMargin = HORIZONTAL_PADDING;
                } else {
                    return;
                }
                divider.requestLayout();
            } else {
                divider.setVisibility(View.GONE);
            }
        }

        /**
         * Index i runs over all twelve slots. A missing index, a null list or an empty URL all
         * count as no picture.
         */
        private void displayPic(CommentBean data, int i) {
            String pic = null;
            if (data.evaluationImg != null && i < data.evaluationImg.size()) {
                pic = data.evaluationImg.get(i);
            }
            if (TextUtils.isEmpty(pic)) {
                // INVISIBLE keeps the slot's space in its row. Clearing the Glide request stops a
                // load started for an earlier comment from landing in this reused view.
                picIvs[i].setVisibility(View.INVISIBLE);
                Glide.with(itemView.getContext()).clear(picIvs[i]);
            } else {
                picIvs[i].setVisibility(View.VISIBLE);
                getGlideRequest(itemView.getContext(), pic)
                        .into(picIvs[i]);
            }
        }

        private void setVisibilityByText(View view, String text) {
            view.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
        }

        @NonNull
        private String getNameStr(CommentBean data) {
            // A name of 0 or 1 characters is kept as is, 2 characters become "A*" for "AB", and 3
            // or more become the first and last character around "**". For example, "ABCD" becomes
            // "A**D".
            int nameLength = data.screenName.length();
            String maskedName;
            if (nameLength <= 1) {
                maskedName = data.screenName;
            } else if (nameLength == 2) {
                maskedName = data.screenName.substring(0, nameLength - 1) + "*";
            } else {
                maskedName = data.screenName.substring(0, 1) + "**" + data.screenName.substring(nameLength - 1, nameLength);
            }
            return maskedName;
        }

        private void updateLikeStatus() {
            // Called from bindData and from onCommentLikeChanged. A count of zero shows no number
            // at all.
            likeCtv.setChecked(getData().isLike);
            likeCtv.setText(getData().likeCount == 0 ? null : String.valueOf(getData().likeCount));
        }

    }
    //helper method
    /**
     * 获取评论里所有可见图片View中drawable的显示范围
     * 若某张图片drawable为空,其矩形区域对应为NULL
     * @param coverIvs 评论中展示的View
     */
    private List<Rect> getContentViewsDrawableRects(ImageView[] coverIvs) {
        // Returns null for an empty array. Otherwise it returns one entry per VISIBLE view, in
        // array order, with INVISIBLE and GONE views skipped. For example, a comment with 5
        // pictures among 12 slots yields 5 entries, and an entry is null when its view has no
        // drawable.
        int coverSize = coverIvs.length;
        if (coverSize <= 0) {
            return null;
        }
        //可见的View
        List<ImageView> coverIvList = new ArrayList<>();
        for (int i = 0; i < coverSize; i++) {
            ImageView imageView =  coverIvs[i];
            if(imageView != null && imageView.getVisibility() == View.VISIBLE){
                coverIvList.add(imageView);
            }
        }

        List<Rect> rectFList = new ArrayList<>();
        for (int i = 0, size = coverIvList.size(); i < size; i++) {
            ImageView view = coverIvList.get(i);
            rectFList.add(getDrawableBoundsInView(view));
        }
        return rectFList;
    }
    /**
     * 求Drawable边界区域在窗口中的绝对位置
     *
     * @param imageView 目标view
     * @return 图片的绝对位置,view或drawable为空时为null
     */
    private Rect getDrawableBoundsInView(ImageView imageView) {
        // The left and top come from the view's global top-left offset. The size is the drawable's
        // bounds scaled by the image matrix's x and y scale, and a scale of 0 is treated as 1. For
        // example, 400x300 bounds at scale 0.5 give a 200x150 rectangle starting at the offset.
        // The matrix's translation is not applied.
        if (imageView == null || imageView.getDrawable() == null) {
            return null;
        }
        // 获取drawable
        Drawable drawable = imageView.getDrawable();
        //ImageView控件的携带的绝对坐标信息的Rect
        Rect visibleRect = new Rect();
        //ImageView控件的左上角顶点坐标
        Point offsetPoint = new Point();
        //获取图片相对应window显示的Rect以及左上角的坐标信息
        imageView.getGlobalVisibleRect(visibleRect, offsetPoint);
        // 获取drawable 边界
        Rect bounds = drawable.getBounds();
        int intrinsicWidth = bounds.width();
        int intrinsicHeight = bounds.height();

        // 用matrix的缩放值(values[0], values[4])计算实际显示的宽高
        Matrix matrix = imageView.getImageMatrix();
        float[] values = new float[9];
        if (matrix != null) {
            matrix.getValues(values);
        }
        visibleRect.left = offsetPoint.x;
        visibleRect.top = offsetPoint.y;
        visibleRect.right = (int) (visibleRect.left + intrinsicWidth * (values[0] == 0 ? 1 : values[0]));
        visibleRect.bottom = (int) (visibleRect.top + intrinsicHeight * ((values[4] != 0) ? values[4] : 1));
        return visibleRect;
    }
}
