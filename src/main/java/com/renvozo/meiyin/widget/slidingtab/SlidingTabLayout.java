/*
 * Lays out a row of tabs inside a horizontal scroll view, marks one as selected and draws an
 * underline beneath it. Tabs are made with newTab and appended with addTab into an inner
 * horizontal strip. Every selection goes through selectTab, which updates the views' selected
 * state, moves the underline, scrolls the tab toward the center, syncs an attached ViewPager and
 * notifies listeners. Once bound with setupWithViewPager, page scrolling moves the underline and
 * scroll position continuously, and adapter data changes rebuild every tab from the page titles.
 * The selection lives in mSelectedTab, and each Tab's mPosition is its index in mTabs.
 */
package com.renvozo.meiyin.widget.slidingtab;

import android.content.Context;
import android.content.res.ColorStateList;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.annotation.IdRes;
import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * 可横向滑动的标签栏：标签少时平分宽度，多时可滑动；选中的标签下方显示指示条，可与ViewPager联动
 */
public class SlidingTabLayout extends HorizontalScrollView {

    private static final int DEFAULT_TEXT_COLOR = Color.parseColor("#FF999999");
    private static final int DEFAULT_SELECTED_TEXT_COLOR = Color.parseColor("#FF333333");
    private static final int DEFAULT_INDICATOR_COLOR = Color.parseColor("#FF333333");

    private final TabStrip mTabStrip;
    private final List<Tab> mTabs = new ArrayList<>();
    private final List<OnTabSelectedListener> mSelectedListeners = new ArrayList<>();
    private Tab mSelectedTab;
    private OnTabClickedListener mOnTabClickedListener;

