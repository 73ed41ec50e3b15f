/*
 * A ViewPager of material pages. It passes each selected page, with its MaterialPageBean from the
 * adapter, to an optional listener. It takes over a rightward drag only when the current page's
 * content cannot scroll further left. Until then the inner scrolling content gets the drag, and
 * only after that does the pager move to the previous page.
 */
package com.renvozo.meiyin.app.design.edit.widget;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.renvozo.meiyin.app.design.edit.adapters.MaterialViewPagerAdapter;
import com.renvozo.meiyin.app.design.edit.model.MaterialPageBean;
import com.renvozo.meiyin.widget.viewpager.CustomViewPager;

/**
 * 素材控件ViewPager
 */
public class MaterialViewPager extends CustomViewPager {

    /**
     * X position of the previous DOWN or MOVE event. The drag distance is measured between
     * consecutive events, not from the start of the touch.
     */
    private float mLastX;
    private MaterialViewPagerAdapter mAdapter;
    private OnPageSelectedListener mOnPageSelectedListener;

    public MaterialViewPager(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (mOnPageSelectedListener != null && mAdapter != null) {
                    // mAdapter is set only by the typed setAdapter below. A pager given a plain
                    // PagerAdapter never notifies the listener.
                    mOnPageSelectedListener.onPageSelected(position, mAdapter.getItem(position));
                }
            }
        });
    }

    /**
     * Finds the child whose adapter position equals the current item. It intercepts if that child
     * cannot scroll toward its start. This depends on the adapter's getItemPosition returning the
     * page index for a child view. If no child matches, the result is false.
     */
    private boolean isInterceptTouchEvent() {
        boolean intercept = false;
        PagerAdapter adapter = getAdapter();
        if (adapter != null) {
            int currentItem = getCurrentItem();
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                int position = adapter.getItemPosition(child);
                if (position == currentItem) {
                    intercept = !child.canScrollHorizontally(-1);
                }
            }
        }
        return intercept;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean intercept = false;
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mLastX = ev.getX();
                break;
            case MotionEvent.ACTION_MOVE:
                float distanceX = ev.getX() - mLastX;
                // Only a rightward move of more than 20 pixels within a single event is checked.
                // Leftward moves fall through to the base class.
                if (distanceX > 20) {
                    intercept = isInterceptTouchEvent();
                }
                mLastX = ev.getX();
                break;
            default:
                break;
        }
        // The base class's own interception still applies, so normal swipes keep working when this
        // check says no.
        if (intercept || super.onInterceptTouchEvent(ev)) {
            return true;
        }
        return false;
    }

    /**
     * This is an overload, not an override. Only calls made with a MaterialViewPagerAdapter store
     * it for page lookups.
     */
    public void setAdapter(@Nullable MaterialViewPagerAdapter adapter) {
        super.setAdapter(adapter);
        this.mAdapter = adapter;
    }

    public void setOnPageSelectedListener(OnPageSelectedListener mOnPageSelectedListener) {
        this.mOnPageSelectedListener = mOnPageSelectedListener;
    }

    public interface OnPageSelectedListener {
        void onPageSelected(int currentItem, MaterialPageBean selectedPageItem);
    }
}
