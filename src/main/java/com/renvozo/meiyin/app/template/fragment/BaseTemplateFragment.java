/*
 * Base for template-list fragments that put a header with a looping image banner on top of a
 * RecyclerView. Subclasses assign the view fields, then call initHeaderView to attach the header
 * so the banner pauses while the header is out of view. They call setupHeaderView once banner data
 * exists. pullData runs when the activity is created, and stopping the fragment marks it hidden
 * and clears the reported flag.
 */
package com.renvozo.meiyin.app.template.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.renvozo.meiyin.app.common.fragment.MeiYinBaseFragment;
import com.renvozo.meiyin.app.template.adapter.BannerAdapter;
import com.renvozo.meiyin.app.template.widget.MeiyinViewpagerIndicator;
import com.renvozo.meiyin.widget.recyclerview.BaseRecyclerView;
import com.renvozo.meiyin.widget.recyclerview.RecyclerViewHeader;
import com.renvozo.meiyin.widget.viewpager.MeiyinImageLoopViewPager;

public abstract class BaseTemplateFragment extends MeiYinBaseFragment {

    protected RecyclerViewHeader mHeaderView;
    protected MeiyinImageLoopViewPager mHeaderBannerViewPager;
    protected MeiyinViewpagerIndicator mHeaderBannerIndicator;
    protected BaseRecyclerView mRecyclerView;

    protected boolean mHasHidden = false;
    protected boolean mHasReported = false;

    /**
     * The indicator takes the adapter's data count as its page count, and resume() starts the
     * banner loop right away.
     */
    protected void setupHeaderView(BannerAdapter adapter) {
        mHeaderBannerViewPager.setAdapter(adapter);
        mHeaderBannerViewPager.resume();
        mHeaderBannerIndicator.setViewPager(mHeaderBannerViewPager, adapter.getDataCount());
    }

    /**
     * mHeaderView, mRecyclerView and mHeaderBannerViewPager must be set before this call.
     */
    protected void initHeaderView() {
        mHeaderView.attachTo(mRecyclerView);
        mHeaderView.setOnVisibilityChangedListener(isVisible -> {
            if (isVisible) {
                mHeaderBannerViewPager.resume();
            } else {
                mHeaderBannerViewPager.pause();
            }
        });
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Data loading starts only after the host activity has been created.
        pullData();
    }

    @Override
    public void onStop() {
        super.onStop();
        setHidden();
    }

    /**
     * Sets the hidden flag and clears the reported flag; onStop calls it, and because it is public
     * the host can also call it.
     */
    public void setHidden() {
        mHasHidden = true;
        mHasReported = false;
    }

    public void reportLog() {

    }

    public void scrollUp() {

    }

}
