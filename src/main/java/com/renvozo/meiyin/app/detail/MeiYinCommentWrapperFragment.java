/*
 * Hosts the comment lists for one goods id in two pager tabs under a sliding tab strip: all
 * comments at position 0 and comments with pictures at position 1. The goods id comes from the
 * arguments set by newInstance and is handed to each child MeiYinCommentFragment the adapter
 * creates. Tab titles show comment counts that arrive later through an UpdateCommentCountEvent on
 * the main thread, and the strip is then rebuilt to pick up the new titles. Selecting a tab posts
 * a CommentPageChangeEvent with its position, and refreshIfNeed lets the owner reload tabs stuck
 * on the error layout.
 */
package com.renvozo.meiyin.app.detail;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renvozo.meiyin.MeiYin;
import com.renvozo.meiyin.R;
import com.renvozo.meiyin.app.common.fragment.MeiYinBaseFragment;
import com.renvozo.meiyin.app.detail.event.CommentPageChangeEvent;
import com.renvozo.meiyin.app.detail.event.UpdateCommentCountEvent;
import com.renvozo.meiyin.util.TraceLog;
import com.renvozo.meiyin.widget.slidingtab.SlidingTabLayout;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 查看评论列表的界面
*/

public class MeiYinCommentWrapperFragment extends MeiYinBaseFragment {

    private static final String TAG = "MeiYinCommentWrapperFragment.java";
    private static final boolean debugMode = MeiYin.isDebug();

    public static final String EXTRA_KEY_GOODS_ID = "goods_id";

    private String mGoodsId;
    private SlidingTabLayout mTabLayout;
    private ViewPager mViewPager;
    private CommentListPagerAdapter mAdapter;

    private int mCommentCount;
    private int mCommentWithPicCount;

    public MeiYinCommentWrapperFragment() {
        super();
        mEventLastLong = true;
        mEventBusOn = true;
    }

    /**
     * The goods id travels in the arguments Bundle so it is still present when the fragment is
     * recreated. onCreate reads it back, so the fragment must be created this way, or
     * getArguments() would be null.
     */
    public static MeiYinCommentWrapperFragment newInstance(String goodsId) {
        MeiYinCommentWrapperFragment fragment = new MeiYinCommentWrapperFragment();
        Bundle bundle = new Bundle();
        bundle.putString(EXTRA_KEY_GOODS_ID, goodsId);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mGoodsId = getArguments().getString(EXTRA_KEY_GOODS_ID);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.meiyin_custom_comment_wrapper_fragment, container, false);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateCommentCount(UpdateCommentCountEvent event) {
        // Only an event that arrives while mCommentCount is still 0 is applied, so later events
        // are ignored unless the applied count was itself 0. Calling setupWithViewPager again
        // rebuilds the tabs so their titles re-read the counts through getPageTitle. mTabLayout
        // must already have been set by onViewCreated.
        if (mCommentCount == 0) {
            mCommentCount = event.count;
            mCommentWithPicCount = event.hasPicCount;
            mTabLayout.setupWithViewPager(mViewPager);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mTabLayout = (SlidingTabLayout) view.findViewById(R.id.meiyin_custom_comment_list_stl);
        mViewPager = (ViewPager) view.findViewById(R.id.meiyin_custom_comment_list_vp);
        // The adapter is kept across view recreation so the child fragments it caches survive, and
        // only the first onViewCreated creates it. It uses the child FragmentManager so the
        // comment fragments belong to this fragment.
        if (mAdapter == null) {
            if (debugMode) {
                TraceLog.d(TAG + ":pull", "标签页：初始化Adapter");
            }
            mAdapter = new CommentListPagerAdapter(getChildFragmentManager());
        }
        // The adapter must be on the pager before setupWithViewPager, which builds the tabs from
        // the adapter's count and titles.
        mViewPager.setAdapter(mAdapter);
        mTabLayout.setupWithViewPager(mViewPager);

        mTabLayout.addOnTabSelectedListener(new SlidingTabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(SlidingTabLayout.Tab tab) {
                // Position 0 is the all-comments tab and 1 the with-picture tab.
                EventBus.getDefault().post(new CommentPageChangeEvent(tab.getPosition()));
                if (TextUtils.equals("sdk", "app")) {
                    MeiYin.logEvent(tab.getPosition() == 0 ? "meiyin_productdetail_pinglun_all" : "meiyin_productdetail_pinglun_youtu", "商品ID", mGoodsId);
                }
            }

            @Override
            public void onTabUnselected(SlidingTabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(SlidingTabLayout.Tab tab) {

            }
        });
    }

    /**
     * Reloads only the tabs showing the network error layout. A tab the pager has not
     * instantiated yet, as after a recreation while the list was hidden, is skipped: it loads
     * when it is created.
     */
    public void refreshIfNeed() {
        if (mAdapter.allCommentFragment != null && mAdapter.allCommentFragment.isNetworkErrorLayoutVisible()) {
            mAdapter.allCommentFragment.refresh();
        }
        if (mAdapter.commentWithPicFragment != null && mAdapter.commentWithPicFragment.isNetworkErrorLayoutVisible()) {
            mAdapter.commentWithPicFragment.refresh();
        }
    }

    private class CommentListPagerAdapter extends FragmentPagerAdapter {
        MeiYinCommentFragment allCommentFragment;
        MeiYinCommentFragment commentWithPicFragment;

        private CommentListPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // FragmentPagerAdapter returns a fragment the FragmentManager already holds without
            // calling getItem, for example after recreation. The references are therefore captured
            // here so they point at the fragment actually shown.
            MeiYinCommentFragment fragment = (MeiYinCommentFragment) super.instantiateItem(container, position);
            if (position == 0) {
                allCommentFragment = fragment;
            } else {
                commentWithPicFragment = fragment;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return 2;
        }

        /**
         * Caps the count shown in a title: 999 stays "999", while 1000 and above become "999+".
         */
        private String getCountStr(int count) {
            if (count > 999) {
                return "999+";
            } else {
                return String.valueOf(count);
            }
        }

        @Override
        public Fragment getItem(int position) {
            // Each child is created once and then reused; the second argument is false for the
            // all-comments list and true for the with-picture list.
            if (position == 0) {
                if (allCommentFragment == null) {
                    allCommentFragment = MeiYinCommentFragment.newInstance(mGoodsId, false);
                    if (debugMode) {
                        TraceLog.d(TAG + ":play", "allCommentFragment=" + allCommentFragment);
                    }
                }
                return allCommentFragment;
            } else {
                if (commentWithPicFragment == null) {
                    commentWithPicFragment = MeiYinCommentFragment.newInstance(mGoodsId, true);
                    TraceLog.d(TAG + ":play", "commentWithPicFragment=" + commentWithPicFragment);
                }
                return commentWithPicFragment;
            }
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The count text is the format argument of the title string resource. Before any count
            // event both counts are 0, so each title shows "0".
            return getResources().getString(position == 0 ? R.string.meiyin_comment_title_all
                    : R.string.meiyin_comment_title_with_pic,
                    getCountStr(position == 0 ? mCommentCount : mCommentWithPicCount));
        }
    }
}
