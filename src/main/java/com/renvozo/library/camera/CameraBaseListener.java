/*
 * Sits between a camera controller and its host: host lifecycle calls and controller events each
 * go to an abstract or overridable hook and to the callbacks and CameraFeature modules held in the
 * attached CameraConfig. The constructor registers this object as the controller's listener; until
 * attachConfig runs, features() is empty and every config callback is skipped. Queries such as
 * supportsFeature and canAutoFocus read the controller's current CameraInfo on each call, and it
 * may be null while no camera is open.
 */
package com.renvozo.library.camera;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.SurfaceHolder;

import com.renvozo.library.camera.base.CameraCallbackSource;
import com.renvozo.library.camera.base.CameraController;
import com.renvozo.library.camera.base.CameraInfo;

import java.util.Collections;
import java.util.List;

/**
 * MTCamera 的公共部分：把宿主的生命周期交给实现（on*2），接收控制器的相机事件，
 * 并把结果分发给 CameraConfig 中的回调和功能模块（CameraFeature）。
 */
abstract class CameraBaseListener extends MTCamera implements CameraController.Listener, MTCameraLayout.Callback {
    /** supportsFeature 的能力：闪光灯、自动对焦、变焦、人脸检测 */
    public static final int FEATURE_FLASH = 0;
    public static final int FEATURE_AUTO_FOCUS = 1;
    public static final int FEATURE_ZOOM = 2;
    public static final int FEATURE_FACE_DETECTION = 3;

    private final CameraController controller;
    /**
     * Null until attachConfig; each use checks it or goes through features().
     */
    private CameraConfig config;

    CameraBaseListener(CameraController controller) {
        this.controller = controller;
        // Registered before the subclass constructor and attachConfig have run, so events may
        // arrive while config is still null; the null checks below cover that case.
        controller.setListener(this);
    }

    /** 由 CameraConfig.build 设置 */
    void attachConfig(CameraConfig config) {
        this.config = config;
    }

    private List<CameraFeature> features() {
        // Returns the config's own list, not a copy; the empty list stands in when no config is
        // attached.
        return config == null ? Collections.<CameraFeature>emptyList() : config.features;
    }

    @Nullable
    private CameraInfo session() {
        return controller.getCameraInfo();
    }

    // ------------------------------------------------------------ 宿主生命周期

    @Override
    public void onCreate(@Nullable Bundle savedInstance) {
        if (config != null) {
            for (CameraFeature feature : features()) {
                feature.onAttachContainer(config.deviceWrapper, savedInstance);
            }
        }
        // On create the features attach to the container before the subclass hook runs; on start
        // and resume the order is the reverse, with the subclass first.
        onCreate2(savedInstance);
    }

    @Override
    public void onStart() {
        onStart2();
        for (CameraFeature feature : features()) {
            feature.onStart();
        }
    }

    @Override
    public void onResume() {
        onResume2();
        if (config != null) {
            for (CameraFeature feature : features()) {
                feature.onContainerResume(config.deviceWrapper);
            }
        }
    }

    @Override
    public void onPause() {
        // For each feature the container pause comes before the feature's own pause.
        onPause2();
        for (CameraFeature feature : features()) {
            if (config != null) {
                feature.onContainerPause(config.deviceWrapper);
            }
            feature.onPause();
        }
    }

    @Override
    public void onStop() {
        onStop2();
        for (CameraFeature feature : features()) {
            feature.onStop();
        }
    }

