/*
 * Adds a full-size SurfaceView to the camera layout when the layout is attached and relays the
 * surface's lifecycle to the camera, so the camera is handed a surface to draw into. Each frame
 * delivered to onFrameData updates a frame-rate counter and shows the result on the layout when
 * one is attached.
 */
package com.renvozo.library.camera.features;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.renvozo.library.camera.CameraContainer;
import com.renvozo.library.camera.CameraFeature;
import com.renvozo.library.camera.MTCamera;
import com.renvozo.library.camera.MTCameraLayout;
import com.renvozo.library.camera.util.FpsCounter;

/**
 * SurfaceView 预览实现。
 */
public class SurfacePreview extends CameraFeature implements SurfaceHolder.Callback {
    /**
     * Its update() return value, taken once per frame, is the rate the layout receives as its
     * input rate.
     */
    private final FpsCounter fpsCounter;

    public SurfacePreview() {
        this.fpsCounter = new FpsCounter(null, null);
    }

    @Override
    protected void onAttachLayout(@NonNull CameraContainer container,
                                  @NonNull MTCameraLayout layout,
                                  Bundle saveInstance) {
        super.onAttachLayout(container, layout, saveInstance);
        SurfaceView surfaceView = new SurfaceView(getContext());
        // Registering this feature as the holder's callback is what links the surface lifecycle to
        // the camera; without it the camera is never handed the surface.
        surfaceView.getHolder().addCallback(this);
        layout.addPreviewView(surfaceView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void onFrameData(byte[] data) {
        super.onFrameData(data);
        MTCameraLayout layout = getLayout();
        long fps = fpsCounter.update();
        // getLayout can return null, so the counter still ticks to keep the rate current but
        // nothing is shown.
        if (layout != null) {
            layout.setInputFps(fps);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // A size or format change hands the holder to the camera through the same call used on
        // creation.
        MTCamera camera = getCamera();
        camera.onSurfaceCreated(holder);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        MTCamera camera = getCamera();
        camera.onSurfaceCreated(holder);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        MTCamera camera = getCamera();
        camera.onSurfaceDestroyed(holder);
    }
}
