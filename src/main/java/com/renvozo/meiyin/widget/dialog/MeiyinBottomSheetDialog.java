/*
 * Bottom sheet dialog that slides its content in after show and plays a slide-out animation before
 * dismissing. It remembers the view given to setContentView(View); when attached to a window it
 * sets the peek height from that view's measured height, applies the hideable flag and pins the
 * sheet to top-centre. Dragging the sheet hidden closes the dialog directly and resets the sheet
 * to collapsed; superDismiss also closes without animation.
 */
package com.renvozo.meiyin.widget.dialog;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StyleRes;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialog;
import android.support.design.widget.CoordinatorLayout;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.renvozo.meiyin.R;
import com.renvozo.meiyin.util.adapter.AnimationListenerAdapter;

public class MeiyinBottomSheetDialog extends BottomSheetDialog {

    private View mContentView;
    /**
     * Stays false with the one-argument constructor and is true with the theme-only constructor.
     */
    private boolean mBehaviorHideable;

    public MeiyinBottomSheetDialog(@NonNull Context context) {
        super(context);
    }

    public MeiyinBottomSheetDialog(@NonNull Context context, @StyleRes int theme) {
        super(context, theme);
        this.mBehaviorHideable = true;
    }

    public MeiyinBottomSheetDialog(@NonNull Context context, @StyleRes int theme, boolean behaviorHideable) {
        super(context, theme);
        mBehaviorHideable = behaviorHideable;
    }

    @Override
    public void dismiss() {
        // With no content view, or while an animation is still running (including an exit already
        // started), the dialog closes at once.
        if (mContentView != null) {
            Animation animation = mContentView.getAnimation();
            if(animation == null || animation.hasEnded()) {
                animation = AnimationUtils.loadAnimation(getContext(), R.anim.meiyin_share_popup_bottom_out);
                mContentView.startAnimation(animation);
                animation.setAnimationListener(new AnimationListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Calls the base dismiss so this override does not start the animation
                        // again.
                        MeiyinBottomSheetDialog.super.dismiss();
                    }
                });
                return;
            }
        }
        super.dismiss();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        View bottomSheet = getDelegate().findViewById(android.support.design.R.id.design_bottom_sheet);
        // Without the design bottom sheet view nothing is configured.
        if (bottomSheet == null) return;
        if (mContentView != null) {
            BottomSheetBehavior<View> behavior = BottomSheetBehavior.from(bottomSheet);

            // Peek height matches the content's unconstrained measured height
            mContentView.measure(0, 0);
            behavior.setPeekHeight(mContentView.getMeasuredHeight());

            behavior.setHideable(mBehaviorHideable);
            CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) bottomSheet.getLayoutParams();
            params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            bottomSheet.setLayoutParams(params);
        }

        // Registered even when no content view was recorded.
        final BottomSheetBehavior<View> bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet);
        bottomSheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@Nullable View bottomSheet, int newState) {
                if(newState == BottomSheetBehavior.STATE_HIDDEN){
                    MeiyinBottomSheetDialog.super.dismiss();
                    // Resets the state so the next show does not start hidden.
                    bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                }
            }

            @Override
            public void onSlide(@Nullable View bottomSheet, float slideOffset) {

            }
        });
    }

    /**
     * Only this overload records the content view; content set through the other overloads gets no
     * animations or peek-height setup.
     */
    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        mContentView = view;
    }

    @Override
    public void show() {
        super.show();
        if (mContentView != null) {
            mContentView.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.meiyin_share_popup_bottom_in));
        }
    }

    /**
     * Closes immediately, skipping the exit animation of dismiss().
     */
    public void superDismiss() {
        super.dismiss();
    }
}
