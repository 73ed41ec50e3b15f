/*
 * A text view that shows a follow or followed state, switching its label, text color and
 * background together. All view updates run on the main thread, and calls from other threads are
 * re-posted to the view's own queue. Only toggleFollowing adds haptic feedback and posts a
 * FollowEvent with the new state on the default EventBus, while setFollowing just changes the look
 * without notifying anyone.
 */
package com.renvozo.diy.widget;

import android.content.Context;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import com.renvozo.diy.app.designer.event.FollowEvent;
import com.renvozo.meiyin.R;

import org.greenrobot.eventbus.EventBus;

public class FollowButton extends AppCompatTextView {
    public FollowButton(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public FollowButton(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Starts in the not-following look; the field is already false by default, so this call
        // only applies the matching text, color and background.
        setFollowing(false);
    }

    public void toggleFollowing() {
        if (Looper.getMainLooper() == Looper.myLooper()) {
            following = !following;
            if (following) {
                setText(R.string.designer_followed);
                setTextColor(ContextCompat.getColor(getContext(), R.color.color_9b9ea7));
                setBackgroundDrawable(ContextCompat.getDrawable(getContext(), R.drawable.designer_followed_bg));
                performHapticFeedback(1, 1);
            } else {
                setText(R.string.designer_to_follow);
                setTextColor(ContextCompat.getColor(getContext(), R.color.meiyin_color_ff3267));
                setBackgroundDrawable(ContextCompat.getDrawable(getContext(), R.drawable.designer_to_follow_bg));
            }
            EventBus.getDefault().post(new FollowEvent(following));
        } else {
            // Off the main thread the flip is deferred, so isFollowing still returns the old value
            // until the posted toggle runs.
            post(this::toggleFollowing);
        }
    }

    private boolean following;

    public void setFollowing(boolean following) {
        if (Looper.getMainLooper() == Looper.myLooper()) {
            this.following = following;
            if (this.following) {
                setText(R.string.designer_followed);
                setTextColor(ContextCompat.getColor(getContext(), R.color.color_9b9ea7));
                setBackgroundDrawable(ContextCompat.getDrawable(getContext(), R.drawable.designer_followed_bg));
            } else {
                setText(R.string.designer_to_follow);
                setTextColor(ContextCompat.getColor(getContext(), R.color.meiyin_color_ff3267));
                setBackgroundDrawable(ContextCompat.getDrawable(getContext(), R.drawable.designer_to_follow_bg));
            }
        } else {
            post(() -> setFollowing(following));
        }
    }

    public boolean isFollowing() {
        return following;
    }
}
