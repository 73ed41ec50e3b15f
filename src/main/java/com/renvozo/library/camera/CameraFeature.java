/*
 * Base class for a pluggable camera module, with no-op callbacks for gestures, touch, container
 * and camera lifecycle, capture, focus, preview frames and layout changes that subclasses override
 * selectively. Package-private attach and set methods let code in this package inject the context,
 * camera, enabled flag and list of sibling features. onAttachContainer, onAttachLayout,
 * onCameraStateChanged and the rotation setters store state and are marked CallSuper. Getters
 * expose the stored state to subclasses, and findFeature lets one feature locate another in the
 * shared list.
 */
package com.renvozo.library.camera;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.view.MotionEvent;

import com.renvozo.library.camera.base.CameraInfo;

import java.util.List;

/**
 * 一个Feature代表一个功能模块。
 */
public abstract class CameraFeature {

    private final Object lock = new Object();

    private Context context;

    private CameraContainer container;

    private MTCamera camera;

    private MTCameraLayout layout;

    /**
     * The shared list of features, set through setFeatures and kept by reference; its order
     * decides which match findFeature returns first.
     */
    private List<CameraFeature> features;

    /**
     * Changed only by setEnabled and read by isEnabled; nothing in this class checks it before
     * invoking a callback.
     */
    private boolean enabled;

    private int displayRotation;

    private int previewRotation;

    /**
     * The last session passed to onCameraStateChanged; null until that method first runs.
     */
    private MTCamera.CameraSession cameraState;

    protected void onRequestPermissionsResult(
            int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
    }

    protected void onZoomChanged(float newZoom) {
    }

    /**
     * Each boolean hook from here down to onTouchMove returns false by default; overrides return a
     * value for the caller to act on.
     */
    protected boolean onSingleTap(MotionEvent e) {
        return false;
    }

    protected boolean onDoubleTap(MotionEvent e) {
        return false;
    }

