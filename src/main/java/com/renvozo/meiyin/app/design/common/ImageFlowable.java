package com.renvozo.meiyin.app.design.common;

import android.support.annotation.Nullable;

import b.b.d_2;
import b.b.g;

import com.a.a.c_2;
import com.a.a.d.a_2;
import com.a.a.d.b.p;
import com.a.a.h.a.h;
import com.a.a.h.f_2;
import com.renvozo.meiyin.MeiYin;
import com.renvozo.meiyin.util.Sorted;

import java.io.File;

public class ImageFlowable {

    // Downloads the image at url to a file and emits it paired with its index.
    public static d_2<Sorted<File>> getImageDownloadOnlyFlowable(final int index, final String url) {
        return d_2.a((g<Sorted<File>>) emitter -> {
            c_2.b(MeiYin.getApplication()).g().a(url).a(new f_2<File>() {
                @Override
                public boolean onLoadFailed(@Nullable p e, Object model, h<File> target, boolean isFirstResource) {
                    // The load error is marked @Nullable, so the value handed to the emitter here
                    // may be null.
                    emitter.a(e);
                    return true;
                }

                @Override
                public boolean onResourceReady(File resource, Object model, h<File> target, a_2 dataSource, boolean isFirstResource) {
                    // The index travels with the file so a consumer can tell which request each
                    // result belongs to, whatever order results arrive in.
                    Sorted<File> value = new Sorted<File>(index, resource);
                    emitter.a(value);
                    return true;
                }
            }).c();
        });
    }
}
