/*
 * Draws a horizontal row of dots that follows a ViewPager's selected page. setupWithViewPager
 * builds one TextView dot per page and widens the first. It registers a listener that narrows the
 * old selected dot and widens the new one with 200 ms animations on a "width" property. The page
 * position is taken modulo the dot count, so a pager with more pages than dots wraps around.
 */
package com.renvozo.diy.app.template.widget;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.Keep;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvozo.diy.R;
import com.renvozo.diy.ResourceIds;
import com.renvozo.diy.util.DensityUtils;

import java.util.ArrayList;
import java.util.List;

public class MeiyinViewpagerIndicator extends LinearLayout {
    /**
     * Holds one wrapper per dot in child order, so index i matches page position % size.
     */
    private List<ViewWrapper> wrappers = new ArrayList<>();
    private int uncheckedBgRes;
    private int checkedBgRes;
    /**
     * The selected dot is 15dp wide; the others are 5dp squares.
     */
    private int selectedWidth = DensityUtils.dpToPx(15.0F);
    private int dotSize = DensityUtils.dpToPx(5.0F);
    private ViewPager.OnPageChangeListener pageChangeListener;

    public MeiyinViewpagerIndicator(Context context) {
        this(context, null);
    }

    public MeiyinViewpagerIndicator(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
        // This reads attributes after chaining. Index 0 is the unchecked drawable and index 1 is
        // the checked one, and with null attributes the defaults apply.
        TypedArray a = context.obtainStyledAttributes(attrs, ResourceIds.Styleable.MeiyinViewpagerIndicator);
        uncheckedBgRes = a.getResourceId(0, R.drawable.meiyin_viewpager_indicator_bg_unchecked);
        checkedBgRes = a.getResourceId(1, R.drawable.meiyin_viewpager_indicator_bg_checked);
        a.recycle();
    }

    public MeiyinViewpagerIndicator(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(HORIZONTAL);
    }

    public void setupWithViewPager(ViewPager viewPager, int size) {
        // Zero or one page hides the row and returns early, leaving any earlier dots and listener
        // in place.
        if (size == 0 || size == 1) {
            setVisibility(GONE);
            return;
        }
        if (getChildCount() > 0) {
            removeAllViews();
        }
        setVisibility(VISIBLE);
        wrappers.clear();
        for (int i = 0; i < size; i++) {
            TextView view = new TextView(getContext());
            LayoutParams lp = new LayoutParams(dotSize, dotSize);
            // A 2.5dp margin on each side puts the dots 5dp apart.
            lp.rightMargin = lp.leftMargin = DensityUtils.dpToPx(2.5F);
            if (i == 0) {
                view.setBackgroundResource(checkedBgRes);
                view.setSelected(true);
                lp.width = selectedWidth;
            } else {
                view.setBackgroundResource(uncheckedBgRes);
            }
            addView(view, lp);
            wrappers.add(new ViewWrapper(view));
        }

        if (pageChangeListener != null) {
            // Removes the old listener from the given pager so repeated setup doesn't stack
            // listeners on it.
            viewPager.removeOnPageChangeListener(pageChangeListener);
        }
        pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Example: with 3 dots, position 7 gives 7 % 3 = 1, the second dot.
                int i = position % wrappers.size();
                for (ViewWrapper wrapper : wrappers) {
                    // Returns when the target dot is already selected, so reselecting the same
                    // page changes nothing.
                    if (wrapper.view.isSelected() && wrapper == wrappers.get(i)) {
                        return;
                    }
                }
                View narrowCur = null;
                for (ViewWrapper wrapper : wrappers) {
                    if (wrapper.view.isSelected()) {
                        wrapper.view.setSelected(false);
                        narrowCur = wrapper.view;
                        break;
                    }
                }

                View wideCur = wrappers.get(i).view;
                wideCur.setSelected(true);
                // This uses the view's laid-out width, not the wrapper's, so a dot already at full
                // width isn't animated again.
                if (wideCur.getWidth() < selectedWidth) {
                    ViewWrapper viewWrapper = new ViewWrapper(wideCur);
                    wideCur.setBackgroundResource(checkedBgRes);
                    // ObjectAnimator calls ViewWrapper.setWidth by reflection, growing the dot
                    // from 5dp to 15dp over 200 ms.
                    ObjectAnimator.ofInt(viewWrapper, "width", dotSize, selectedWidth).setDuration(200L).start();
                }

                if (narrowCur != null) {
                    ObjectAnimator.ofInt(new ViewWrapper(narrowCur), "width", selectedWidth, dotSize).setDuration(200L).start();
                    narrowCur.setBackgroundResource(uncheckedBgRes);
                    narrowCur.setSelected(false);
                }
                // Snaps any other unselected dot whose layout width is not dotSize straight back
                // to dotSize, without animation.
                for (ViewWrapper wrapper : wrappers) {
                    if (wrapper.view != wideCur && wrapper.view != narrowCur && !wrapper.view.isSelected() &&
                            wrapper.getWidth() != dotSize) {
                        wrapper.setWidth(dotSize);
                    }
                }
            }
        };
        viewPager.addOnPageChangeListener(pageChangeListener);
    }

    private class ViewWrapper {
        private View view;

        ViewWrapper(View view) {
            this.view = view;
        }

        @Keep
        public int getWidth() {
            return view.getLayoutParams().width;
        }

        @Keep
        public void setWidth(int width) {
            view.getLayoutParams().width = width;
            view.requestLayout();
        }
    }
}