    private ViewPager mViewPager;
    private PagerAdapter mPagerAdapter;
    private DataSetObserver mPagerAdapterObserver;
    private ViewPager.OnPageChangeListener mPageChangeListener;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setHorizontalScrollBarEnabled(false);
        // Fill-viewport stretches the strip to at least the visible width, so the per-tab weight
        // in addTab can share leftover space when the tabs are narrow.
        setFillViewport(true);
        // 可点击时才响应标签点击，调用setClickable(false)可禁止切换标签。
        setClickable(true);
        mTabStrip = new TabStrip(context);
        addView(mTabStrip, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    //-------------------------------------------------------------------------------
    // 标签
    //-------------------------------------------------------------------------------
    public Tab newTab() {
        return new Tab();
    }

    public void addTab(Tab tab) {
        // Tabs are only appended or cleared all at once, so this index stays equal to the tab's
        // place in mTabs and in the strip.
        tab.mPosition = mTabs.size();
        mTabs.add(tab);
        // WRAP_CONTENT with weight 1 keeps each tab at least as wide as its content and splits any
        // remaining strip width equally; when the tabs overflow, the strip grows and scrolls
        // instead.
        mTabStrip.addView(tab.mView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
        // The first tab added to an empty layout becomes selected, which also fires onTabSelected
        // for it.
        if (mSelectedTab == null) {
            selectTab(tab);
        }
    }

    /**
     * Clears tabs without any listener callbacks; resetting mSelectedTab lets the next addTab
     * select its tab automatically.
     */
    public void removeAllTabs() {
        mTabStrip.removeAllViews();
        mTabs.clear();
        mSelectedTab = null;
    }

    public int getTabCount() {
        return mTabs.size();
    }

    @Nullable
    public Tab getTabAt(int index) {
        // Out-of-range indexes give null, and selectTab ignores null, so a pager position with no
        // matching tab changes nothing.
        return (index < 0 || index >= mTabs.size()) ? null : mTabs.get(index);
    }

    public int getSelectedTabPosition() {
        return mSelectedTab != null ? mSelectedTab.mPosition : -1;
    }

    public void selectTab(Tab tab) {
        if (tab == null) {
            return;
        }
        final Tab previous = mSelectedTab;
        // Reselecting only fires onTabReselected; view state, underline, scroll and pager are left
        // untouched.
        if (previous == tab) {
            // Listeners run from last added to first in every callback loop here.
            for (int i = mSelectedListeners.size() - 1; i >= 0; i--) {
                mSelectedListeners.get(i).onTabReselected(tab);
            }
            return;
        }
        mSelectedTab = tab;
        for (Tab t : mTabs) {
            // Selected state on every tab view drives the default text color list built in
            // TabView.update.
            t.mView.setSelected(t == tab);
        }
        // Offset 0 snaps the underline and the scroll position to the tab itself rather than
        // partway to its neighbour.
        mTabStrip.setIndicatorPosition(tab.mPosition, 0f);
        scrollToTab(tab.mPosition, 0f);
        // The pager is moved only when it is not already on this page; its onPageSelected callback
        // then sees a matching position and does not re-enter selectTab.
        if (mViewPager != null && mViewPager.getCurrentItem() != tab.mPosition) {
            mViewPager.setCurrentItem(tab.mPosition);
        }
        // The old tab is reported as unselected before the new one is reported as selected.
        if (previous != null) {
            for (int i = mSelectedListeners.size() - 1; i >= 0; i--) {
                mSelectedListeners.get(i).onTabUnselected(previous);
            }
        }
        for (int i = mSelectedListeners.size() - 1; i >= 0; i--) {
            mSelectedListeners.get(i).onTabSelected(tab);
        }
    }

    public void addOnTabSelectedListener(OnTabSelectedListener listener) {
        // Null and already-registered listeners are ignored, so each listener is called at most
        // once per event.
        if (listener != null && !mSelectedListeners.contains(listener)) {
            mSelectedListeners.add(listener);
        }
    }

    public void removeOnTabSelectedListener(OnTabSelectedListener listener) {
        mSelectedListeners.remove(listener);
    }

    public void setOnTabClickedListener(OnTabClickedListener listener) {
        mOnTabClickedListener = listener;
    }

    private void onTabViewClicked(Tab tab) {
        // Disabling the view or calling setClickable(false) blocks both the click callback and the
        // tab switch.
        if (!isClickable() || !isEnabled()) {
            return;
        }
        if (mOnTabClickedListener != null) {
            // Runs before selectTab, so during this callback mSelectedTab and isSelected still
            // describe the previous tab.
            mOnTabClickedListener.onTabClicked(tab, tab == mSelectedTab);
        }
        selectTab(tab);
    }

    //-------------------------------------------------------------------------------
    // ViewPager
    //-------------------------------------------------------------------------------
    public void setupWithViewPager(@Nullable ViewPager viewPager) {
        // The old pager and adapter are detached first so they stop driving this layout once a new
        // pager (or null) is bound.
        if (mViewPager != null && mPageChangeListener != null) {
            mViewPager.removeOnPageChangeListener(mPageChangeListener);
        }
        if (mPagerAdapter != null && mPagerAdapterObserver != null) {
            mPagerAdapter.unregisterDataSetObserver(mPagerAdapterObserver);
        }
        mViewPager = viewPager;
        // Cleared here so that a null pager, or a pager without an adapter, leaves
        // populateFromPagerAdapter nothing to read.
        mPagerAdapter = null;
        if (viewPager == null) {
            removeAllTabs();
            return;
        }
        // One listener instance is created lazily and reused for every pager this layout is bound
        // to.
        if (mPageChangeListener == null) {
            mPageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    // positionOffset runs from 0 toward 1 as the pager moves from page position to
                    // position + 1, and the underline and scroll follow it.
                    mTabStrip.setIndicatorPosition(position, positionOffset);
                    scrollToTab(position, positionOffset);
                }

                @Override
                public void onPageSelected(int position) {
                    // Skips the selection when it already matches, e.g. after a tab click has
                    // moved the pager.
                    if (position != getSelectedTabPosition()) {
                        selectTab(getTabAt(position));
                    }
                }
            };
        }
        viewPager.addOnPageChangeListener(mPageChangeListener);
        // The adapter is read once here, when the pager is bound.
        mPagerAdapter = viewPager.getAdapter();
        if (mPagerAdapter != null) {
            if (mPagerAdapterObserver == null) {
                mPagerAdapterObserver = new DataSetObserver() {
                    @Override
                    public void onChanged() {
                        // Both a data change and an invalidation rebuild every tab from scratch.
                        populateFromPagerAdapter();
                    }

                    @Override
                    public void onInvalidated() {
                        populateFromPagerAdapter();
                    }
                };
            }
            mPagerAdapter.registerDataSetObserver(mPagerAdapterObserver);
        }
        // Runs even when no adapter exists; in that case it only clears the tabs.
        populateFromPagerAdapter();
    }

