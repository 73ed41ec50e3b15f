/*
 * A TextView that reads a font asset path from its XML attributes and applies that typeface; when
 * the attribute is absent or the asset cannot be loaded, the view keeps its normal typeface.
 */
package com.renvozo.diy.app.main.home;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import com.renvozo.diy.R;

public class FontTextView extends AppCompatTextView {
    public FontTextView(Context context) {
        this(context, null);
    }

    public FontTextView(Context context, AttributeSet attrs) {
        this(context, attrs ,0);
    }

    public FontTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.FontTextView, defStyleAttr, 0);
        // Index 0 is the first attribute of the FontTextView styleable; a null result means the
        // layout set no font.
        String font = typedArray.getString(0);
        if (font != null) {
            try {
                AssetManager mgr = context.getAssets();
                Typeface typeface = Typeface.createFromAsset(mgr, font);
                setTypeface(typeface);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        typedArray.recycle();
    }

}
