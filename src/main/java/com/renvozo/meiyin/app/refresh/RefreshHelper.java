/*
 * Drives paged loading for a RefreshRecyclerView. init attaches the adapter and schedules the
 * first page. onRefresh resets to the first page and arms an 11-second timeout, while onLoadMore
 * advances one page. Both call requestNetData, which fetches the page asynchronously, reads
 * total_count and page_count from the data object, parses the list and posts the outcome to the
 * main thread. There handleListItems replaces or appends the items and sets the footer, while
 * failure steps the page back or shows an error. destroy clears queued callbacks and sets a flag
 * that the callbacks check before touching views.
 */
package com.renvozo.meiyin.app.refresh;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.renvozo.meiyin.R;
import com.renvozo.meiyin.bean.base.Unique;
import com.renvozo.meiyin.network.HttpClientUtil;
import com.renvozo.meiyin.util.Debug;
import com.renvozo.meiyin.util.ResponseUtil;
import com.renvozo.meiyin.util.TraceLog;
import com.renvozo.meiyin.widget.toast.CustomToast;

import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.Call;
import okhttp3.Callback;

import java.io.IOException;
import java.util.List;

import org.json.JSONObject;

/**
 * 刷新帮助类
 */
public abstract class RefreshHelper<BEAN extends Unique> implements RefreshRecyclerView.OnRefreshListener {
    //<editor-fold defaultstate="collapsed" desc="Constants">
    private static final String TAG = "RefreshHelper";
    private static final boolean debugEnabled = Debug.DEG;
    /**
     * Default first page number when none is given.
     */
    private static final int MIN_PAGE = 1;
    //</editor-fold>

    private IRefreshBase<BEAN> mRefreshBase;
    private RefreshRecyclerAdapter<BEAN> mBaseAdapter;

    private RefreshRecyclerView mRefreshRecyclerView;

    /**
     * Total item count from the last reply or from setTotalCount; a value of 0 or less turns off
     * the all-loaded check in handleListItems.
     */
    private int mTotalCount;

    /** 当前页 */
    private int mCurrentPage;

    /** 总页数 */
    private int mPageCount;

    /**
     * Page number that onRefresh resets to. failure compares against it to tell a first-page
     * failure from a load-more failure.
     */
    private int mFirstPage;

    /**
     * Bound to the main looper; network callbacks post here so UI work runs on the main thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    /** 加载超时Task */
    private Runnable mTimeoutRunnable;

    /**
     * volatile because it is read in the network callbacks and written by destroy.
     */
    private volatile boolean isDestroyed;

    //<editor-fold defaultstate="collapsed" desc="Construct">

    /**
     * 第一页是1，从1开始计数
     */
    public RefreshHelper(@NonNull IRefreshBase<BEAN> refreshBase) {
        this(refreshBase, MIN_PAGE);
    }