    @Override
    public void onDestroy() {
        onDestroy2();
        for (CameraFeature feature : features()) {
            feature.onDestroy();
        }
        // The release callback runs last, after the subclass and every feature have been
        // destroyed.
        if (config != null && config.releaseCallback != null) {
            config.releaseCallback.onRelease();
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        onSaveInstanceState2(outState);
        if (config != null) {
            for (CameraFeature feature : features()) {
                feature.onSaveState(config.deviceWrapper, outState);
            }
        }
    }

    @Override
    public void onSurfaceCreated(SurfaceHolder holder) {
        // Surface creation is passed to onSurfaceChanged2, so creation and change share one hook.
        onSurfaceChanged2(holder);
    }

    @Override
    public void onSurfaceDestroyed(SurfaceHolder holder) {
        onSurfaceDestroyed2(holder);
    }

    @Override
    public void updateFeatures(List<FaceInfo> last, List<FaceInfo> alive) {
        onFacesDetected(last, alive);
    }

    @Override
    public void onLayoutAttached(MTCameraLayout layout) {
        if (config == null) {
            return;
        }
        for (CameraFeature feature : features()) {
            // The third argument is always null here.
            feature.onAttachLayout(config.deviceWrapper, layout, null);
        }
    }

    public abstract void onCreate2(@Nullable Bundle savedInstanceState);

    public abstract void onStart2();

    public abstract void onResume2();

    public abstract void onPause2();

    public abstract void onStop2();

    public abstract void onDestroy2();

    public abstract void onSaveInstanceState2(@NonNull Bundle outState);

    public abstract void onSurfaceChanged2(SurfaceHolder holder);

    /** 子类应调用 super */
    public void onSurfaceDestroyed2(SurfaceHolder holder) {
    }

    // ------------------------------------------------------------ 相机操作

    @Override
    public boolean isOpened() {
        return controller.isOpened();
    }

    @Override
    public boolean isPreviewing() {
        return controller.isPreviewing();
    }

    /**
     * @param type FEATURE_FLASH、FEATURE_AUTO_FOCUS、FEATURE_ZOOM 或 FEATURE_FACE_DETECTION
     */
    @Override
    public boolean supportsFeature(int type) {
        CameraInfo info = session();
        // With no camera info every feature type is unsupported; an unknown type such as 7 is also
        // false.
        if (info == null) {
            return false;
        }
        switch (type) {
            case FEATURE_FLASH:
                // Flash counts as supported when at least one flash mode is listed; an empty list
                // gives false.
                return !info.getSupportedFlashModes().isEmpty();
            case FEATURE_AUTO_FOCUS:
                return info.supportsFocus();
            case FEATURE_ZOOM:
                return info.isZoomSupported();
            case FEATURE_FACE_DETECTION:
                return info.getMaxFaces() > 0;
            default:
                return false;
        }
    }

    @Override
    public boolean setFlashMode(FlashMode flashMode) {
        return setFlashModeByValue(flashMode);
    }

    /** 启用或停用全部功能模块 */
    @Override
    public void setEnabled(boolean enabled) {
        for (CameraFeature feature : features()) {
            feature.setEnabled(enabled);
        }
    }

    @Override
    public boolean setZoom(int zoom) {
        // Short-circuits: parameters are not edited at all while the camera is closed, and the
        // result is whatever apply returns.
        return controller.isOpened() && controller.editParameters().setZoom(zoom).apply();
    }

    @Override
    public boolean canAutoFocus() {
        CameraInfo info = session();
        // Metering alone is enough: a ready camera with metering but no focus support still
        // returns true.
        return controller.isReady() && info != null && (info.supportsFocus() || info.supportsMetering());
    }

    @Override
    public void focusOnAreas(List<FaceInfo> focusAreas, List<FaceInfo> meteringAreas) {
        // Requests made while the controller is not ready are dropped without notice.
        if (controller.isReady()) {
            controller.focusOnAreas(focusAreas, meteringAreas);
        }
    }

    public abstract boolean isBusy();

    public abstract boolean setFocusModeByValue(int what);

    public abstract boolean setFlashModeByValue(FlashMode flashMode);

    public abstract boolean isCameraSwitchable();

    public abstract void onFacesDetected(List<FaceInfo> beautifyFaceInfoList, List<FaceInfo> forbiddenFaceInfoList);

    // ------------------------------------------------------------ 相机事件（控制器回调）

    @Override
    public void onDeviceOpened(CameraCallbackSource source, CameraInfo cameraInfo) {
        // Order on open: subclass hook, then the state callback, then each feature gets
        // onCameraStateChanged followed by onCameraOpened.
        onCameraOpened(source, cameraInfo);
        if (config != null && config.stateCallback != null) {
            config.stateCallback.onCameraOpened(this, cameraInfo);
        }
        for (CameraFeature feature : features()) {
            feature.onCameraStateChanged(this, cameraInfo);
            feature.onCameraOpened(this);
        }
    }

    @Override
    public void onDeviceOpenFailed(CameraCallbackSource source, CameraError error) {
        // Open failures reach the subclass and the camera listener, but features are not told of
        // them.
        onCameraOpenFailed(source, error);
        if (config != null && config.cameraListener != null) {
            config.cameraListener.onError(this, error);
        }
    }

    /**
     * Each controller event goes to the hook named in its body, whatever that hook's name: preview
     * starting to onCameraPreviewStopped, started to onCameraReopened, stopping to
     * onCameraClosing, stopped to onCameraResumed, device closed to onCameraPreviewStarted,
     * picture finished to onFocusReady.
     */
    @Override
    public void onPreviewStarting(CameraCallbackSource source) {
        onCameraPreviewStopped(source);
    }

    @Override
    public void onPreviewStarted(CameraCallbackSource source) {
        onCameraReopened(source);
        CameraInfo info = session();
        // The subclass hook always runs; the listener, state callback and features are skipped
        // when config or camera info is missing.
        if (config == null || info == null) {
            return;
        }
        // Order when preview starts: camera listener, then state callback, then each feature's
        // state change and ready calls.
        if (config.cameraListener != null) {
            config.cameraListener.onCameraReady(this, info);
        }
        if (config.stateCallback != null) {
            config.stateCallback.onPreviewStarted(this, info);
        }
        for (CameraFeature feature : features()) {
            feature.onCameraStateChanged(this, info);
            feature.onCameraReady(this);
        }
    }

    @Override
    public void onPreviewStopping(CameraCallbackSource source) {
        onCameraClosing(source);
    }

    @Override
    public void onPreviewStopped(CameraCallbackSource source) {
        onCameraResumed(source);
    }

    @Override
    public void onDeviceClosed(CameraCallbackSource source) {
        onCameraPreviewStarted(source);
        // After the subclass hook, every feature is detached from this camera.
        for (CameraFeature feature : features()) {
            feature.onCameraDetached(this);
        }
    }

    @Override
    public void onPictureFinished() {
        onFocusReady();
    }

    @Override
    public void onPictureFailed() {
        onTakePictureFailed();
    }

    @Override
    public void onPicture(CaptureRequest request) {
        onPictureTaken(request);
        CameraInfo info = session();
        // Both picture callbacks run back to back and only when config, callback and camera info
        // are all present; features get the request even when camera info is null.
        if (config != null && config.pictureCallback != null && info != null) {
            config.pictureCallback.onPictureTaken(this, info, request);
            config.pictureCallback.onPictureFinished(this, info);
        }
        for (CameraFeature feature : features()) {
            feature.onCaptureRequest(this, request);
        }
    }

    @Override
    public void onFrame(byte[] data) {
        // The same array reference goes to the subclass, the frame callback and each feature in
        // that order, so a receiver that changes it affects those after it.
        onPreviewFrame(data);
        CameraInfo info = session();
        if (config != null && config.frameCallback != null && info != null) {
            config.frameCallback.onFrameAvailable(this, info, data);
        }
        for (CameraFeature feature : features()) {
            feature.onFrameData(data);
        }
    }

    @Override
    public void onPreviewSizeUpdated(PreviewSize previewSize) {
        onPreviewSizeChanged(previewSize);
        for (CameraFeature feature : features()) {
            feature.onPreviewSizeChanged(previewSize);
        }
    }

    @Override
    public void onAutoFocusStart() {
        // Autofocus events have no subclass hook; only features hear them.
        for (CameraFeature feature : features()) {
            feature.onAutoFocusStart(this);
        }
    }

    @Override
    public void onAutoFocusSuccess() {
        for (CameraFeature feature : features()) {
            feature.onAutoFocusSuccess(this);
        }
    }

    @Override
    public void onAutoFocusFailure() {
        for (CameraFeature feature : features()) {
            feature.onAutoFocusFailure(this);
        }
    }

    @Override
    public void onAutoFocusCancel() {
        for (CameraFeature feature : features()) {
            feature.onAutoFocusCancel(this);
        }
    }

    @Override
    public void onDeviceError(CameraError error) {
        // Routed through onError, so an override that skips super stops the listener and features
        // from hearing device errors.
        onError(error);
    }

    @Override
    public void onIdle() {
        onCameraIdle();
    }

    @Override
    public void onBusy() {
        onCameraBusy();
    }

    @Override
    public void onBlocked() {
        onCameraBlocked();
    }

    @Override
    public void onReleased() {
        onCameraReleased();
    }

    /** 相机已就绪、可以开始预览（保留给子类的时机） */
    public void onCameraStarted(CameraCallbackSource callbackSource) {
    }

    public abstract void onCameraOpened(CameraCallbackSource callbackSource, @NonNull CameraInfo cameraInfo);

    public abstract void onCameraOpenFailed(CameraCallbackSource callbackSource, @NonNull CameraError error);

    /** 即将开始预览 */
    public abstract void onCameraPreviewStopped(CameraCallbackSource callbackSource);

    /** 预览已开始 */
    public abstract void onCameraReopened(CameraCallbackSource callbackSource);

    /** 即将停止预览；子类应调用 super */
    public void onCameraClosing(CameraCallbackSource callbackSource) {
        // An override that does not call super stops features from being told the preview stopped.
        for (CameraFeature feature : features()) {
            feature.onCameraPreviewStopped(this);
        }
    }

    /** 预览已停止；子类应调用 super */
    public void onCameraResumed(CameraCallbackSource callbackSource) {
        CameraInfo info = session();
        // The state callback is told only when config, callback and camera info are all present.
        if (config != null && config.stateCallback != null && info != null) {
            config.stateCallback.onPreviewStopped(this, info);
        }
    }

    /** 相机已关闭 */
    public abstract void onCameraPreviewStarted(CameraCallbackSource callbackSource);

    /** 拍照完成 */
    public abstract void onFocusReady();

    /** 子类应调用 super */
    public void onError(CameraError error) {
        // The camera listener hears the error first, then each feature.
        if (config != null && config.cameraListener != null) {
            config.cameraListener.onError(this, error);
        }
        for (CameraFeature feature : features()) {
            feature.onCameraError(this, error);
        }
    }

    protected void onTakePictureFailed() {
        CameraInfo info = session();
        // Only the picture callback hears of the failure; features are not told.
        if (config != null && config.pictureCallback != null && info != null) {
            config.pictureCallback.onPictureFailed(this, info);
        }
    }

    /** 子类补全拍照结果（镜像、旋转、显示区域） */
    public abstract void onPictureTaken(CaptureRequest request);

    /** 预览帧（工作线程） */
    public abstract void onPreviewFrame(byte[] data);

    public abstract void onPreviewSizeChanged(@NonNull PreviewSize previewSize);

    public abstract void onCameraIdle();

    public abstract void onCameraBusy();

    public abstract void onCameraBlocked();

    public abstract void onCameraReleased();
}