    private void populateFromPagerAdapter() {
        // Clearing first means the first title added becomes selected through addTab before the
        // pager's page is applied below.
        removeAllTabs();
        if (mPagerAdapter == null) {
            return;
        }
        final ViewPager viewPager = mViewPager;
        // 重建标签期间不联动ViewPager。
        mViewPager = null;
        for (int i = 0, count = mPagerAdapter.getCount(); i < count; i++) {
            addTab(newTab().setText(mPagerAdapter.getPageTitle(i)));
        }
        mViewPager = viewPager;
        if (viewPager != null && !mTabs.isEmpty()) {
            final int current = viewPager.getCurrentItem();
            // Realigns to the pager's page, e.g. pager on page 2 with five titles: tab 0 was
            // auto-selected, then selectTab fires unselected(0) and selected(2) and leaves the
            // pager as it is because its current item already matches.
            if (current != getSelectedTabPosition() && current < mTabs.size()) {
                selectTab(getTabAt(current));
            }
        }
    }

    private void scrollToTab(final int position, final float positionOffset) {
        // A position with no tab view, e.g. -1 or during a rebuild, leaves the scroll unchanged.
        if (position < 0 || position >= mTabStrip.getChildCount()) {
            return;
        }
        final View selected = mTabStrip.getChildAt(position);
        final View next = position + 1 < mTabStrip.getChildCount() ? mTabStrip.getChildAt(position + 1) : null;
        final int selectedWidth = selected.getWidth();
        final int nextWidth = next != null ? next.getWidth() : 0;
        // 让选中的标签尽量居中
        final int scrollX = selected.getLeft() + selectedWidth / 2 - getWidth() / 2
                + (int) ((selectedWidth + nextWidth) * 0.5f * positionOffset);
        scrollTo(scrollX, 0);
    }

    //-------------------------------------------------------------------------------
    // 内部类
    //-------------------------------------------------------------------------------
    public interface OnTabSelectedListener {
        void onTabSelected(Tab tab);

        void onTabUnselected(Tab tab);

        void onTabReselected(Tab tab);
    }

    public interface OnTabClickedListener {
        /**
         * 用户点击标签时回调，此时还未切换到该标签
         *
         * @param alreadySelected 点击的是否为当前选中的标签
         */
        void onTabClicked(Tab tab, boolean alreadySelected);
    }

    /**
     * Each Tab owns one TabView created with it, and every setter pushes the change into that view
     * at once.
     */
    public final class Tab {
        private CharSequence mText;
        /**
         * Stays -1 until the tab is added to the layout.
         */
        private int mPosition = -1;
        private View mCustomView;
        private int mCustomTextViewId = View.NO_ID;
        private final TabView mView;

        private Tab() {
            mView = new TabView(getContext(), this);
        }

        public CharSequence getText() {
            return mText;
        }

        public Tab setText(CharSequence text) {
            mText = text;
            mView.update();
            return this;
        }

        public int getPosition() {
            return mPosition;
        }

        public View getCustomView() {
            return mCustomView;
        }

        public Tab setCustomView(@LayoutRes int layoutResId) {
            // Inflating with the tab view as parent but without attaching gives the layout params;
            // update attaches it.
            mCustomView = LayoutInflater.from(getContext()).inflate(layoutResId, mView, false);
            mView.update();
            return this;
        }

        /**
         * 自定义标签布局中用于显示标签文字的TextView
         */
        public Tab setCustomTextViewId(@IdRes int textViewId) {
            // Text is applied to this view only when the id resolves to a TextView inside the
            // custom layout.
            mCustomTextViewId = textViewId;
            mView.update();
            return this;
        }

