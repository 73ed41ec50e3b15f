/*
 * Walks from the view's context through each ContextWrapper's base context until it meets an
 * Activity. A view inflated through a ContextThemeWrapper around an Activity yields that Activity.
 * A chain that ends without one, or a null view, yields null.
 */
package com.renvozo.meiyin.util;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.support.annotation.Nullable;
import android.view.View;

/**
 * Context工具类
 */
public class ContextUtil {

    /**
     * 取得View所在的Activity
     *
     * @return View的Context（或其包装的Context）所属的Activity，没有时为null
     */
    @Nullable
    public static Activity getRequiredActivityFromView(View view) {
        if (view == null) {
            return null;
        }
        Context context = view.getContext();
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
