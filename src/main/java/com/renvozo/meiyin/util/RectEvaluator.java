/*
 * Interpolates each edge of a Rect linearly between start and end for property animations. When a
 * Rect is passed in at construction, that one object is updated and returned on every frame;
 * otherwise each call allocates a new Rect.
 */
package com.renvozo.meiyin.util;

import android.animation.TypeEvaluator;
import android.graphics.Rect;

public class RectEvaluator implements TypeEvaluator<Rect> {

    private Rect mRect;

    public RectEvaluator() {
    }

    public RectEvaluator(Rect rect) {
        mRect = rect;
    }

    @Override
    public Rect evaluate(float fraction, Rect startValue, Rect endValue) {
        // The cast truncates toward zero: left 0 to 100 at fraction 0.255 gives 0 + (int) 25.5 =
        // 25.
        int left = startValue.left + (int) ((endValue.left - startValue.left) * fraction);
        int top = startValue.top + (int) ((endValue.top - startValue.top) * fraction);
        int right = startValue.right + (int) ((endValue.right - startValue.right) * fraction);
        int bottom = startValue.bottom + (int) ((endValue.bottom - startValue.bottom) * fraction);

        if (mRect == null) {
            return new Rect(left, top, right, bottom);
        }
        mRect.set(left, top, right, bottom);
        return mRect;
    }
}
