/*
 * ViewPager that loops by padding the page list with one copy at each end. GoodsPreviewAdapter
 * reports two extra pages whenever there is more than one real page, and viewPosition2sidePosition
 * maps view positions back to real ones. Registered listeners, the adapter's *2 callbacks and
 * setCurrentItem(int) all use real positions, while the pager itself works in view positions. When
 * a scroll settles on an end copy, the internal listener jumps without animation to the matching
 * real page, so swiping past either end carries on around.
 */
package com.renvozo.meiyin.app.detail.widget;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.ViewGroup;

public class GoodsPreviewPager extends ViewPager {

    /**
     * onPageSelected stores a mapped real position here, and onPageScrollStateChanged overwrites
     * it with a view position.
     */
    private int mCurrentPosition;

    public GoodsPreviewPager(Context context) {
        this(context, null);
    }

    public GoodsPreviewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        // This goes through the overridden addOnPageChangeListener, so this listener also receives
        // mapped positions.
        addOnPageChangeListener(new OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                mCurrentPosition = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Re-read from the pager because onPageSelected delivered a real position, while
                // the checks below need view positions.
                mCurrentPosition = getCurrentItem();
                int count = getAdapter() != null ? getAdapter().getCount() : 0;
                // A wrapped adapter has at least four pages. Fewer pages means zero or one real
                // page, with no copies to jump from.
                if (count < 4) return;
                switch (state) {
                    case ViewPager.SCROLL_STATE_IDLE:
                        // With three real pages the count is 5. Settling on 4 (the copy of real 0)
                        // jumps to 1, and settling on 0 (the copy of real 2) jumps to 3. The
                        // two-argument setCurrentItem is not overridden, so these targets are view
                        // positions.
                        if (mCurrentPosition == count - 1) {
                            setCurrentItem(1, false);
                        } else if (mCurrentPosition == 0) {
                            setCurrentItem(count - 2, false);
                        }
                        break;
                    case ViewPager.SCROLL_STATE_DRAGGING:
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Shifts the view position down by one, wraps -1 to the last real page and folds the trailing
     * copy with modulo. With five view pages (three real): 0→2, 1→0, 3→2, 4→0. Counts of 0 or 1
     * return the position unchanged.
     */
    private static int viewPosition2sidePosition(PagerAdapter adapter, int position) {
        if (adapter != null) {
            int fakeCount = adapter.getCount();
            if (fakeCount > 1) {
                int realCount = fakeCount - 2;
                int realPosition = position - 1;
                if (realPosition < 0) {
                    realPosition = realPosition + realCount;
                }
                realPosition = realPosition % realCount;
                return realPosition;
            }
        }
        return position;
    }

    @Override
    public void addOnPageChangeListener(@NonNull OnPageChangeListener listener) {
        super.addOnPageChangeListener(new OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
                listener.onPageScrollStateChanged(state);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Only the position is mapped; the offset and pixel values pass through unchanged.
                listener.onPageScrolled(viewPosition2sidePosition(getAdapter(), position), positionOffset, positionOffsetPixels);
            }

            @Override
            public void onPageSelected(int position) {
                listener.onPageSelected(viewPosition2sidePosition(getAdapter(), position));
            }
        });
    }

    public void setAdapter(GoodsPreviewAdapter adapter) {
        super.setAdapter(adapter);
    }

    @Override
    public void setCurrentItem(int item) {
        // Callers pass real indexes. When the adapter wraps, real 0 becomes view 1; with a single
        // page the index is not shifted.
        super.setCurrentItem(getAdapter() != null && getAdapter().getCount() > 1 ? item + 1 : item);
    }

    /**
     * Subclasses implement the *2 methods in real positions, and the final overrides translate to
     * them. Each end copy maps to the same real index as its original, so instantiateItem2 can be
     * called for a real position while another page for it is still live, and each call must
     * return its own view.
     */
    public static abstract class GoodsPreviewAdapter extends PagerAdapter {

        @NonNull
        @Override
        public final Object instantiateItem(@NonNull ViewGroup container, int position) {
            return instantiateItem2(container, viewPosition2sidePosition(this, position));
        }

        @Override
        public final void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            destroyItem2(container, viewPosition2sidePosition(this, position), object);
        }

        @Override
        public final int getCount() {
            int realCount = getCount2();
            // One real page or none gets no copies, so it neither loops nor shifts positions.
            return realCount > 1 ? realCount + 2 : realCount;
        }

        @Override
        public final void setPrimaryItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            setPrimaryItem2(container, viewPosition2sidePosition(this, position), object);
        }

        public abstract int getCount2();

        public abstract void setPrimaryItem2(ViewGroup container, int position, Object object);

        public abstract GoodsViewContainer instantiateItem2(@NonNull ViewGroup container, int position);

        public abstract void destroyItem2(ViewGroup container, int position, Object object);


    }

}
