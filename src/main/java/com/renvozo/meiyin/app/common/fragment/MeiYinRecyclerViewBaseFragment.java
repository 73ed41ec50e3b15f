/*
 * Base for fragments whose view is a single RecyclerView. onCreateView inflates the shared layout.
 * onViewCreated sets the subclass's layout manager, tunes the list and starts in the loading state
 * with no error shown.
 */
package com.renvozo.meiyin.app.common.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renvozo.meiyin.MeiYin;
import com.renvozo.meiyin.R;

public abstract class MeiYinRecyclerViewBaseFragment extends MeiYinBaseFragment {

    private static final boolean debugMode = MeiYin.isDebug();

    protected RecyclerView mRecyclerView;
    protected RecyclerView.LayoutManager mLayoutManager;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.meiyin_recycler_view_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        mRecyclerView = (RecyclerView) view.findViewById(R.id.meiyin_common_rv);
        // The manager is kept in mLayoutManager so subclasses can query positions later.
        mRecyclerView.setLayoutManager(mLayoutManager = getLayoutManager());

        mRecyclerView.setHasFixedSize(true);
        // A zero view cache sends off-screen rows straight to the recycled pool, and a null item
        // animator turns off change animations.
        mRecyclerView.setItemViewCacheSize(0);
        mRecyclerView.setItemAnimator(null);

        setProgressBarVisible(true);
        setNetworkErrorVisible(false);
    }

    /**
     * 生成LayoutManager。
     *
     * @return LayoutManager。
     */
    protected abstract RecyclerView.LayoutManager getLayoutManager();

}
