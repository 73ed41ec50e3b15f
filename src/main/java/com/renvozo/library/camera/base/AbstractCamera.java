/*
 * Base for a camera device backend. Subclasses register the cameras found on the device, implement
 * the abstract open, preview, capture, focus and settings operations, and report outcomes through
 * the notify and on methods. Each instance starts its own HandlerThread in the constructor and
 * offers post, postDelayed and removeCallback for running device work on it. release closes an
 * open camera and then quits that thread. Every event method reads the single volatile Listener,
 * which CameraController sets to itself, and does nothing while it is null.
 */
package com.renvozo.library.camera.base;

import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.annotation.Nullable;
import android.view.SurfaceHolder;

import com.renvozo.library.camera.MTCamera;

import java.util.ArrayList;
import java.util.List;

/**
 * 相机设备：收集设备上的相机，在自己的工作线程中操作相机，并把设备事件交给监听者（CameraController）。
 * notify* 在工作线程调用。
 */
public abstract class AbstractCamera {

    /** 设备事件 */
    public interface Listener {
        /**
         * CameraController implements these, turning most of them into state changes and
         * main-thread callbacks.
         */
        void onCameraOpened(CameraInfo cameraInfo);

        void onCameraOpenFailed(MTCamera.CameraError error);

        void onCameraClosed();

        void onCameraError(MTCamera.CameraError error);

        void onBeforeStartPreview();

        void onAfterStartPreview();

        void onBeforeStopPreview();

        void onAfterStopPreview();

        void onBeforeTakePicture();

        void onAfterTakePicture();

        void onTakePictureFailed();

        void onShutter();

        void onCapture(MTCamera.CaptureRequest request);

        void onPreviewFrame(byte[] data);

        void onAutoFocusStart();

        void onAutoFocusSuccess();

        void onAutoFocusFailure();

        void onAutoFocusCancel();

        void onFlashModeChanged(MTCamera.FlashMode flashMode);

        void onFocusModeChanged(MTCamera.FocusMode focusMode);

        void onPreviewSizeChanged(MTCamera.PreviewSize previewSize);

        void onPictureSizeChanged(MTCamera.PictureSize pictureSize);
    }

    /** 当前打开的相机，没有打开时为 null */
    protected CameraInfo cameraInfo;

    /**
     * Every camera a subclass registers, in registration order; duplicates are not filtered.
     */
    private final List<CameraInfo> cameraInfos = new ArrayList<>();
    /**
     * Holds the first camera registered for each facing; later registrations for the same facing
     * are ignored.
     */
    private CameraInfo frontCameraInfo;
    private CameraInfo backCameraInfo;
    /**
     * Volatile so that a listener set from one thread is seen by event methods running on the work
     * thread.
     */
    private volatile Listener listener;

    private final HandlerThread workThread;
    private final Handler workHandler;

