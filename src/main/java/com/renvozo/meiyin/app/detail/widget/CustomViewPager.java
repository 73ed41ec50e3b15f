/*
 * Shows pages in a loop: the adapter pads the real pages with one extra page on each side, so n >
 * 1 real pages become n + 2 views. viewPosition2sidePosition maps a view index back to a real
 * index for the adapter's item callbacks and for each listener added through
 * addOnPageChangeListener. The constructor's listener jumps from an edge page to its matching real
 * page, while setAdapter and setCurrentItem shift by one so callers use real indexes.
 */
package com.renvozo.meiyin.app.detail.widget;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * 自定义ViewPager，支持首尾自动切换
 */
public class CustomViewPager extends ViewPager {

    /**
     * 切换到PageItem之后的位置
     */
    private int mCurrentPosition;


    public CustomViewPager(Context context) {
        this(context, null);
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);

        addOnPageChangeListener(new OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // The constructor registers through the overridden addOnPageChangeListener, so
                // this position arrives already mapped to a real index.
                mCurrentPosition = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // getCurrentItem is not overridden, so this is the raw view index the edge checks
                // need.
                mCurrentPosition = CustomViewPager.this.getCurrentItem();
                final int count = getAdapter().getCount();

                // A CustomPagerAdapter with at most one real page reports 0 or 1, so there are no
                // edge pages.
                if (count < 4) {
                    // 只有一页时不循环
                    return;
                }

                switch (state) {
                    case ViewPager.SCROLL_STATE_IDLE:
                    case ViewPager.SCROLL_STATE_DRAGGING: {
                        // 到达首尾的附加项时，跳转到对应的真实项
                        if (mCurrentPosition == count - 1) {
                            setCurrentItem(1, false);
                        } else if (mCurrentPosition == 0) {
                            setCurrentItem(count - 2, false);
                        }
                        break;
                    }

                    case SCROLL_STATE_SETTLING:
                        break;
                }
            }
        });

    }

    /**
     * Subclasses count and build pages by real index; the final overrides add the two edge pages
     * and translate each view index first, so an edge page is built as a second view of a real
     * page.
     */
    public abstract static class CustomPagerAdapter extends PagerAdapter {

        public abstract int getCount2();

        public abstract View instantiateItem2(@NonNull ViewGroup container, int sidePosition);

        public abstract void destroyItem2(ViewGroup container, int sidePosition, Object object);

        public abstract void setPrimaryItem2(ViewGroup container, int sidePosition, Object object);

        @Override
        public final int getCount() {
            int count = getCount2();

            // 左右多两项
            return count <= 1 ? count : count + 2;
        }

        @Override
        public final Object instantiateItem(ViewGroup container, int viewPosition) {
            return instantiateItem2(container, viewPosition2sidePosition(this, viewPosition));
        }

        @Override
        public final void destroyItem(ViewGroup container, int viewPosition, Object object) {
            destroyItem2(container, viewPosition2sidePosition(this, viewPosition), object);
        }

        @Override
        public final void setPrimaryItem(ViewGroup container, int viewPosition, Object object) {
            setPrimaryItem2(container, viewPosition2sidePosition(this, viewPosition), object);
        }
    }

    /**
     * For a count of 5 (three real pages), view 0 gives -1 + 3 = 2, view 1 gives 0 and view 4
     * gives 3 % 3 = 0. With no adapter or a count of 0 or 1 the index passes through unchanged.
     */
    private static int viewPosition2sidePosition(PagerAdapter adapter, int viewPosition) {
        // 多两项
        if (adapter == null) {
            return viewPosition;
        }

        int count = adapter.getCount();
        if (count <= 1) {
            return viewPosition;
        }

        count -= 2;

        int sidePosition = (viewPosition - 1); // 多的左边一项, 所以减一
        if (sidePosition < 0) {
            sidePosition += count;
        }

        sidePosition = sidePosition % count;

        return sidePosition;
    }

    @Override
    public void addOnPageChangeListener(final OnPageChangeListener listener) {
        super.addOnPageChangeListener(new OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positonOffset, int posititonOffsetPixels) {
                listener.onPageScrolled(viewPosition2sidePosition(getAdapter(), position),
                        positonOffset, posititonOffsetPixels);
            }

            @Override
            public void onPageSelected(int position) {
                listener.onPageSelected(viewPosition2sidePosition(getAdapter(), position));
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                listener.onPageScrollStateChanged(state);
            }
        });
    }

    public void setAdapter(CustomPagerAdapter adapter) {
        super.setAdapter(adapter);
        if (adapter != null && adapter.getCount() > 1) {
            // View 1 is the first real page, just past the leading extra page.
            super.setCurrentItem(1, false);
        }
    }

    @Override
    public void setCurrentItem(int item) {
        // Skips the leading extra page, so the caller's real index becomes a view index.
        if(getAdapter() != null && getAdapter().getCount() > 1){
            item++;
        }
        super.setCurrentItem(item);
    }

}
