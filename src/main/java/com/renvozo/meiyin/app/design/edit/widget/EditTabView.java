/*
 * Shows a tab as an icon above a label. setData stores an appearance bean for the normal and
 * selected states, each with an icon URL and a text colour. Any missing state is filled with a
 * default built from the given icon and a dark text colour. setSelected then applies the matching
 * state, loading its icon with Glide. setData must run before setSelected, because setSelected
 * reads the stored bean without a null check.
 */
package com.renvozo.meiyin.app.design.edit.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.renvozo.meiyin.R;
import com.renvozo.meiyin.app.design.edit.model.EditTabAppearanceBean;

/**
 * EditTab图文混排控件
 */
public class EditTabView extends LinearLayout {

    /**
     * Text colour used for the default appearance and whenever a colour string cannot be parsed.
     */
    private static final int DEFAULT_TEXT_COLOR = 0xFF272727;

    private TextView mTextView;
    private ImageView mImageView;
    private EditTabAppearanceBean.Appearance mCurrentAppearance;    //当前外观
    private EditTabAppearanceBean.Appearance mDefaultAppearance;    //默认外观
    private EditTabAppearanceBean mAppearance;    //外观控制

    public EditTabView(Context context) {
        this(context, null);
    }

    public EditTabView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EditTabView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        // inflate attaches the layout's views as children of this view, so the findViewById
        // lookups below search that layout.
        inflate(context, R.layout.meiyin_custom_design_edit_item, this);
        mImageView = (ImageView) findViewById(R.id.meiyin_custom_design_edit_item_iv);
        mTextView = (TextView) findViewById(R.id.meiyin_custom_design_edit_item_tv);
    }

    /**
     * 默认外观
     */
    private EditTabAppearanceBean.Appearance getDefaultAppearance(String picUrl) {
        // Rebuilt whenever the icon changes, so the current icon is always used. When both
        // states fall back, they share this one object.
        if (mDefaultAppearance == null || !TextUtils.equals(mDefaultAppearance.picUrl, picUrl)) {
            mDefaultAppearance = new EditTabAppearanceBean.Appearance();
            mDefaultAppearance.picUrl = picUrl;
            mDefaultAppearance.fontColor = DEFAULT_TEXT_COLOR;
        }
        return mDefaultAppearance;
    }

    /**
     * Color.parseColor throws on a null or malformed string. Any exception here yields the default
     * colour, so a bad server value never breaks setData.
     */
    private int parseColor(String colorHex) {
        try {
            return Color.parseColor(colorHex);
        } catch (Exception e) {
            return DEFAULT_TEXT_COLOR;
        }
    }

    public void setData(String text, String icon, EditTabAppearanceBean appearance) {
        mTextView.setText(text);
        if (appearance == null) {
            // With no bean, both states are the same object, so toggling selection never reloads
            // the icon.
            mAppearance = new EditTabAppearanceBean();
            mAppearance.normal = getDefaultAppearance(icon);
            mAppearance.selected = mAppearance.normal;
        } else {
            // The caller's bean is kept and changed in place: missing states are filled in, and
            // fontColor is overwritten from fontColorStr.
            mAppearance = appearance;
            if (mAppearance.normal == null) {
                mAppearance.normal = getDefaultAppearance(icon);
            } else {
                mAppearance.normal.fontColor = parseColor(mAppearance.normal.fontColorStr);
            }
            if (mAppearance.selected == null) {
                mAppearance.selected = getDefaultAppearance(icon);
            } else {
                mAppearance.selected.fontColor = parseColor(mAppearance.selected.fontColorStr);
            }
        }
        // Shows the normal state. If the normal object is already current, as when the same bean
        // is passed again, nothing is reapplied.
        this.setSelected(false);
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        // Skips work when the target state object is already current. The check compares identity,
        // so a different object with equal content still reloads.
        if (!(selected && mCurrentAppearance == mAppearance.selected)
                && (selected || mCurrentAppearance != mAppearance.normal)) {
            if (selected) {
                mCurrentAppearance = mAppearance.selected;
                // Assumes the view's context is an Activity; the cast throws otherwise.
                Glide.with((Activity) getContext()).load(mAppearance.selected.picUrl).into(mImageView);
                mTextView.setTextColor(mAppearance.selected.fontColor);
            } else {
                mCurrentAppearance = mAppearance.normal;
                Glide.with((Activity) getContext()).load(mAppearance.normal.picUrl).into(mImageView);
                mTextView.setTextColor(mAppearance.normal.fontColor);
            }
        }
    }
}
