/*
 * Builds one of two backgrounds depending on a styled boolean. The first is a rounded
 * left-to-right gradient that drops to half opacity while pressed. The second wraps the existing
 * background in a ShadowDrawable, using the styled radius, offset and color. All attributes are
 * read once, in the constructor.
 */
package com.renvozo.diy.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.renvozo.diy.R;
import com.renvozo.diy.ResourceIds;

public class ShadowTextView extends AppCompatTextView {
    public ShadowTextView(Context context) {
        this(context, null);
    }

    public ShadowTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ShadowTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Every instance renders through a software layer, whichever background branch is taken.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        TypedArray a = context.obtainStyledAttributes(attrs, ResourceIds.Styleable.ShadowTextView, defStyleAttr, defStyleAttr);
        // Styleable indexes: 0 corner radius, 1 shadow color, 2 shadow radius, 3 shadow offset, 4
        // the gradient style flag. The default shadow color is black with alpha 20 out of 255.
        int shadowRadius = a.getDimensionPixelSize(2, 0);
        int shadowOffset = a.getDimensionPixelSize(3, 0);
        int shadowColor = a.getColor(1, Color.argb(20, 0, 0, 0));
        boolean specialStyle = a.getBoolean(4, false);
        int cornerRadius = a.getDimensionPixelSize(0, 0);
        a.recycle();

        if (specialStyle) {
            //配置颜色数值
            int startColor = getResources().getColor(R.color.meiyin_color_ff9e91);
            int endColor = getResources().getColor(R.color.meiyin_color_ff517e);
            //创建对象
            final GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,//渐变的方向
                    new int[]{startColor, endColor});//渐变颜色的数组
            gradientDrawable.setCornerRadius(cornerRadius);
            gradientDrawable.setShape(GradientDrawable.RECTANGLE);
            // Replaces any background set in XML, so the shadow branch is never applied together
            // with the gradient.
            setBackgroundDrawable(gradientDrawable);
            // Returning false leaves click handling to the view; only the alpha changes. Down and
            // move set it to 0.5, up and cancel restore 1.0, and disabled views are left
            // untouched.
            setOnTouchListener((view, event) -> {
                if (!view.isEnabled()) {
                    return false;
                }

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_MOVE:
                        view.setAlpha(0.5f);
                        break;

                    case MotionEvent.ACTION_UP:
                        view.setAlpha(1.0f);
                        break;

                    case MotionEvent.ACTION_CANCEL:
                        view.setAlpha(1.0f);
                        break;
                }
                return false;
            });
        } else {
            Drawable background = getBackground();
            // The shadow needs both an existing background and a positive offset, and the same
            // offset is used for x and y, so a radius alone adds nothing.
            if (null != background && shadowOffset > 0) {
                setBackgroundDrawable(new ShadowDrawable(background, shadowRadius,
                        shadowOffset, shadowOffset, shadowColor));
            }
        }
    }
}
