/*
 * Adds paged loading to the RecyclerView fragment. onViewCreated installs the adapter with stable
 * ids and a scroll listener, then calls pullData when mPullDataAtFirst is set. Scrolling down
 * until the footer row is the last completely visible item calls pullData again, unless the footer
 * holder reports no more data. A click event from this adapter's footer also calls pullData.
 */
package com.renvozo.meiyin.app.common.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.renvozo.meiyin.MeiYin;
import com.renvozo.meiyin.bean.base.Unique;
import com.renvozo.meiyin.widget.recyclerview.LoadFooterViewHolder;
import com.renvozo.meiyin.widget.recyclerview.RecyclerFooterAdapter;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.Subscribe;

/**
 * @param <BEAN> bean
 * @param <VH>   Holder
 */
public abstract class MeiYinRecyclerViewFooterFragment<BEAN extends Unique, VH extends RecyclerView.ViewHolder>
        extends MeiYinRecyclerViewBaseFragment {

    private static final boolean debugMode = MeiYin.isDebug();

    protected RecyclerFooterAdapter<BEAN, VH> mRecyclerViewAdapter;
    protected boolean mPullDataAtFirst = true;

    public MeiYinRecyclerViewFooterFragment() {
        super();

        // Registers with EventBus for the whole span from onCreate to onDestroy so the footer
        // click event can arrive; the flags are set here because MeiYinBaseFragment reads them in
        // onCreate.
        mEventLastLong = true;
        mEventBusOn = true;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mRecyclerViewAdapter = newAdapter();

        // Must come before setAdapter, because RecyclerView refuses to change stable-id mode once
        // an adapter has observers.
        mRecyclerViewAdapter.setHasStableIds(true);

        mRecyclerView.setAdapter(mRecyclerViewAdapter);
        mRecyclerView.addOnScrollListener(new FooterListener());

        if (mPullDataAtFirst) {
            pullData();
        }
    }

    /**
     * 生成RecyclerViewAdapter。
     *
     * @return RecyclerViewAdapter。
     */
    protected abstract RecyclerFooterAdapter<BEAN, VH> newAdapter();

    @Subscribe(threadMode = ThreadMode.MAIN)
    public final void onClickLoaderMore(final LoadFooterViewHolder.ClickLoaderMoreEvent event) {
        // The event carries the identity hash of the adapter whose footer was clicked, so only the
        // fragment that owns that adapter reloads.
        if (System.identityHashCode(mRecyclerViewAdapter) == event.adapterHashCode) {
            pullData();
        }
    }

    // 判断加载更多View是否展现。
    private void testFooterVisible() {
        if (mRecyclerViewAdapter.isFooterShown()) {
            // The cast requires getLayoutManager to return a LinearLayoutManager or a subclass of
            // it.
            LinearLayoutManager linearLayoutManager = ((LinearLayoutManager) mLayoutManager);

            int lastCompletelyVisibleItemPosition =
                    linearLayoutManager.findLastCompletelyVisibleItemPosition();
            if (lastCompletelyVisibleItemPosition == RecyclerView.NO_POSITION) {
                // 没有完全可见的项
                return;
            }

            int itemCount = mLayoutManager.getItemCount();
            // The footer is the last item: with 20 rows plus the footer, itemCount is 21, so
            // position 20 goes on to load and position 19 returns.
            if (lastCompletelyVisibleItemPosition != (itemCount - 1)) {
                // 非最后位置完全可见。
                return;
            }

            onFooterCompletelyVisible();
        }
    }

    // 在加载更多View完全可见时调用。
    private void onFooterCompletelyVisible() {
        LoadFooterViewHolder defaultFooterHolder = mRecyclerViewAdapter.getDefaultFooterHolder();
        if (defaultFooterHolder == null || defaultFooterHolder.isNoMore()) {
            return;
        }
        defaultFooterHolder.showLoading();
        pullData();
    }


    private class FooterListener extends RecyclerView.OnScrollListener {

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            // Only downward scrolls, with positive dy, check the footer.
            if (dy > 0) {
                testFooterVisible();
            }
        }

    }

}
