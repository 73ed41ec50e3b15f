/*
 * Shows and hides a full-cover loading overlay inside a given ViewGroup, with sCurrentType
 * tracking which caller type owns it. Showing inflates a fresh layout, starts the dots frame
 * animation and a repeating brush slide, then adds the layout. Hiding finds the overlay by id,
 * stops the brush animation and removes it. The overlay swallows touches, and its close button
 * calls the supplied listener.
 */
package com.renvozo.meiyin.util;

import android.annotation.SuppressLint;
import android.graphics.drawable.AnimationDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.renvozo.meiyin.R;

public class LoadingUtil {
    public static final int TYPE_OTHER = 0;
    public static final int TYPE_ORDER_DATA = 1;

    /**
     * Owner of the visible overlay. A hide request with another type is ignored, so one caller
     * cannot dismiss another's loading; showing with TYPE_ORDER_DATA, then hiding with TYPE_OTHER,
     * leaves it up.
     */
    private static int sCurrentType;

    public static int getCurrentType() {
        return sCurrentType;
    }

    public static boolean isShowing(ViewGroup supportView) {
        if (supportView == null) {
            return false;
        }

        View view = supportView.findViewById(R.id.meiyin_custom_art_pic_loading_fl);
        return view != null && view.getVisibility() == View.VISIBLE;
    }


    @SuppressLint("ClickableViewAccessibility")
    public static void setLoadingVisibility(ViewGroup supportView, int marginTop, boolean isVisible, int type, View.OnClickListener clickListener) {
        // The owner type changes even when the overlay turns out to be showing already.
        if (isVisible) {
            sCurrentType = type;
        } else {
            if (sCurrentType != type) {
                return;
            } else {
                sCurrentType = TYPE_OTHER;
            }
        }

        RelativeLayout relativeLayout = supportView.findViewById(R.id.meiyin_custom_art_pic_loading_fl);
        // Returns when the state already matches, so showing twice adds no second overlay and
        // hiding with none present does nothing.
        if ((relativeLayout != null && relativeLayout.getVisibility() == View.VISIBLE) == isVisible) {
            return;
        }

        if (isVisible) {
            relativeLayout = (RelativeLayout) LayoutInflater.from(supportView.getContext()).inflate(R.layout.meiyin_custom_art_pic_loading_layout, supportView, false);
        }
        FrameLayout borderView = relativeLayout.findViewById(R.id.meiyin_custom_loading_brush_fl);

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) borderView.getLayoutParams();
        View brushView = relativeLayout.findViewById(R.id.meiyin_album_checking_face_brush_iv);
        // A negative marginTop centers the brush frame; the overloads without a margin pass -1.
        if (marginTop < 0) {
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        } else {
            layoutParams.setMargins(0, marginTop, 0, 0);
        }
        relativeLayout.setBackgroundColor(supportView.getResources().getColor(R.color.meiyin_black_50));
        // Consuming every touch blocks interaction with views under the overlay while it shows.
        relativeLayout.setOnTouchListener((v, event) -> true);

        if (isVisible) {
            // The dots image must hold an AnimationDrawable, or the cast below throws. REVERSE
            // with a huge repeat count makes the brush slide back and forth until clearAnimation
            // runs on hide.
            ImageView imageView = relativeLayout.findViewById(R.id.meiyin_loading_dots_iv);
            TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, supportView.getContext().getResources().getInteger(R.integer.meiyin_brush_checking_translate_distance), 0);
            translateAnimation.setRepeatMode(Animation.REVERSE);
            translateAnimation.setFillAfter(true);
            translateAnimation.setDuration(supportView.getContext().getResources().getInteger(R.integer.meiyin_brush_checking_duration_millis));
            translateAnimation.setRepeatCount(Integer.MAX_VALUE);
            ((AnimationDrawable) imageView.getDrawable()).start();
            brushView.startAnimation(translateAnimation);
            supportView.addView(relativeLayout);

            relativeLayout.findViewById(R.id.meiyin_loading_close_iv).setOnClickListener(clickListener);

            View closeIV = relativeLayout.findViewById(R.id.meiyin_loading_close_iv);
            closeIV.setVisibility(View.VISIBLE);
            closeIV.setOnClickListener(clickListener);
        } else {
            // Hiding works on the instance found by id, so only an overlay with that id is
            // removed.
            brushView.clearAnimation();
            supportView.removeView(relativeLayout);
        }
    }

    public static void setLoadingVisibility(ViewGroup supportView, boolean isVisible, int type, View.OnClickListener clickListener) {
        setLoadingVisibility(supportView, -1, isVisible, type, clickListener);
    }

    public static void setLoadingVisibility(ViewGroup supportView, boolean isVisible, View.OnClickListener clickListener) {
        setLoadingVisibility(supportView, -1, isVisible, TYPE_OTHER, clickListener);
    }
}
