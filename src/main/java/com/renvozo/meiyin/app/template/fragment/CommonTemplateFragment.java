/*
 * Base class for template list fragments that show a recycler view with a banner header. The
 * header is attached to the recycler view. The banner pager runs while the header is visible and
 * pauses when it is not. Loading starts in onActivityCreated through pullData. onStop calls
 * setHidden, which marks the fragment hidden and clears the reported flag. scrollUp and reportLog
 * are empty hooks for subclasses.
 */
package com.renvozo.meiyin.app.template.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.renvozo.meiyin.app.template.adapter.BannerAdapter;
import com.renvozo.meiyin.app.template.widget.MeiyinViewpagerIndicator;
import com.renvozo.meiyin.app.web.base.fragments.MeiYinUploadFragment;
import com.renvozo.meiyin.bean.ImageBean;
import com.renvozo.meiyin.widget.recyclerview.BaseRecyclerView;
import com.renvozo.meiyin.widget.recyclerview.RecyclerViewHeader;
import com.renvozo.meiyin.widget.viewpager.MeiyinImageLoopViewPager;

import java.util.List;

public abstract class CommonTemplateFragment extends MeiYinUploadFragment {
    protected BaseRecyclerView mRecyclerView;
    protected RecyclerViewHeader mHeaderView;
    protected boolean mHasHidden = false;
    protected boolean mHasReported = false;
    protected MeiyinImageLoopViewPager mHeaderBannerViewPager;
    protected MeiyinViewpagerIndicator mHeaderBannerIndicator;

    /**
     * mRecyclerView, mHeaderView and mHeaderBannerViewPager must all be set before this runs, or
     * the calls below throw.
     */
    protected void initHeaderView() {
        mHeaderView.attachTo(mRecyclerView);
        mHeaderView.setOnVisibilityChangedListener(visible -> {
            if (visible) {
                mHeaderBannerViewPager.resume();
            } else {
                mHeaderBannerViewPager.pause();
            }
        });
    }

    /**
     * The indicator takes its page count from adapter.getDataCount() and not from the pager.
     */
    protected void setupHeaderView(BannerAdapter adapter) {
        mHeaderBannerViewPager.setAdapter(adapter);
        mHeaderBannerViewPager.resume();
        mHeaderBannerIndicator.setViewPager(mHeaderBannerViewPager, adapter.getDataCount());
    }

    public void scrollUp() {
    }

    public void reportLog() {
    }

    /**
     * Both flags change together, so after a stop the fragment reads as hidden and not yet
     * reported.
     */
    public void setHidden() {
        mHasHidden = true;
        mHasReported = false;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        pullData();
    }

    @Override
    public void onUploadSuccess(List<ImageBean> imageBeanList) {

    }

    @Override
    public int getUploadProgressTextType() {
        return 0;
    }

    @Override
    public void onStop() {
        super.onStop();
        setHidden();
    }
}
