/*
 * Wraps a BaseRecyclerView inside a SwipeRefreshLayout so a list gets pull-down refresh from the
 * layout's own gesture and load-more from two RecyclerView listeners that watch the end of the
 * list. Both paths report through the nested OnRefreshListener. A LoadMoreLayout footer, handed to
 * the adapter in setAdapter, holds the load-more state that blocks repeat requests. Whether each
 * path runs depends on the refresh mode and on isLoadEnable. That flag starts false and the
 * pull-down handler clears it, so callers must call setLoadEnable(true) to allow either path.
 */
package com.renvozo.meiyin.app.refresh;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.IntDef;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.View;

import com.renvozo.meiyin.R;
import com.renvozo.meiyin.widget.recyclerview.BaseRecyclerView;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 用于集成 RecyclerView 的加载更多、下拉刷新<br>
 */
public class RefreshRecyclerView extends SwipeRefreshLayout implements SwipeRefreshLayout.OnRefreshListener {

    private BaseRecyclerView mRecyclerView;
    private LoadMoreLayout mLoadMoreLayout;
    private OnRefreshListener mOnRefreshListener;
    /**
     * Holds one RefreshMode constant, BOTH by default; the two-argument constructor replaces it
     * with the value from the XML attribute.
     */
    private int mRefreshMode = RefreshMode.BOTH;

    /**
     * Gates both canPullDownToLoad and canPullUpToLoad; it is false until setLoadEnable(true) and
     * is reset to false whenever a pull-down refresh starts.
     */
    private boolean isLoadEnable;

    // 加载更多,RecyclerView滚动到倒数第几个 Item 时,进行刷新
    private int mLastItemCount = 1;

    public RefreshRecyclerView(Context context) {
        this(context, null);
    }

