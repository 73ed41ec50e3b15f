/*
 * Turns a ViewPager into an endless carousel. LoopPagerAdapter reports two extra pages around the
 * real ones: raw page 0 shows the last item and raw page n+1 shows the first. Adapter callbacks
 * and listeners added through addOnPageChangeListener get positions mapped back to real indices by
 * toRealPosition. When scrolling stops or starts on an extra page, the built-in listener jumps
 * without animation to the matching real page, so the user never reaches an end.
 * setCurrentItem(int) takes a real index, and setAdapter starts on the first real item.
 */
package com.renvozo.diy.app.detail.widget;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * 自定义viewpager
 * - 支持循环轮播
 * - onPageSelected返回真实的position
 *
 */
public class CustomViewPager extends ViewPager {
    /**
     * Set to the mapped position on selection. It is then overwritten with the raw pager position
     * whenever the scroll state changes, before the wrap check reads it.
     */
    private int currentPosition;

    public CustomViewPager(Context context) {
        this(context, null);
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        // This listener is added through the overridden method, so it is itself wrapped and
        // receives mapped positions in onPageSelected.
        addOnPageChangeListener(new OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                currentPosition = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                currentPosition = getCurrentItem();
                final PagerAdapter adapter = getAdapter();
                int cCount = adapter.getCount();
                // Fewer than four pages means, with LoopPagerAdapter, at most one real item, so
                // there are no extra pages to wrap from.
                if (cCount < 4) return;
                switch (state) {
                    case ViewPager.SCROLL_STATE_IDLE:
                    case ViewPager.SCROLL_STATE_DRAGGING:
                        // The two-argument setCurrentItem is not shifted by one, so these are raw
                        // positions. With 3 items (5 pages), raw 4 jumps to raw 1 and raw 0 jumps
                        // to raw 3, and each jump shows the same item as before.
                        if (currentPosition == cCount - 1) {
                            setCurrentItem(1, false);
                        } else if (currentPosition == 0) {
                            setCurrentItem(cCount - 2, false);
                        }
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Raw page 1 holds the first real item, so the pager starts there instead of on the extra page
     * before it.
     */
    public void setAdapter(LoopPagerAdapter adapter) {
        super.setAdapter(adapter);
        if (adapter != null && adapter.getCount() > 1) {
            super.setCurrentItem(1, false);
        }
    }

    @Override
    public void setCurrentItem(int item) {
        // Callers pass a real index, which is shifted by one when there is more than one page, so
        // real 0 becomes raw 1. With a single item no extra pages exist and the index is used as
        // is.
        int realItem = item;
        PagerAdapter adapter = getAdapter();
        if (adapter != null && adapter.getCount() > 1) {
            realItem = realItem + 1;
        }
        super.setCurrentItem(realItem);
    }

    private static int toRealPosition(PagerAdapter adapter, int position) {
        // Maps a raw page to a real index in three steps: subtract one for the leading extra page,
        // wrap values below zero, then take the remainder by the real count. With 3 items (count
        // 5), raw 1 gives 0 and raw 4 gives 3 % 3 = 0.
        int realPosition = position;
        if (adapter != null) {
            int count = adapter.getCount();
            if (count > 1) {
                realPosition -= 1;
                if (realPosition < 0) {
                    realPosition += (count - 2); //当 adapterCount = 5, real index 为 0 时候, 求余的结果为 -1, 这里我们希望余数为 2
                }
                realPosition %= (count - 2);
            }
        }
        return realPosition;
    }

    @Override
    public void addOnPageChangeListener(final OnPageChangeListener listener) {
        // The caller's listener gets real positions for scrolled and selected events, while state
        // changes pass through unchanged.
        super.addOnPageChangeListener(new OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                int realPosition = toRealPosition(getAdapter(), position);
                listener.onPageScrolled(realPosition, positionOffset, positionOffsetPixels);
            }

            @Override
            public void onPageSelected(int position) {
                int realPosition = toRealPosition(getAdapter(), position);
                listener.onPageSelected(realPosition);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                listener.onPageScrollStateChanged(state);
            }
        });
    }

    public static abstract class LoopPagerAdapter extends PagerAdapter {
        @Override
        public final Object instantiateItem(@NonNull ViewGroup container, int position) {
            // The extra pages also go through createView. As a result the first and last real
            // items are each created twice: once for their own page and once for the extra page
            // that mirrors them.
            return createView(container, toRealPosition(this, position));
        }

        @Override
        public final void setPrimaryItem(ViewGroup container, int position, Object object) {
            int realPosition = toRealPosition(this, position);
            bindView(container, realPosition, object);
        }

        @Override
        public final void destroyItem(ViewGroup container, int position, Object object) {
            destroyView(container, toRealPosition(this, position), object);
        }

        @Override
        public final int getCount() {
            // Example: 3 items report 5 pages, while 0 or 1 items are reported as is with no extra
            // pages.
            int adapterCount = getItemCount();
            return adapterCount > 1 ? adapterCount + 2 : adapterCount;
        }

        public abstract int getItemCount();

        public abstract View createView(@NonNull ViewGroup container, int position);

        public abstract void bindView(ViewGroup container, int position, Object object);

        public abstract void destroyView(ViewGroup container, int position, Object object);
    }
}
