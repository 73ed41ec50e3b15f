/*
 * Horizontal row of dot views that follows a ViewPager's current page: the selected dot is widened
 * and uses the selected background, while the others stay square. setViewPager rebuilds the dots
 * for a given count and installs a page listener, first removing the one it added earlier. The
 * listener maps the page position onto a dot with a modulo, so pagers with more pages than dots
 * still wrap around. Width changes are animated through ViewWrapper, whose width accessors act on
 * the layout params for ObjectAnimator.
 */
package com.renvozo.meiyin.app.template.widget;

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

import com.renvozo.meiyin.R;
import com.renvozo.meiyin.util.DeviceUtil;

import java.util.ArrayList;
import java.util.List;

public class MeiyinViewpagerIndicator extends LinearLayout {

	private List<ViewWrapper> mIndicators = new ArrayList<>();
	/**
	 * Width of the selected dot; the unselected size below is used for every dot's height and for
	 * the unselected width.
	 */
	private int mCheckedWidth = DeviceUtil.dip2px(15);
	private int mUncheckedSize = DeviceUtil.dip2px(5);
	private int mNormalBackgroundResId;
	private int mSelectedBackgroundResId;
	private ViewPager.OnPageChangeListener mPageChangeListener;

	public MeiyinViewpagerIndicator(Context context) {
		// Goes through the two-argument constructor, where the background attributes are read;
		// calling the three-argument constructor directly leaves both resource ids at 0.
		this(context, null);
	}

	public MeiyinViewpagerIndicator(Context context, @Nullable AttributeSet attrs) {
		this(context, attrs, 0);
		// Each background falls back to the bundled checked or unchecked drawable when the
		// attribute is not set; recycle releases the TypedArray.
		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.MeiyinViewpagerIndicator);
		mNormalBackgroundResId = typedArray.getResourceId(R.styleable.MeiyinViewpagerIndicator_normal, R.drawable
				.meiyin_viewpager_indicator_bg_unchecked);
		mSelectedBackgroundResId = typedArray.getResourceId(R.styleable.MeiyinViewpagerIndicator_selected, R.drawable
				.meiyin_viewpager_indicator_bg_checked);
		typedArray.recycle();
	}

	public MeiyinViewpagerIndicator(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		setOrientation(HORIZONTAL);
	}

	public void setViewPager(ViewPager viewPager, int size) {
		// A count of zero or one hides the indicator and returns before the dots or the listener
		// are touched.
		if (size == 0 || size == 1) {
			setVisibility(GONE);
			return;
		}
		if (getChildCount() > 0) {
			removeAllViews();
		}
		setVisibility(View.VISIBLE);
		// Cleared together with the child views so that onPageSelected only indexes the dots built
		// by this call.
		mIndicators.clear();
		for (int i = 0; i < size; i++) {
			TextView textView = new TextView(getContext());

			// Every dot starts 5dp square with 2.5dp side margins; only the first dot starts
			// selected and widened to 15dp.
			LayoutParams layoutParams = new LayoutParams(mUncheckedSize, mUncheckedSize);
			layoutParams.leftMargin = layoutParams.rightMargin = DeviceUtil.dip2px(2.5f);

			if (i == 0) {
				textView.setBackgroundResource(mSelectedBackgroundResId);
				textView.setSelected(true);
				layoutParams.width = mCheckedWidth;
			} else {
				textView.setBackgroundResource(mNormalBackgroundResId);
			}

			addView(textView, layoutParams);
			mIndicators.add(new ViewWrapper(textView));
		}

		// Removes the listener added by an earlier call from this pager, so repeated calls do not
		// stack listeners.
		if (mPageChangeListener != null) {
			viewPager.removeOnPageChangeListener(mPageChangeListener);
		}
		mPageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// For example, with 4 dots position 9 maps to dot 1.
				int realIndex = position % mIndicators.size();
				// Returns early when the target dot is already the selected one, so its animation
				// does not restart.
				for (ViewWrapper indicator : mIndicators) {
					if (indicator.view.isSelected()) {
						if (indicator == mIndicators.get(realIndex)) {
							return;
						}
					}
				}
				View oldSelectedView = null;
				// Finds the first selected dot and deselects it, keeping it so it can be shrunk
				// below.
				for (ViewWrapper indicator : mIndicators) {
					if (indicator.view.isSelected()) {
						indicator.view.setSelected(false);
						oldSelectedView = indicator.view;
						break;
					}
				}

				View newSelectedView = mIndicators.get(realIndex).view;
				newSelectedView.setSelected(true);

				// This uses the View's laid-out width, not the wrapper's layout-param width, so
				// the grow animation runs only while the dot is drawn narrower than 15dp.
				if (newSelectedView.getWidth() < mCheckedWidth) {
					ViewWrapper viewWrapper = new ViewWrapper(newSelectedView);
					newSelectedView.setBackgroundResource(mSelectedBackgroundResId);
					// The animator calls ViewWrapper.setWidth on each frame, going from 5dp to
					// 15dp over 200 ms.
					ObjectAnimator.ofInt(viewWrapper, "width", mUncheckedSize, mCheckedWidth).setDuration(200).start();
				}

				if (oldSelectedView != null) {
					ViewWrapper viewWrapper = new ViewWrapper(oldSelectedView);
					ObjectAnimator.ofInt(viewWrapper, "width", mCheckedWidth, mUncheckedSize).setDuration(200).start();
					oldSelectedView.setBackgroundResource(mNormalBackgroundResId);
					oldSelectedView.setSelected(false);
				}

				// Any other dot still wider than the unselected size, for example after an
				// interrupted animation, is snapped back to 5dp without animation.
				for (ViewWrapper indicator : mIndicators) {
					if (indicator.view == newSelectedView) {
						continue;
					}
					if (indicator.view == oldSelectedView) {
						continue;
					}
					if (indicator.view.isSelected()) {
						continue;
					}
					if (indicator.getWidth() == mUncheckedSize) {
						continue;
					}
					indicator.setWidth(mUncheckedSize);

				}
			}
		};
		viewPager.addOnPageChangeListener(mPageChangeListener);
	}

	/**
	 * Exposes a view's layout-param width as a width property that ObjectAnimator can drive.
	 */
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
			// Changing the params alone does not resize the view; requestLayout applies the new
			// width.
			view.requestLayout();
		}
	}
}
