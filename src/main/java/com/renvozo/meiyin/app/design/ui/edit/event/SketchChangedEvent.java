/*
 * Immutable event holding the inputs for a sketch change: the photo, package and cache paths, a
 * target model id, and a context.
 */
package com.renvozo.meiyin.app.design.ui.edit.event;

import android.content.Context;

public class SketchChangedEvent {
    public final String  photoPath;
    public final String  packagePath;
    public final String  cachePath;
    public final int     targetModelId;
    public final Context context;


    public SketchChangedEvent(Context context, String photoPath,
            String packagePath, String cachePath, int targetModelId) {
        this.photoPath = photoPath;
        this.packagePath = packagePath;
        this.cachePath = cachePath;
        this.targetModelId = targetModelId;
        // Keeps the application context instead of the caller's; a null context throws
        // NullPointerException here.
        this.context = context.getApplicationContext();
    }
}