    /**
     * @param fristPage 首页页码,具体业务传值
     */
    public RefreshHelper(@NonNull IRefreshBase<BEAN> refreshBase,
                         int fristPage) {
        mFirstPage = fristPage;
        mRefreshBase = refreshBase;
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Pulics">
    public void clearData() {
        if (mBaseAdapter != null) {
            // Does nothing before init or after destroy, when the adapter is null.
            mBaseAdapter.clearList();
            mBaseAdapter.notifyDataSetChanged();
        }
    }

    public void destroy() {
        // Passing null removes every callback and message queued on this handler, including posted
        // success and failure runnables.
        mHandler.removeCallbacksAndMessages(null);
        if (mRefreshRecyclerView != null) {
            // The timeout is queued on the view, not on mHandler, so it has to be removed
            // separately, and before the view reference is dropped.
            mRefreshRecyclerView.removeCallbacks(mTimeoutRunnable);
        }
        isDestroyed = true;
        mRefreshRecyclerView = null;
        mBaseAdapter = null;
        mRefreshBase = null;
    }

    /**
     * 初始化
     */
    public void init(@NonNull RefreshRecyclerView recyclerView, RefreshRecyclerAdapter<BEAN> adapter) {
        mRefreshRecyclerView = recyclerView;
        mBaseAdapter = adapter;
        mRefreshRecyclerView.setOnRefreshListener(this, 5);
        // Item clicks on the inner list go straight to the IRefreshBase.
        mRefreshRecyclerView.getRecyclerView().setOnItemClickListener(mRefreshBase);

        mRefreshRecyclerView.setAdapter(mBaseAdapter);
        // The first load runs 10 ms later, after init returns. initialLoad checks isDestroyed in
        // case destroy ran in between.
        mRefreshRecyclerView.postDelayed(this::initialLoad, 10);
        // Created before the delayed initialLoad runs, so onRefresh finds it set. It only fails
        // the load if a refresh is still showing.
        mTimeoutRunnable = () -> {
            if (mRefreshRecyclerView != null && mRefreshRecyclerView.isRefreshing()) {
                failure();
            }
        };
    }

    /**
     * 加载第一页的数据
     */
    public void initialLoad() {
        // Guards the delayed call posted by init and any calls that come after destroy.
        if (isDestroyed) {
            return;
        }
        mRefreshRecyclerView.setRefreshing(true);
        // Load-more is off while the first page loads; onRefreshComplete turns it back on.
        mRefreshRecyclerView.setLoadEnable(false);

        onRefresh();
    }

    /**
     * adapter 刷新item数据
     */
    public void notifyItemChanged(int position) {
        if (mBaseAdapter != null) {
            mBaseAdapter.notifyItemChanged(position);
        }
    }

    @Override
    public void onLoadMore() {
        if (debugEnabled) {
            TraceLog.d(TAG, "onLoadMore");
        }
        // Advanced before the request. failure steps it back, so if page 3 fails, mCurrentPage
        // returns to 2 and the next load-more asks for 3 again. Load-more sets no timeout.
        mCurrentPage++;
        requestNetData(mCurrentPage);
    }

    @Override
    public void onRefresh() {
        if (debugEnabled) {
            TraceLog.d(TAG, "onRefresh");
        }
        // Starting a refresh changes mCurrentPage, so onSuccess drops a late response for an
        // older page instead of showing it.
        mCurrentPage = mFirstPage;
        requestNetData(mCurrentPage);
        // Any earlier timeout is removed first, so only the latest refresh has the 11-second
        // deadline.
        mRefreshRecyclerView.removeCallbacks(mTimeoutRunnable);
        mRefreshRecyclerView.postDelayed(mTimeoutRunnable, 11_000);
    }

    /**
     * 删除数据项
     */
    public void removeItem(int position) {
        // An out-of-range position is replaced by 0; a missing adapter or empty list leaves
        // everything unchanged.
        if (mBaseAdapter != null && mBaseAdapter.getListSize() > 0) {
            if (position < 0 || position >= mBaseAdapter.getListSize()) {
                position = 0;
            }
            mBaseAdapter.getList().remove(position);
            mBaseAdapter.notifyItemRemoved(position);
            // Removing the last item switches to the empty-data tip.
            if (mBaseAdapter.getListSize() == 0) {
                showEmptyDataTip();
            }
        }
    }

    /**
     * 设置数据
     */
    public void setData(List<BEAN> beanList) {
        // Appends without notifying the adapter and needs init to have run. handleListItems clears
        // first for the first page, then sends the insert notification itself.
        mBaseAdapter.appendList(beanList);
    }

    /**
     * 设置总的数据数目
     */
    public void setTotalCount(int count) {
        mTotalCount = count;
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Network">

    /**
     * 网络请求失败，空数据回调
     */
    @MainThread
    private void failure() {
        if (isDestroyed) {
            return;
        }
        // A later page that fails steps mCurrentPage back by one and marks the footer failed. A
        // first page that fails shows the full network error only when the adapter reports no
        // items; otherwise a toast appears and the old items stay.
        if (mCurrentPage != mFirstPage) {
            mCurrentPage--;
            mRefreshRecyclerView.setLoadFailed();
        } else {
            if (mBaseAdapter.getItemCount() == 0) {
                showNetworkError();
            } else {
                CustomToast.getInstance().show(R.string.meiyin_error_network_toast);
            }
        }
        // Runs for both branches, ending the refresh indicator and cancelling the timeout.
        onRefreshComplete();
    }

    /**
     * 处理数据
     */
    @MainThread
    private void handleListItems(List<BEAN> beanList, int currentPage) {
        mRefreshRecyclerView.setLoadEnable(true);
        // A first-page result replaces the list, so a refresh discards all earlier pages.
        if (currentPage == mFirstPage) {
            clearData();
        }
        if (beanList != null && !beanList.isEmpty()) {
            mRefreshRecyclerView.setLoadEnable(true);
            setData(beanList);
            // All items are in once the list size equals total_count. For example, with a total of
            // 25, page 1 shows 20, page 2 adds 5, the size reaches 25 and the footer shows the
            // finished state. If the reply lacked total_count, optInt gave 0 and this never
            // matches.
            if (mTotalCount > 0 && mBaseAdapter.getListSize() == mTotalCount) {
                mRefreshRecyclerView.setLoadAllFinish();
                // A single page holding fewer than 10 items also changes the refresh mode,
                // choosing between the two values by whether pull-down is allowed.
                if (mPageCount == 1 && mTotalCount < 10) {
                    // 总页数为1，且本页加载后，无可加载数据
                    mRefreshRecyclerView.setRefreshMode(mRefreshRecyclerView.canPullDownToLoad()
                            ? 2
                            : 8);
                }
            } else {
                // Otherwise the footer shows ready-to-load, but only when pull-up loading is
                // allowed.
                if (mRefreshRecyclerView.canPullUpToLoad()) {
                    mRefreshRecyclerView.setReadyToLoad();
                }
            }
            // The inserted range starts at the old size. For example, 20 items shown plus 10 new
            // makes the size 30, so positions 20 to 29 are announced.
            mBaseAdapter.notifyItemRangeInserted(mBaseAdapter.getListSize() - beanList.size(), beanList.size());
        } else {
            // An empty first page shows the empty tip. An empty later page is handled as a
            // failure, which steps the page back.
            if (currentPage == mFirstPage) {
                showEmptyDataTip();
            } else {
                failure();
            }
        }
        onRefreshComplete();
    }

    @MainThread
    private void onRefreshComplete() {
        if (debugEnabled) {
            TraceLog.d(TAG, "onRefreshComplete");
        }
        mRefreshRecyclerView.setRefreshing(false);
        mRefreshRecyclerView.setLoadEnable(true);
        mRefreshRecyclerView.removeCallbacks(mTimeoutRunnable);
    }

    /**
     * The callbacks below may run off the main thread, so each outcome is posted to mHandler
     * before touching views.
     */
    private void requestNetData(final int currentPage) {
        if (debugEnabled) {
            TraceLog.d(TAG, "requestNetData");
        }
        // The IRefreshBase builds the URL and parameters for this page number.
        ApiCall apiCall = mRefreshBase.getApiCall(currentPage);
        HttpClientUtil.getInstance().requestGetASync(apiCall.getUrl(), apiCall.getParams(), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (!isDestroyed) {
                    mHandler.post(() -> failure());
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    if (response != null) {
                        final ResponseBody responseBody = response.body();
                        if (null != responseBody) {
                            // OkHttp's string() reads the whole body and closes it, so the body
                            // can be read only once.
                            final String jsonStr = responseBody.string();
                            if (!TextUtils.isEmpty(jsonStr)) {
                                JSONObject jsonObject = new JSONObject(jsonStr);
                                // A reply without a data object counts as a failure, whatever else
                                // it holds.
                                JSONObject dataJson = jsonObject.optJSONObject("data");
                                if (dataJson == null) {
                                    if (!isDestroyed) {
                                        mHandler.post(() -> failure());
                                    }
                                    return;
                                }
                                // Written on the callback thread before parsing. Missing fields
                                // become 0 through optInt.
                                mTotalCount = dataJson.optInt("total_count");
                                mPageCount = dataJson.optInt("page_count");
                                // The full reply text is passed here, not just the data object.
                                ResponseUtil.parseResponse(jsonStr, mRefreshBase.getParser(), new ResponseUtil.Callback<List<BEAN>>() {
                                    @Override
                                    public void onFail(int errorCode, String content) {
                                        if (!isDestroyed) {
                                            mHandler.post(() -> failure());
                                        }
                                    }

                                    @Override
                                    public void onSuccess(List<BEAN> list) {
                                        // isDestroyed is checked here and again inside the posted
                                        // runnable, because destroy can run between posting and
                                        // running.
                                        if (!isDestroyed) {
                                            mHandler.post(() -> {
                                                if (isDestroyed) {
                                                    return;
                                                }
                                                // A response whose page no longer matches
                                                // mCurrentPage is dropped. A null list goes through
                                                // failure instead of being shown.
                                                if (mCurrentPage != currentPage) {
                                                    return;
                                                }
                                                if (null != list) {
                                                    // updateDataIfNeed runs on the main thread, after
                                                    // parsing and before the items reach the adapter.
                                                    handleListItems(mRefreshBase.updateDataIfNeed(list), currentPage);
                                                } else {
                                                    failure();
                                                }
                                            });
                                        }
                                    }
                                });
                                // Returns so that the fallback failure below only runs for a
                                // missing response, missing body or empty text.
                                return;
                            }
                        }
                    }
                    if (!isDestroyed) {
                        mHandler.post(() -> failure());
                    }
                } catch (Exception e) {
                    // Any exception, such as a JSON syntax error or a body read error, becomes a
                    // posted failure.
                    if (!isDestroyed) {
                        mHandler.post(() -> failure());
                    }
                    e.printStackTrace();
                }
            }
        });
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Abstract Methods">
    protected abstract void showEmptyDataTip();

    /**
     * Called on the main thread when a first page fails while the adapter reports no items.
     * showEmptyDataTip covers an empty first page or a list emptied by removeItem.
     */
    protected abstract void showNetworkError();
    //</editor-fold>

}
