/*
 * Reduces Glide's two-callback drawable listener to a single onReady hook: failures report
 * unhandled, and success forwards the drawable.
 */
package com.renvozo.meiyin.util.glide;

import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

public interface SimpleDrawableRequestListener extends RequestListener<Drawable> {

    @Override
    default boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
        // False lets Glide still notify the target of the failure.
        return false;
    }

    @Override
    default boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
        // The result of onReady tells Glide whether the target still receives the resource.
        return onReady(resource);
    }

    boolean onReady(Drawable drawable);
}
