/*
 * Wraps a Glide download-only request in an RxJava Single so that downloading an image file can be
 * composed with other reactive streams. The caller's index travels with the file inside a Sorted
 * wrapper, so results that finish out of order can be matched back to their positions.
 */
package com.renvozo.meiyin.app.design.common;

import android.support.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.renvozo.meiyin.MeiYin;
import com.renvozo.meiyin.util.Sorted;

import io.reactivex.Single;
import io.reactivex.SingleOnSubscribe;

import java.io.File;

public class ImageFlowable {

    // Downloads the image at url to a file and emits it paired with its index.
    public static Single<Sorted<File>> getImageDownloadOnlyFlowable(final int index, final String url) {
        // Single.create runs this lambda on every subscription, so each subscriber starts its own
        // download.
        return Single.create((SingleOnSubscribe<Sorted<File>>) emitter -> {
            // The application context ties the request to the application's lifecycle rather than
            // to any screen.
            Glide.with(MeiYin.getApplication()).downloadOnly().load(url).listener(new RequestListener<File>() {
                @Override
                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<File> target, boolean isFirstResource) {
                    emitter.onError(e);
                    // Returning true marks the failure as handled, so Glide does not also pass it
                    // to the target.
                    return true;
                }

                @Override
                public boolean onResourceReady(File resource, Object model, Target<File> target, DataSource dataSource, boolean isFirstResource) {
                    Sorted<File> value = new Sorted<File>(index, resource);
                    emitter.onSuccess(value);
                    // Returning true keeps Glide from delivering the file to the target, because
                    // the Single has already received it.
                    return true;
                }
            }).submit();
        });
    }
}