    public RefreshRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // init must run before the attribute is read, because setRefreshMode may call
        // setLoadDefault, which needs mLoadMoreLayout to exist already.
        init(context, attrs);

        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.RefreshRecyclerView);
        int refreshMode = array.getInt(R.styleable.RefreshRecyclerView_refreshMode, 0);

        int realRefreshMode;
        // Maps the attribute value to a flag constant: 1 is START, 2 is END, 3 is DISABLED, and 0
        // (the default when unset) or any other value is BOTH.
        switch (refreshMode) {
            case 1:
                realRefreshMode = RefreshMode.START;
                break;
            case 2:
                realRefreshMode = RefreshMode.END;
                break;
            case 3:
                realRefreshMode = RefreshMode.DISABLED;
                break;
            default:
                //noinspection WrongConstant
                realRefreshMode = RefreshMode.BOTH;
                break;
        }
        setRefreshMode(realRefreshMode);
        array.recycle();
    }

    private void init(Context context, AttributeSet attrs) {
        // 默认颜色
        setColorSchemeColors(getResources().getColor(R.color.meiyin_color_ff3267));

        // Built with the same attributes as this layout and added as its child.
        mRecyclerView = new BaseRecyclerView(context, attrs);
        addView(mRecyclerView);

        // Created here but not added to the view tree; setAdapter passes it to the adapter as the
        // footer whose state this class changes.
        mLoadMoreLayout = new LoadMoreLayout(context);

        // 关闭 item 移动动画
        mRecyclerView.getItemAnimator().setMoveDuration(0);

        mRecyclerView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {

            @Override
            public void onChildViewAttachedToWindow(View view) {

                // Attach callbacks fire as item views are laid out, so this path can start
                // load-more before any scroll stops; it needs a listener and pull-up enabled.
                if (mOnRefreshListener == null || !canPullUpToLoad()) {
                    return;
                }

                // Example with mLastItemCount 3 and 20 adapter items: only the view at position 17
                // qualifies, since 20 - 17 = 3; with 3 or fewer items nothing triggers here.
                int index = mRecyclerView.getLayoutManager().getPosition(view);
                int count = mRecyclerView.getAdapter().getItemCount();

                // 滚动到倒数第 mLastItemCount 个 item 时, 判断其前一个 itemView 是否可见
                if (count > mLastItemCount && (count - index) == mLastItemCount) {

                    View previousView = mRecyclerView.getLayoutManager().findViewByPosition(index - 1);
                    // A missing previous view, or one whose bottom lies above the top edge, means
                    // the tail is not really on screen, so no load starts.
                    boolean is = previousView == null || previousView.getBottom() < 0;

                    if (is) {
                        return;
                    }

                    // 3: 加载中, 4: 全部加载完成, 5: 加载失败
                    if (mLoadMoreLayout.getCurrentState() == LoadMoreLayout.State.STATE_LOADING
                            || mLoadMoreLayout.getCurrentState() == LoadMoreLayout.State.STATE_ALL_LOAD_FINISH
                            || mLoadMoreLayout.getCurrentState() == LoadMoreLayout.State.STATE_FAILED) {
                        return;
                    }

                    // The footer switches to loading before the callback, so any attach or scroll
                    // event that arrives meanwhile sees STATE_LOADING and does nothing.
                    setLoadingMore();
                    mOnRefreshListener.onLoadMore();

                }

            }

            @Override
            public void onChildViewDetachedFromWindow(View view) {
            }

        });

        // 滚动停止或惯性滚动时, 准备加载状态下滚到底部则加载更多, 加载失败状态则改回可加载状态
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Acts only on idle and settling states, never mid-drag.
                if (newState != RecyclerView.SCROLL_STATE_DRAGGING) {
                    // 支持加载更多时

                    if (mOnRefreshListener != null && canPullUpToLoad()) {
                        // 2: 准备加载
                        if (mLoadMoreLayout.getCurrentState() == LoadMoreLayout.State.STATE_READY_TO_LOAD) {
                            if (isReadyForPullEnd()) {
                                setLoadingMore();
                                // 监听加载更多
                                mOnRefreshListener.onLoadMore();
                            }
                        } else if (mLoadMoreLayout.getCurrentState() == LoadMoreLayout.State.STATE_FAILED) {
                            // After a failure, the next scroll stop returns the footer to ready,
                            // so a later stop at the end of the list retries the load.
                            setReadyToLoad();
                        }
                    }
                }
            }
        });
        setOnRefreshListener(this);
    }

    public boolean canPullDownToLoad() {
        return isLoadEnable && (mRefreshMode == RefreshMode.BOTH || mRefreshMode == RefreshMode.START);
    }

    public boolean canPullUpToLoad() {
        return isLoadEnable && (mRefreshMode == RefreshMode.BOTH || mRefreshMode == RefreshMode.END);
    }

    public LoadMoreLayout getLoadMoreLayout() {
        return mLoadMoreLayout;
    }

    public BaseRecyclerView getRecyclerView() {
        return mRecyclerView;
    }

    /**
     * Linear managers count as at the end when the last completely visible position reaches the
     * last item, and staggered ones when any span's last completely visible position equals it;
     * any other layout manager yields false.
     */
    public boolean isReadyForPullEnd() {
        RecyclerView.LayoutManager layoutManager = mRecyclerView.getLayoutManager();
        int position = layoutManager.getItemCount() - 1;
        if (layoutManager instanceof LinearLayoutManager) {
            LinearLayoutManager manager = (LinearLayoutManager) layoutManager;
            return manager.findLastCompletelyVisibleItemPosition() >= position;
        } else if (layoutManager instanceof StaggeredGridLayoutManager) {
            StaggeredGridLayoutManager manager = (StaggeredGridLayoutManager) layoutManager;
            int[] buffer = manager.findLastCompletelyVisibleItemPositions(null);
            for (int pos : buffer) {
                if (pos == position) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isReadyForPullStart() {
        // True when the list is scrolled to its top, with zero offset.
        return mRecyclerView.computeVerticalScrollOffset() <= 0;
    }

    @Override
    public boolean isRefreshing() {
        // Also reports true while a load-more is in progress, not only while the pull-down spinner
        // shows.
        return mLoadMoreLayout.getCurrentState() == LoadMoreLayout.State.STATE_LOADING || super.isRefreshing();
    }

    @Override
    public void onRefresh() {
        // Called by SwipeRefreshLayout through setOnRefreshListener(this); when refresh is not
        // allowed, the spinner the gesture started is hidden again at once.
        if (mOnRefreshListener != null && canPullDownToLoad()) {
            // 控制正在下拉刷新的时候,不允许上划加载更多
            setLoadEnable(false);
            mOnRefreshListener.onRefresh();

            performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY, HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING);
        } else {
            setRefreshing(false);
        }
    }

    public void setAdapter(RefreshRecyclerAdapter adapter) {
        adapter.setFooterLayout(mLoadMoreLayout);
        mRecyclerView.setAdapter(adapter);
    }

    /**
     * 加载全部完成,列表显示没有更多数据
     */
    public void setLoadAllFinish() {
        mLoadMoreLayout.setCurrentState(LoadMoreLayout.State.STATE_ALL_LOAD_FINISH);
    }

    /**
     * 默认模式,不显示
     */
    public void setLoadDefault() {
        mLoadMoreLayout.setCurrentState(LoadMoreLayout.State.STATE_DEFAULT);
    }

    /**
     * 默认加载更多不开启
     *
     * @param loadEnable 是否开启
     */
    public void setLoadEnable(boolean loadEnable) {
        isLoadEnable = loadEnable;
    }

    /**
     * 设置加载更多失败
     */
    public void setLoadFailed() {
        mLoadMoreLayout.setCurrentState(LoadMoreLayout.State.STATE_FAILED);
    }

    public void setLoadingMore() {
        mLoadMoreLayout.setCurrentState(LoadMoreLayout.State.STATE_LOADING);
    }

    /**
     * 配置刷新与加载更多监听
     */
    public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
        // Defaults to triggering on the last item.
        setOnRefreshListener(onRefreshListener, 1);
    }

    /**
     * 配置刷新与加载更多监听
     *
     * @param onRefreshListener 监听
     * @param lastItemCount     设置滚动到倒数第几个 item 调用加载更多
     */
    public void setOnRefreshListener(OnRefreshListener onRefreshListener, int lastItemCount) {
        // These overloads take the nested interface, while setOnRefreshListener(this) in init
        // resolves to SwipeRefreshLayout's own overload, so both listeners coexist.
        mLastItemCount = lastItemCount;
        mOnRefreshListener = onRefreshListener;
    }

    public void setReadyToLoad() {
        mLoadMoreLayout.setCurrentState(LoadMoreLayout.State.STATE_READY_TO_LOAD);
    }

    /**
     * 配置上下拉刷新模式
     *
     * @param refreshMode val:  {@link RefreshMode}
     */
    public void setRefreshMode(@Mode int refreshMode) {
        mRefreshMode = refreshMode;

        // The pull-down gesture is enabled only for BOTH and START; START and DISABLED also reset
        // the footer to its default state.
        boolean enable = mRefreshMode != RefreshMode.DISABLED && mRefreshMode != RefreshMode.END;
        setEnabled(enable);

        if (mRefreshMode == RefreshMode.START || mRefreshMode == RefreshMode.DISABLED) {
            setLoadDefault();
        }
    }

    /**
     * onRefresh is driven by the pull-down gesture, and onLoadMore by either end-of-list check set
     * up in init.
     */
    interface OnRefreshListener {

        void onRefresh();

        void onLoadMore();
    }

    @Retention(RetentionPolicy.SOURCE)
    @IntDef(flag = true,
            value =
            {
                    RefreshMode.BOTH,
                    RefreshMode.START,
                    RefreshMode.END,
                    RefreshMode.DISABLED,
            })
    @interface Mode {
    }

    /**
     * Each mode is a distinct bit, though this class compares modes only by equality.
     */
    public interface RefreshMode {

        int BOTH = 0x1;

        int START = 0x2;

        int END = 0x4;

        int DISABLED = 0x8;
    }

}
