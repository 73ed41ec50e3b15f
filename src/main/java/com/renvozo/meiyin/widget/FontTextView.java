/*
 * A text view that reads an optional customFont attribute holding a font asset path and applies
 * that typeface when it is built. Both shorter constructors pass through to the three-argument
 * one, so every inflation path reads the attribute.
 */
package com.renvozo.meiyin.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import com.renvozo.meiyin.R;

public class FontTextView extends AppCompatTextView {
    public FontTextView(Context context) {
        this(context, null);
    }

    public FontTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FontTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.FontTextView, defStyleAttr, 0);
        String fontName = ta.getString(R.styleable.FontTextView_customFont);
        // With no customFont value, the typeface comes from the normal TextView attributes.
        if (fontName != null) {
            try {
                Typeface myTypeface = Typeface.createFromAsset(context.getAssets(), fontName);
                setTypeface(myTypeface);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The TypedArray must be recycled after its values are read.
        ta.recycle();
    }
}