        public boolean isSelected() {
            // Compares against the layout's current selection, so it reads false for a tab not yet
            // added.
            return mSelectedTab == this;
        }

        public void select() {
            selectTab(this);
        }
    }

    /**
     * Hosts either the tab's custom view or a lazily created default TextView, and routes clicks
     * to onTabViewClicked.
     */
    private class TabView extends FrameLayout {
        private final Tab mTab;
        private TextView mDefaultTextView;

        TabView(Context context, Tab tab) {
            super(context);
            mTab = tab;
            setOnClickListener(v -> onTabViewClicked(mTab));
        }

        void update() {
            final View customView = mTab.mCustomView;
            if (customView != null) {
                // A new custom view replaces all children, including any default TextView, which
                // is dropped so it is rebuilt if needed later.
                if (customView.getParent() != this) {
                    removeAllViews();
                    mDefaultTextView = null;
                    addView(customView);
                }
                final View textView = mTab.mCustomTextViewId != View.NO_ID
                        ? customView.findViewById(mTab.mCustomTextViewId) : null;
                // Text goes to the TextView found by the custom id if there is one, otherwise to
                // the custom root when it is itself a TextView; otherwise the text is not shown.
                if (textView instanceof TextView) {
                    ((TextView) textView).setText(mTab.mText);
                } else if (customView instanceof TextView) {
                    ((TextView) customView).setText(mTab.mText);
                }
            } else {
                // Created on the first update without a custom view and reused for later text
                // changes.
                if (mDefaultTextView == null) {
                    mDefaultTextView = new TextView(getContext());
                    mDefaultTextView.setGravity(Gravity.CENTER);
                    mDefaultTextView.setSingleLine(true);
                    mDefaultTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                    final int padding = dp2px(12);
                    mDefaultTextView.setPadding(padding, 0, padding, 0);
                    // The selected state is listed before the empty fallback set because the first
                    // matching state set decides the color.
                    mDefaultTextView.setTextColor(new ColorStateList(
                            new int[][]{new int[]{android.R.attr.state_selected}, new int[]{}},
                            new int[]{DEFAULT_SELECTED_TEXT_COLOR, DEFAULT_TEXT_COLOR}));
                    addView(mDefaultTextView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
                }
                mDefaultTextView.setText(mTab.mText);
            }
        }
    }

    /**
     * 放置标签并绘制指示条
     */
    private class TabStrip extends LinearLayout {
        private final Paint mIndicatorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final int mIndicatorHeight;
        private int mIndicatorPosition;
        private float mIndicatorOffset;

        TabStrip(Context context) {
            super(context);
            setOrientation(HORIZONTAL);
            // LinearLayout skips onDraw unless this is turned off, and the indicator is drawn
            // there.
            setWillNotDraw(false);
            mIndicatorPaint.setColor(DEFAULT_INDICATOR_COLOR);
            mIndicatorHeight = dp2px(2);
        }

        void setIndicatorPosition(int position, float offset) {
            mIndicatorPosition = position;
            mIndicatorOffset = offset;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // An index outside the children, e.g. while the tabs are cleared or rebuilt, draws no
            // indicator.
            if (mIndicatorPosition < 0 || mIndicatorPosition >= getChildCount()) {
                return;
            }
            final View selected = getChildAt(mIndicatorPosition);
            float left = selected.getLeft();
            float right = selected.getRight();
            // Interpolates both edges toward the next tab, e.g. current 0..100, next 100..220,
            // offset 0.25 gives left 25 and right 130.
            if (mIndicatorOffset > 0f && mIndicatorPosition + 1 < getChildCount()) {
                final View next = getChildAt(mIndicatorPosition + 1);
                left += (next.getLeft() - left) * mIndicatorOffset;
                right += (next.getRight() - right) * mIndicatorOffset;
            }
            // Draws along the bottom edge of the strip, with a height of dp2px(2).
            canvas.drawRect(left, getHeight() - mIndicatorHeight, right, getHeight(), mIndicatorPaint);
        }
    }

    /**
     * The result is truncated toward zero, e.g. 12 dp at density 1.5 gives 18 px.
     */
    private int dp2px(float dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }
}