    protected boolean onScaleDrag(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    protected boolean onFling(MotionEvent e1, MotionEvent e2) {
        return false;
    }

    protected boolean onShowPress(MotionEvent e) {
        return false;
    }

    protected boolean onDown(MotionEvent e) {
        return false;
    }

    protected void onScroll(MotionEvent e1, MotionEvent e2, boolean hasScale) {
    }

    protected boolean onDrag(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    protected boolean onLongPress(MotionEvent e) {
        return false;
    }

    protected boolean onFlingScale(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    protected boolean onZoomGesture(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    protected boolean onTouchGesture(MotionEvent e1, MotionEvent e2, MotionEvent e3) {
        return false;
    }

    protected boolean onPinch(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    protected boolean onScaleEnd(MotionEvent e1, MotionEvent e2, float focusX, float focusY) {
        return false;
    }

    protected boolean onCameraClosed(MotionEvent e1, MotionEvent e2, float focusX, float focusY) {
        return false;
    }

    protected boolean onBackPressed() {
        return false;
    }

    protected boolean onTouch(MotionEvent event) {
        return false;
    }

    protected boolean onTouchCancel(MotionEvent event) {
        return false;
    }

    protected boolean onTouchMove(MotionEvent event) {
        return false;
    }

    protected void onTouchEnd(MotionEvent event) {
    }

    protected void onFocusTouch(PointF touchPointInCamera, MotionEvent event) {
    }

    protected void onDragEnd(@NonNull Rect cameraRect, @NonNull Rect displayRect) {
    }

    protected void onDisplayRectChanged(@NonNull Rect oldRect, @NonNull Rect newRect) {

    }

    protected void onPreviewRectChanged(@NonNull Rect oldRect, @NonNull Rect newRect) {

    }

    protected void onSaveState(@NonNull CameraContainer cameraContainer, @NonNull Bundle bundle) {
    }

    protected void onPreviewSizeChanged(@NonNull MTCamera.PreviewSize previewSize) {
    }

    protected void onSecurityProgramsChanged(@NonNull List<MTCamera.SecurityProgram> securityPrograms) {
    }


    protected void onCaptureRequest(@NonNull MTCamera camera, MTCamera.CaptureRequest request){

    }
    protected void onCaptureStarted(@NonNull MTCamera.AspectRatio aspectRatio) {

    }

    protected void onShutter(@NonNull MTCamera.PictureSize pictureSize) {

    }

    protected void onCaptureFinished(@NonNull MTCamera.AspectRatio aspectRatio) {

    }

    /**
     * Package-private injection points; getContext, getCamera and findFeature see nothing until
     * the matching call has been made.
     */
    void attachContext(Context context) {
        this.context = context;
    }

    void attachCamera(MTCamera camera) {
        this.camera = camera;
    }

    void setFeatures(List<CameraFeature> features) {
        this.features = features;
    }

    void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    protected void onStart() {
    }

    protected void onStop() {
    }

    protected void onPause() {
    }

    protected void onRelease() {
    }

    protected void onDestroy() {
    }

    protected void onCameraDetached(@NonNull MTCamera camera) {
    }

    protected void onCameraEvent(@NonNull MTCamera camera, @NonNull MTCamera.CameraError error) {
    }

    protected void onCameraError(@NonNull MTCamera camera, @NonNull MTCamera.CameraError error) {
    }

    /**
     * 记录相机状态；如果状态中带有{@link Camera.Parameters}，则回调{@link #onParametersReady}。
     */
    @CallSuper
    protected void onCameraStateChanged(@NonNull MTCamera camera, @NonNull MTCamera.CameraSession state) {
        // Stored before dispatch, so getCameraState already returns the new session inside
        // onParametersReady.
        this.cameraState = state;
        if (state instanceof CameraInfo) {
            Camera.Parameters parameters = ((CameraInfo) state).getParameters();
            if (parameters != null) {
                // onParametersReady fires only for sessions that are CameraInfo with non-null
                // parameters, and it fires again on every such state change, not just the first.
                onParametersReady(state.getCameraId(), state.getFacing(), parameters);
            }
        }
    }

    protected void onCameraOpened(@NonNull MTCamera camera) {
    }

    protected void onCameraStarted(@NonNull MTCamera camera) {
    }

    protected void onCameraPause(@NonNull MTCamera camera) {
    }

    protected void onCameraStopped(@NonNull MTCamera camera) {
    }

    protected void onCameraReady(@NonNull MTCamera camera) {
    }

    protected void onCameraPaused(@NonNull MTCamera camera) {
    }

    protected void onCameraResume(@NonNull MTCamera camera) {
    }

    protected void onCameraPreview(@NonNull MTCamera camera) {
    }

    protected void onCameraPreviewStopped(@NonNull MTCamera camera) {
    }

    protected void onCameraRelease(@NonNull MTCamera camera) {
    }

    protected void onCameraReleased(@NonNull MTCamera camera) {
    }

    protected void onCameraDestroyed(@NonNull MTCamera camera) {
    }

    protected void onAutoFocusStart(@NonNull MTCamera camera) {
    }

    protected void onAutoFocusSuccess(@NonNull MTCamera camera) {
    }

    protected void onAutoFocusFailure(@NonNull MTCamera camera) {
    }

    protected void onAutoFocusCancel(@NonNull MTCamera camera) {
    }

    /**
     * Receives raw preview frame bytes; the annotation marks it as called off the main thread, so
     * overrides must not touch views directly.
     */
    @WorkerThread
    protected void onFrameData(byte[] data) {
    }

    protected void onContainerPause(@NonNull CameraContainer container) {
    }

    protected void onContainerResume(@NonNull CameraContainer container) {
    }

    protected void onContainerStop(@NonNull CameraContainer container) {
    }

    protected void onContainerDestroy(@NonNull CameraContainer container) {
    }

    @CallSuper
    protected void onAttachContainer(@NonNull CameraContainer container, @Nullable Bundle bundle) {
        // Overrides that skip super leave the container field unset.
        this.container = container;
    }

    protected void onContainerChanged(@NonNull CameraContainer container) {
    }

    @CallSuper
    protected void onAttachLayout(@NonNull CameraContainer container, @NonNull MTCameraLayout layout, Bundle savedInstanceState) {
        // Overrides must call super; otherwise getLayout keeps returning null.
        this.layout = layout;
    }

    protected void onParametersReady(@NonNull String cameraId, @NonNull MTCamera.CameraFacing facing, @NonNull Camera.Parameters parameters) {
    }

    @CallSuper
    protected void setPreviewRotation(int previewRotation) {
        // previewRotation is only stored here, whereas displayRotation can be read back through
        // getDisplayRotation.
        this.previewRotation = previewRotation;
    }

    @CallSuper
    protected void setDisplayRotation(int rotation) {
        this.displayRotation = rotation;
    }

    boolean isEnabled() {
        return this.enabled;
    }

    protected int getDisplayRotation() {
        return displayRotation;
    }

    /**
     * Returns the first feature in list order that is an instance of featureClass, including its
     * subclasses. The calling feature itself can match. It returns null when no list has been set
     * or nothing matches.
     */
    @Nullable
    protected <T extends CameraFeature> T findFeature(Class<T> featureClass) {
        if (features != null) {
            for (CameraFeature feature : features) {
                if (featureClass.isInstance(feature)) {
                    return featureClass.cast(feature);
                }
            }
        }
        return null;
    }

    protected Context getContext() {
        return context;
    }

    @Nullable
    protected MTCameraLayout getLayout() {
        return layout;
    }

    @NonNull
    protected MTCamera getCamera() {
        return camera;
    }

    /**
     * Null before the first onCameraStateChanged call, or when a subclass override skipped super.
     */
    @Nullable
    protected MTCamera.CameraSession getCameraState() {
        return cameraState;
    }
}
