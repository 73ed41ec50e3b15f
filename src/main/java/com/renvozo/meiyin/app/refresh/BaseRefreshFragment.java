/*
 * Base list fragment that inflates a shared recycler layout, wires a subclass-supplied layout
 * manager and adapter, and hands them to a RefreshHelper that pages data from the network. Loading
 * starts only when the view exists and the fragment is visible. onViewCreated and
 * setUserVisibleHint both call initData, which runs the helper's init once until onDestroyView
 * resets the flags. The helper is built in onViewCreated and destroyed in onDestroy, and its empty
 * and network-error hooks go to the base fragment's tip setters.
 */
package com.renvozo.meiyin.app.refresh;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renvozo.meiyin.R;
import com.renvozo.meiyin.app.common.fragment.MeiYinBaseFragment;
import com.renvozo.meiyin.bean.base.Unique;

/**
 * 带刷新和加载更多的全局基本ListFragment
 */
public abstract class BaseRefreshFragment<BEAN extends Unique> extends MeiYinBaseFragment implements IRefreshBase<BEAN> {
    //<editor-fold defaultstate="collapsed" desc="Fields">
    private RefreshRecyclerView mRefreshRecyclerView;
    protected RecyclerView mRecyclerView;
    protected RefreshRecyclerAdapter<BEAN> mAdapter;
    protected RefreshHelper<BEAN> mRefreshHelper;

    /**
     * Set once initData has handed the view to the helper, so later visibility changes do not
     * start the first load again.
     */
    private boolean hasLoaded = false;
    /**
     * True between onViewCreated and onDestroyView, so initData never hands the helper views that
     * do not exist.
     */
    private boolean isCreated = false;
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Life Circle">
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.meiyin_common_recycler_view_layout, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Null if no view was ever created, since the helper is only built in onViewCreated.
        if (null != mRefreshHelper) {
            mRefreshHelper.destroy();
        }

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Resetting both flags lets a recreated view run init and load again.
        isCreated = false;
        hasLoaded = false;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The helper must exist before initData below, which calls its init.
        createRefreshHelper();
        // The view is found by tag, so the inflated layout must contain a RefreshRecyclerView
        // carrying this tag.
        mRefreshRecyclerView = (RefreshRecyclerView) view.findViewWithTag("common_recycler_view");
        mRecyclerView = mRefreshRecyclerView.getRecyclerView();
        mRecyclerView.setLayoutManager(getLayoutManager());
        mAdapter = newAdapter();
        // Stable ids must be set before the adapter gets observers; the adapter is only attached
        // later, in the helper's init.
        mAdapter.setHasStableIds(true);
        // Adapter clicks are forwarded to this fragment's onItemClick, which IRefreshBase defaults
        // to doing nothing.
        mAdapter.setOnItemClickListener((view1, position, o) -> BaseRefreshFragment.this.onItemClick(view1, position, o));
        isCreated = true;
        initData();

    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The visibility hint can arrive before or after onViewCreated; the guards in initData let
        // whichever comes last start the load.
        initData();
    }

    /**
     * Reloads from the first page; needs the helper created in onViewCreated.
     */
    @Override
    protected void pullData() {
        mRefreshHelper.initialLoad();
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Public Methods">
    protected RefreshRecyclerAdapter<BEAN> getAdapter() {
        return mAdapter;
    }

    /**
     * 设置加载更多是否开启，默认无限加载下去
     *
     * @param enable : true为无限加载
     */
    protected void setLoadEnable(boolean enable) {
        // Passing true changes nothing, so load-more stays as set by default or by setRefreshMode.
        if (!enable) {
            mRefreshRecyclerView.setRefreshMode(8);
        }
    }

    protected void setRefreshMode(int mode) {
        mRefreshRecyclerView.setRefreshMode(mode);
    }

    /**
     * Can be overwritten, because RefreshHelper stores total_count from each reply.
     */
    protected void setTotalCount(int totalCount) {
        mRefreshHelper.setTotalCount(totalCount);
    }
    //</editor-fold>

    private void initData() {
        // All three must hold. While the hint is false, the load waits for a later
        // setUserVisibleHint(true).
        if (getUserVisibleHint() && !hasLoaded && isCreated) {
            // init attaches the adapter and schedules the first page load.
            mRefreshHelper.init(mRefreshRecyclerView, mAdapter);
            hasLoaded = true;
        }
    }

    /**
     * 初始化RefreshHelper, 实现业务相关的show空和无网的细节
     */
    protected void createRefreshHelper() {
        // Only the two tip hooks are supplied here; subclasses can override this method to build a
        // different helper.
        mRefreshHelper = new RefreshHelper<BEAN>(this) {

            @Override
            protected void showEmptyDataTip() {
                setEmptyDataTipVisible(true);
            }

            @Override
            protected void showNetworkError() {
                setNetworkErrorVisible(true);
            }
        };
    }

    /**
     * @return 设置布局管理器
     */
    protected abstract RecyclerView.LayoutManager getLayoutManager();

    /**
     * @return 新建BEAN类型Adapter
     */
    @NonNull
    protected abstract RefreshRecyclerAdapter<BEAN> newAdapter();

}
