/*
 * Turns pinch scale factors into integer camera zoom steps and reports accepted steps to a
 * ZoomListener. onZoomChanged multiplies each factor into zoomRatio and applies a step only once
 * the drift from 1 passes 1/maxZoom. The ratio resets when the camera is released. onBackPressed
 * raises the listener's start event and onStop its end event.
 */
package com.renvozo.library.camera.features;

import android.support.annotation.NonNull;

import com.renvozo.library.camera.CameraFeature;
import com.renvozo.library.camera.MTCamera;

/**
 * 相机缩放控制。
 */
public class ZoomController extends CameraFeature {
    private boolean enabled;
    private boolean allowFront;
    private ZoomListener zoomListener;

    /**
     * Scale accumulated since the last applied step; 1 means no pending change.
     */
    private float zoomRatio = 1f;

    @Override
    public void onZoomChanged(float times) {
        MTCamera camera = getCamera();
        MTCamera.CameraSession session = getCameraState();
        if (session == null || session.getMaxZoom() <= 0) {
            return;
        }
        int maxZoom = session.getMaxZoom();
        int currentZoom = session.getZoom();
        float minRatio = 1f / session.getMaxZoom();
        zoomRatio *= times;
        float ratio = zoomRatio - 1f;
        float absratio = Math.abs(ratio);
        // Example with maxZoom 10: the threshold is 0.1, two factors of 1.05 give 1.1025, so ratio
        // is 0.1025 and a current zoom of 3 becomes (int)(3 + 1.025) = 4, clamped to 0..maxZoom.
        if (absratio > minRatio) {
            zoomRatio = 1f;
            currentZoom = Math.max(0, Math.min(maxZoom, (int) (currentZoom + maxZoom * ratio)));
            // The listener hears only zoom values the camera accepted.
            boolean succ = camera.setZoom(currentZoom);
            if (succ && zoomListener != null) {
                zoomListener.onZoomChanged(currentZoom);
            }
        }
    }

    @Override
    protected void onCameraRelease(@NonNull MTCamera camera) {
        super.onCameraRelease(camera);
        zoomRatio = 1f;
    }

    /**
     * 是否启用缩放。
     */
    public boolean isZoomEnabled() {
        return enabled;
    }

    @Override
    public boolean onBackPressed() {
        MTCamera.CameraSession session = getCameraState();
        // Returns true, after firing onZoomStart, only when zoom is enabled, a session with zoom
        // exists, and the camera is not front-facing unless allowFront is set.
        if (!isZoomEnabled() || session == null || session.getMaxZoom() <= 0) {
            return false;
        }
        if (session.getFacing() == MTCamera.CameraFacing.FRONT && !allowFront) {
            return false;
        } else {
            if (zoomListener != null) {
                zoomListener.onZoomStart();
            }
            return true;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (zoomListener != null) {
            zoomListener.onZoomEnd();
        }
    }

    /**
     * 相机缩放事件。
     */
    public interface ZoomListener {
        void onZoomStart();

        void onZoomChanged(int progress);

        void onZoomEnd();
    }
}
