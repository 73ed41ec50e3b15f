package com.renvozo.meiyin.util.glide;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.renvozo.meiyin.util.callback.BitmapCallback;

/**
 * Bitmap来自GLIDE的加载回调适配器
 */
public abstract class SimpleBitmapRequestListener implements RequestListener<Bitmap>, BitmapCallback {

    /**
     * Returning false leaves the failure unhandled here, so Glide still passes it on to the
     * target.
     */
    @Override
    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target,
                                boolean isFirstResource) {
        return false;
    }

    /**
     * Forwards the bitmap to onReady on the main thread (Glide calls the listener of a submit()
     * request on its worker thread), then returns false so Glide still delivers the resource to
     * the target.
     */
    @Override
    public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target,
                                   DataSource dataSource, boolean isFirstResource) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            onReady(resource);
        } else {
            new Handler(Looper.getMainLooper()).post(() -> onReady(resource));
        }
        return false;
    }

}