    protected AbstractCamera() {
        // Started at once, so each instance owns a live thread from construction until release.
        workThread = new HandlerThread("MTCamera-Worker");
        workThread.start();
        workHandler = new Handler(workThread.getLooper());
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    // ---------------------------------------------------------------- 设备上的相机

    protected void addCameraInfo(CameraInfo info) {
        cameraInfos.add(info);
    }

    protected void addFrontCameraInfo(CameraInfo info) {
        // Example: when two front cameras are registered in turn, getFrontCameraId returns the
        // first one's id.
        if (frontCameraInfo == null) {
            frontCameraInfo = info;
        }
    }

    protected void addBackCameraInfo(CameraInfo info) {
        if (backCameraInfo == null) {
            backCameraInfo = info;
        }
    }

    /** 按 id 取设备上相机的信息，没有时返回 null */
    @Nullable
    protected CameraInfo createCameraInfo(String id) {
        // Returns the first registered info with an equal id; nothing is created, and an unknown
        // id gives null.
        for (CameraInfo info : cameraInfos) {
            if (info.getCameraId().equals(id)) {
                return info;
            }
        }
        return null;
    }

    @Nullable
    public String getFrontCameraId() {
        return frontCameraInfo == null ? null : frontCameraInfo.getCameraId();
    }

    @Nullable
    public String getBackCameraId() {
        return backCameraInfo == null ? null : backCameraInfo.getCameraId();
    }

    @Nullable
    public CameraInfo getOpenedCameraInfo() {
        return cameraInfo;
    }

    // ---------------------------------------------------------------- 工作线程

    protected void post(Runnable task) {
        // Tasks run in posting order on the work thread; once release has quit the thread, the
        // Handler drops newly posted tasks.
        workHandler.post(task);
    }

    protected void postDelayed(Runnable task, long delay) {
        // A null task is ignored here instead of being handed to the Handler.
        if (task != null) {
            workHandler.postDelayed(task, delay);
        }
    }

    protected void removeCallback(Runnable task) {
        workHandler.removeCallbacks(task);
    }

    /** 关闭相机后结束工作线程 */
    public void release() {
        // Closing comes first, while the work thread is still alive; quitSafely then lets tasks
        // already due finish but drops delayed ones still waiting.
        if (isCameraOpened()) {
            closeCamera();
        }
        workThread.quitSafely();
    }

    // ---------------------------------------------------------------- 设备操作

    public abstract void openCameraWithTimeout(String id, long timeout);

    public abstract void openCameraInternal(String id);

    public abstract boolean isCameraOpened();

    public abstract void closeCamera();

    public abstract void setPreviewDisplay(SurfaceHolder surfaceHolder);

    public abstract void setPreviewTexture(SurfaceTexture surfaceTexture);

    public abstract void startPreview();

    public abstract void stopPreview();

    public abstract void takePicture(int rotation, boolean hasFlash, boolean enableShutterSound);

    /**
     * CameraController.editParameters wraps whatever this returns in a ParameterEditor; nothing
     * reaches the device until commit.
     */
    public abstract CameraCallbackSource.CameraSettings getSettings();

    public abstract void triggerAutoFocus(List<MTCamera.FaceInfo> focusAreas, @Nullable List<MTCamera.FaceInfo> meteringAreas);

    public abstract void setDisplayOrientation(int displayOrientation);

    /** 预览尺寸和 Surface 都已设置时开始预览 */
    protected void startPreviewInternal() {
        startPreview();
    }

    // ---------------------------------------------------------------- 设备事件

    protected void onAutoFocusStart() {
        // Each event method copies the volatile listener into a local once, so a concurrent
        // setListener(null) between the check and the call cannot cause a NullPointerException.
        Listener l = listener;
        if (l != null) l.onAutoFocusStart();
    }

    protected void onAutoFocusCancel() {
        Listener l = listener;
        if (l != null) l.onAutoFocusCancel();
    }

    protected void notifyAutoFocusSuccess() {
        Listener l = listener;
        if (l != null) l.onAutoFocusSuccess();
    }

    protected void notifyAutoFocusFailure() {
        Listener l = listener;
        if (l != null) l.onAutoFocusFailure();
    }

    protected void notifyCameraOpened(CameraInfo info) {
        Listener l = listener;
        if (l != null) l.onCameraOpened(info);
    }

    /** 打开相机失败 */
    protected void notifyCameraError(MTCamera.CameraError error) {
        // Despite its name, this reports a failed open through onCameraOpenFailed; errors on an
        // opened camera go through dispatchCameraError.
        Listener l = listener;
        if (l != null) l.onCameraOpenFailed(error);
    }

    /** 相机操作出错 */
    protected void dispatchCameraError(MTCamera.CameraError error) {
        // Reported as onCameraError, which CameraController uses to roll back a preview start or
        // stop in progress.
        Listener l = listener;
        if (l != null) l.onCameraError(error);
    }

    protected void notifyCameraClosed() {
        Listener l = listener;
        if (l != null) l.onCameraClosed();
    }

    protected void notifyBeforeStartPreview() {
        Listener l = listener;
        if (l != null) l.onBeforeStartPreview();
    }

    protected void notifyAfterStartPreview() {
        Listener l = listener;
        if (l != null) l.onAfterStartPreview();
    }

    protected void notifyBeforeStopPreview() {
        Listener l = listener;
        if (l != null) l.onBeforeStopPreview();
    }

    protected void notifyAfterStopPreview() {
        Listener l = listener;
        if (l != null) l.onAfterStopPreview();
    }

    protected void notifyBeforeTakePicture() {
        Listener l = listener;
        if (l != null) l.onBeforeTakePicture();
    }

    protected void notifyAfterTakePicture() {
        Listener l = listener;
        if (l != null) l.onAfterTakePicture();
    }

    protected void notifyTakePictureFailed() {
        Listener l = listener;
        if (l != null) l.onTakePictureFailed();
    }

    protected void notifyShutter() {
        Listener l = listener;
        if (l != null) l.onShutter();
    }

    protected void notifyCapture(MTCamera.CaptureRequest request) {
        Listener l = listener;
        if (l != null) l.onCapture(request);
    }

    protected void notifyPreviewFrame(byte[] data) {
        // The array is handed on as is, on the calling thread; CameraController passes it to its
        // own listener without switching threads.
        Listener l = listener;
        if (l != null) l.onPreviewFrame(data);
    }

    protected void notifyFlashModeChanged(MTCamera.FlashMode flashMode) {
        Listener l = listener;
        if (l != null) l.onFlashModeChanged(flashMode);
    }

    protected void notifyFocusModeChanged(MTCamera.FocusMode focusMode) {
        Listener l = listener;
        if (l != null) l.onFocusModeChanged(focusMode);
    }

    protected void notifyPreviewSizeChanged(MTCamera.PreviewSize previewSize) {
        Listener l = listener;
        if (l != null) l.onPreviewSizeChanged(previewSize);
    }

    protected void notifyPictureSizeChanged(MTCamera.PictureSize pictureSize) {
        Listener l = listener;
        if (l != null) l.onPictureSizeChanged(pictureSize);
    }
}
