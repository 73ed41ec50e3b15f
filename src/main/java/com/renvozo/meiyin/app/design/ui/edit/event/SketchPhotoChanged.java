/*
 * Immutable event carrying a photo path together with its face data and native bitmap, plus a
 * context.
 */
package com.renvozo.meiyin.app.design.ui.edit.event;

import android.content.Context;

import com.renvozo.core.types.FaceData;
import com.renvozo.core.types.NativeBitmap;

public class SketchPhotoChanged {
    public final Context      context;
    public final String       picPath;
    public final FaceData     faceData;
    public final NativeBitmap nativeBitmap;


    public SketchPhotoChanged(Context context, String picPath,
            FaceData faceData, NativeBitmap nativeBitmap) {
        // Unlike SketchChangedEvent, this keeps the context as passed and does not reduce it to
        // the application context.
        this.context = context;
        this.picPath = picPath;
        this.faceData = faceData;
        this.nativeBitmap = nativeBitmap;
    }
}
