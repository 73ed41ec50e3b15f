/*
 * Applies a typeface loaded from an asset path given in a styled attribute. If the attribute is
 * missing, or the asset fails to load, the error is printed and the default typeface stays.
 */
package com.renvozo.diy.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import com.renvozo.diy.ResourceIds;

public class FontTextView extends AppCompatTextView {
    public FontTextView(Context context) {
        this(context, null);
    }

    public FontTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FontTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray a = context.obtainStyledAttributes(attrs, ResourceIds.Styleable.FontTextView,
                defStyleAttr, 0);
        // Index 0 refers to the first entry of the FontTextView styleable array, which is read as
        // an asset-relative path.
        String fontAssets = a.getString(0);
        if (fontAssets != null) {
            try {
                Typeface typeface = Typeface.createFromAsset(context.getAssets(), fontAssets);
                setTypeface(typeface);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Recycled on every path, including after a load failure; the array must not be read after
        // this.
        a.recycle();
    }
}
