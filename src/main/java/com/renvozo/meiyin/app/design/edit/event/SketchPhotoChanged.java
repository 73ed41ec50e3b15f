/*
 * Immutable bundle of an Android Context, a picture path, FaceData and a NativeBitmap, exposed as
 * public final fields; the constructor takes them in the order context, picPath, faceData,
 * nativeBitmap.
 */
package com.renvozo.meiyin.app.design.edit.event;

import android.content.Context;

import com.renvozo.core.types.FaceData;
import com.renvozo.core.types.NativeBitmap;

public class SketchPhotoChanged {

    public final NativeBitmap nativeBitmap;
    public final FaceData faceData;
    public final String picPath;
    public final Context context;

    public SketchPhotoChanged(Context context, String picPath, FaceData faceData, NativeBitmap nativeBitmap) {
        this.context = context;
        this.picPath = picPath;
        this.faceData = faceData;
        this.nativeBitmap = nativeBitmap;
    }
}
