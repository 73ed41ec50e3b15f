/*
 * Static versions of the listener's default callbacks, each taking the listener as an extra first
 * argument.
 */
package com.renvozo.meiyin.util.glide;

import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

/**
 * Static forms of the default methods of {@link SimpleDrawableRequestListener}.
 */
public abstract class SimpleDrawableRequestListener$ implements RequestListener<Drawable> {
    /**
     * Casts the resource to Drawable, throwing ClassCastException for any other type, then calls
     * the listener's own onResourceReady, so any override is honoured.
     */
    public static boolean onResourceReady(SimpleDrawableRequestListener listener, Object resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
        return listener.onResourceReady((Drawable) resource, model, target, dataSource, isFirstResource);
    }

    /**
     * Ignores every argument, so a null listener is accepted; false leaves failure handling to
     * Glide.
     */
    public static boolean onLoadFailed(@Nullable SimpleDrawableRequestListener listener, GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
        return false;
    }

    /**
     * Goes straight to onReady, skipping any override of onResourceReady.
     */
    public static boolean onResourceReady(SimpleDrawableRequestListener listener, Drawable drawable, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
        return listener.onReady(drawable);
    }
}
