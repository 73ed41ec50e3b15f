/*
 * Tracks a camera's lifecycle in a CameraState and connects an app-facing Listener to an
 * AbstractCamera device. Requests such as open, startPreview, capture and closeCamera check the
 * state, move to a transitional state and call the device. The device reports back through
 * AbstractCamera.Listener, which advances the state and forwards the event. Most callbacks reach
 * the listener on the main thread through runOnMain, but preview frames stay on the reporting
 * thread. The usual path runs IDLE, OPENING, OPENED, STARTING_PREVIEW, PREVIEWING, back to OPENED,
 * then CLOSING and IDLE again.
 */
package com.renvozo.library.camera.base;

import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.view.SurfaceHolder;

import com.renvozo.library.camera.MTCamera;
import com.renvozo.library.camera.util.CameraLog;

import java.util.List;

/**
 * 控制器：维护相机状态，把上层的操作交给相机设备，并把设备事件按状态转成上层回调（在主线程回调，
 * 预览帧除外）。
 */
public class CameraController implements CameraCallbackSource, AbstractCamera.Listener {
    private static final String TAG = "MTCameraController";

    /**
     * RELEASED is terminal: open only proceeds from IDLE, and onCameraClosed never leaves
     * RELEASED.
     */
    public enum CameraState {
        IDLE, OPENING, OPENED, STARTING_PREVIEW, PREVIEWING, CAPTURING, STOPPING_PREVIEW, CLOSING, RELEASED
    }

    /** 上层（相机实现）接收的回调 */
    public interface Listener {
        void onDeviceOpened(CameraCallbackSource source, CameraInfo cameraInfo);

        void onDeviceOpenFailed(CameraCallbackSource source, MTCamera.CameraError error);

        void onPreviewStarting(CameraCallbackSource source);

        void onPreviewStarted(CameraCallbackSource source);

        void onPreviewStopping(CameraCallbackSource source);

        void onPreviewStopped(CameraCallbackSource source);

        void onDeviceClosed(CameraCallbackSource source);

        /** 拍照完成（预览已随拍照停止） */
        void onPictureFinished();

        void onPictureFailed();

        void onPicture(MTCamera.CaptureRequest request);

        /** 预览帧（工作线程） */
        void onFrame(byte[] data);

        void onPreviewSizeUpdated(MTCamera.PreviewSize previewSize);

        /** 自动对焦开始、成功、失败、取消 */
        void onAutoFocusStart();

        void onAutoFocusSuccess();

        void onAutoFocusFailure();

        void onAutoFocusCancel();

        void onDeviceError(MTCamera.CameraError error);

        void onIdle();

        void onBusy();

        void onBlocked();

        void onReleased();
    }

    private final AbstractCamera camera;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Written both by request methods and by device event methods, which can run on different
     * threads.
     */
    private volatile CameraState state = CameraState.IDLE;
    private volatile Listener listener;
    private volatile CameraInfo openedInfo;
    /**
     * Records whether the last holder or texture given was non-null; it is cleared when the camera
     * closes, so each new open needs a surface before canStartPreview can pass.
     */
    private boolean surfaceSet;

    public CameraController(AbstractCamera camera) {
        this.camera = camera;
        // The controller registers itself as the device's listener; another setListener call on
        // the device would replace it.
        camera.setListener(this);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    private void setState(CameraState newState) {
        CameraLog.debug(TAG, "State " + state + " -> " + newState);
        state = newState;
    }

    private void runOnMain(Runnable task) {
        // On the main thread the task runs at once, keeping callbacks in order with the caller's
        // code; from any other thread it is queued to the main looper.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            mainHandler.post(task);
        }
    }

    // ---------------------------------------------------------------- 状态

    public CameraState getState() {
        return state;
    }

    @Override
    public boolean isOpened() {
        // Every state from OPENED through STOPPING_PREVIEW counts as open, including CAPTURING.
        return state == CameraState.OPENED || state == CameraState.STARTING_PREVIEW
                || state == CameraState.PREVIEWING || state == CameraState.CAPTURING
                || state == CameraState.STOPPING_PREVIEW;
    }

    @Override
    public boolean isPreviewing() {
        return state == CameraState.PREVIEWING;
    }

    /** 正在预览，可以拍照和对焦 */
    public boolean isReady() {
        return state == CameraState.PREVIEWING;
    }

    /** 正在进行中的打开、拍照、停止预览或关闭 */
    public boolean isProcessing() {
        return state == CameraState.OPENING || state == CameraState.STARTING_PREVIEW
                || state == CameraState.CAPTURING || state == CameraState.STOPPING_PREVIEW
                || state == CameraState.CLOSING;
    }

    public boolean canTakePicture() {
        return state == CameraState.PREVIEWING;
    }

    public boolean canStartPreview() {
        // Needs both OPENED and a surface; for example, with the camera opened but no surface set,
        // it returns false and startPreview does nothing.
        return state == CameraState.OPENED && surfaceSet;
    }

    public boolean canSetFlashMode() {
        // Allowed in any open state except while a picture is being taken.
        return isOpened() && state != CameraState.CAPTURING;
    }

    public boolean canSetSurface() {
        return isOpened();
    }

    public boolean canSetAspectRatio() {
        return isOpened() && openedInfo != null;
    }

    @Nullable
    public CameraInfo getCameraInfo() {
        return openedInfo;
    }

    // ---------------------------------------------------------------- 设备上的相机

    public boolean hasFrontCamera() {
        return camera.getFrontCameraId() != null;
    }

    public boolean hasBackCamera() {
        return camera.getBackCameraId() != null;
    }

    public String getFrontCameraId() {
        return camera.getFrontCameraId();
    }

    public String getBackCameraId() {
        return camera.getBackCameraId();
    }

    // ---------------------------------------------------------------- 操作

    public void open(String cameraId, long timeout) {
        // Only IDLE may open; a second call while OPENING, or any call after release, is logged
        // and ignored.
        if (state != CameraState.IDLE) {
            CameraLog.warn(TAG, "Can not open camera in state " + state);
            return;
        }
        setState(CameraState.OPENING);
        // onBusy is sent before the device is asked to open, so the listener sees busy ahead of
        // the opened or failed callback.
        runOnMain(new Runnable() {
            @Override
            public void run() {
                Listener l = listener;
                if (l != null) l.onBusy();
            }
        });
        camera.openCameraWithTimeout(cameraId, timeout);
    }

    public void setDisplayOrientation(int displayOrientation) {
        camera.setDisplayOrientation(displayOrientation);
    }

    public void setSurfaceHolder(SurfaceHolder holder) {
        // A null holder clears the flag but is still passed to the device.
        surfaceSet = holder != null;
        camera.setPreviewDisplay(holder);
    }

    public void setSurfaceTexture(SurfaceTexture texture) {
        surfaceSet = texture != null;
        camera.setPreviewTexture(texture);
    }

    public void startPreview() {
        if (canStartPreview()) {
            // The state changes before the device call, so a second startPreview is refused at
            // once; onBeforeStartPreview later sets the same state again.
            setState(CameraState.STARTING_PREVIEW);
            camera.startPreview();
        }
    }

    public void stopPreview() {
        // Only acts from PREVIEWING; calls made during start, capture or close are ignored.
        if (state == CameraState.PREVIEWING) {
            setState(CameraState.STOPPING_PREVIEW);
            camera.stopPreview();
        }
    }

    /** 停止预览（关闭相机前调用） */
    public void stop() {
        stopPreview();
    }

    public void closeCamera() {
        // Asks the device, not the controller state, whether a camera is open; the state returns
        // to IDLE only when onCameraClosed arrives.
        if (camera.isCameraOpened()) {
            setState(CameraState.CLOSING);
            camera.closeCamera();
        }
    }

    public void release() {
        // The device is released before the state becomes RELEASED, so a close event that arrives
        // later finds RELEASED and keeps it.
        camera.release();
        setState(CameraState.RELEASED);
        runOnMain(new Runnable() {
            @Override
            public void run() {
                Listener l = listener;
                if (l != null) l.onReleased();
            }
        });
    }

    /**
     * 拍照
     *
     * @param rotation     照片应旋转的角度
     * @param hasFlash     是否使用闪光灯（由当前闪光灯模式决定，这里仅记录）
     * @param autoRotation 为 false 时不旋转照片
     */
    public void capture(int rotation, boolean hasFlash, boolean autoRotation) {
        if (!canTakePicture()) {
            return;
        }
        setState(CameraState.CAPTURING);
        // Example: capture(90, true, false) asks the device for rotation 0 with flash true; the
        // shutter-sound flag is always true.
        camera.takePicture(autoRotation ? rotation : 0, hasFlash, true);
    }

    /** 设备支持人脸检测时，检测到的人脸用于对焦 */
    public boolean isFaceDetectionEnabled() {
        CameraInfo info = openedInfo;
        // False when no camera is open or the opened camera reports zero max faces.
        return info != null && info.getMaxFaces() > 0;
    }

    /** 按人脸区域对焦和测光 */
    public void updateFaces(List<MTCamera.FaceInfo> focusFaces, List<MTCamera.FaceInfo> meteringFaces) {
        // Face-driven focus is only sent while previewing, whereas focusOnAreas below forwards in
        // any state.
        if (isReady()) {
            camera.triggerAutoFocus(focusFaces, meteringFaces);
        }
    }

    /** 按区域对焦 */
    public void focusOnAreas(List<MTCamera.FaceInfo> focusAreas, @Nullable List<MTCamera.FaceInfo> meteringAreas) {
        camera.triggerAutoFocus(focusAreas, meteringAreas);
    }

    public ParameterEditor editParameters() {
        // Each call wraps whatever the device returns from getSettings; changes reach the camera
        // only at apply.
        return new ParameterEditor(camera.getSettings());
    }

    /** 修改相机参数：null 或 -1 的值不修改 */
    public static class ParameterEditor {
        private final CameraSettings settings;

        ParameterEditor(CameraSettings settings) {
            this.settings = settings;
        }

        public ParameterEditor setPictureSize(@Nullable MTCamera.PictureSize size) {
            if (size != null) settings.setPictureSize(size);
            return this;
        }

        public ParameterEditor setPreviewSize(@Nullable MTCamera.PreviewSize size) {
            if (size != null) settings.setPreviewSize(size);
            return this;
        }

        public ParameterEditor setFlashMode(@Nullable MTCamera.FlashMode flashMode) {
            if (flashMode != null) settings.setFlashMode(flashMode);
            return this;
        }

        public ParameterEditor setFocusMode(@Nullable MTCamera.FocusMode focusMode) {
            if (focusMode != null) settings.setFocusMode(focusMode);
            return this;
        }

        /** 按 MTCamera.FocusMode 的序号设置对焦模式 */
        public ParameterEditor setFocusModeValue(int value) {
            MTCamera.FocusMode[] modes = MTCamera.FocusMode.values();
            // The value is an enum ordinal: 0 picks the first FocusMode, and a negative or
            // too-large value changes nothing.
            if (value >= 0 && value < modes.length) settings.setFocusMode(modes[value]);
            return this;
        }

        public ParameterEditor setZoom(int zoom) {
            // Zero is passed on and negatives are skipped; the fps setter below needs a positive
            // value.
            if (zoom >= 0) settings.setZoom(zoom);
            return this;
        }

        public ParameterEditor setVideoStabilization(boolean enabled) {
            // Forwarded every time, since a boolean has no value meaning unchanged.
            settings.setVideoStabilization(enabled);
            return this;
        }

        public ParameterEditor setPreviewFps(int fps) {
            if (fps > 0) settings.setPreviewFps(fps);
            return this;
        }

        public boolean apply() {
            return settings.commit();
        }
    }

    // ---------------------------------------------------------------- 设备事件

    @Override
    public void onCameraOpened(final CameraInfo cameraInfo) {
        // The info is stored before the state changes, so a reader that sees OPENED also finds the
        // info set.
        openedInfo = cameraInfo;
        setState(CameraState.OPENED);
        runOnMain(new Runnable() {
            @Override
            public void run() {
                Listener l = listener;
                if (l != null) l.onDeviceOpened(CameraController.this, cameraInfo);
            }
        });
    }

    @Override
    public void onCameraOpenFailed(final MTCamera.CameraError error) {
        setState(CameraState.IDLE);
        runOnMain(new Runnable() {
            @Override
            public void run() {
                Listener l = listener;
                if (l == null) return;
                // A timeout produces onBlocked followed by onDeviceOpenFailed; any other error
                // gives only the latter.
                if (error == MTCamera.CameraError.OPEN_CAMERA_TIMEOUT) l.onBlocked();
                l.onDeviceOpenFailed(CameraController.this, error);
            }
        });
    }

    @Override
    public void onCameraClosed() {
        // Clearing the surface flag means a surface must be set again after the next open.
        openedInfo = null;
        surfaceSet = false;
        // After release the state stays RELEASED.
        if (state != CameraState.RELEASED) setState(CameraState.IDLE);
        runOnMain(new Runnable() {
            @Override
            public void run() {
                Listener l = listener;
                if (l == null) return;
                l.onDeviceClosed(CameraController.this);
                l.onIdle();
            }
        });
    }

    @Override
    public void onCameraError(final MTCamera.CameraError error) {
        // Rolls back a preview transition in progress: a failed start returns to OPENED and a
        // failed stop to PREVIEWING. The second test cannot fire after the first, because OPENED
        // is not STOPPING_PREVIEW, and every other state is kept.
        if (state == CameraState.STARTING_PREVIEW) setState(CameraState.OPENED);
        if (state == CameraState.STOPPING_PREVIEW) setState(CameraState.PREVIEWING);
        runOnMain(new Runnable() {
            @Override
            public void run() {
                Listener l = listener;
                if (l != null) l.onDeviceError(error);
            }
        });
    }

    @Override
    public void onBeforeStartPreview() {
        setState(CameraState.STARTING_PREVIEW);
        runOnMain(new Runnable() {
            @Override
            public void run() {
                Listener l = listener;
                if (l != null) l.onPreviewStarting(CameraController.this);
            }
        });
    }

    @Override
    public void onAfterStartPreview() {
        setState(CameraState.PREVIEWING);
        CameraInfo info = openedInfo;
        // The opened CameraInfo also carries a preview flag, set here and cleared when preview
        // stops or a picture finishes.
        if (info != null) info.setPreviewing(true);
        runOnMain(new Runnable() {
            @Override
            public void run() {
                Listener l = listener;
                if (l != null) l.onPreviewStarted(CameraController.this);
            }
        });
    }

    @Override
    public void onBeforeStopPreview() {
        // No state change here, because stopPreview has already moved the state to
        // STOPPING_PREVIEW.
        runOnMain(new Runnable() {
            @Override
            public void run() {
                Listener l = listener;
                if (l != null) l.onPreviewStopping(CameraController.this);
            }
        });
    }

    @Override
    public void onAfterStopPreview() {
        // A normal stop lands back in OPENED, where startPreview works again as long as a surface
        // is still set.
        setState(CameraState.OPENED);
        CameraInfo info = openedInfo;
        if (info != null) info.setPreviewing(false);
        runOnMain(new Runnable() {
            @Override
            public void run() {
                Listener l = listener;
                if (l != null) l.onPreviewStopped(CameraController.this);
            }
        });
    }

    @Override
    public void onBeforeTakePicture() {
    }

    @Override
    public void onAfterTakePicture() {
        // 拍照后预览已停止
        setState(CameraState.OPENED);
        CameraInfo info = openedInfo;
        if (info != null) info.setPreviewing(false);
        runOnMain(new Runnable() {
            @Override
            public void run() {
                Listener l = listener;
                if (l == null) return;
                // The listener gets onPreviewStopped first and then onPictureFinished.
                l.onPreviewStopped(CameraController.this);
                l.onPictureFinished();
            }
        });
    }

    @Override
    public void onTakePictureFailed() {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                Listener l = listener;
                if (l != null) l.onPictureFailed();
            }
        });
    }

    @Override
    public void onShutter() {
    }

    @Override
    public void onCapture(final MTCamera.CaptureRequest request) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                Listener l = listener;
                if (l != null) l.onPicture(request);
            }
        });
    }

    @Override
    public void onPreviewFrame(byte[] data) {
        // Frames skip runOnMain and reach the listener on the thread that reported them, which
        // AbstractCamera documents as its work thread.
        Listener l = listener;
        if (l != null) l.onFrame(data);
    }

    @Override
    public void onAutoFocusStart() {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                Listener l = listener;
                if (l != null) l.onAutoFocusStart();
            }
        });
    }

    @Override
    public void onAutoFocusSuccess() {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                Listener l = listener;
                if (l != null) l.onAutoFocusSuccess();
            }
        });
    }

    @Override
    public void onAutoFocusFailure() {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                Listener l = listener;
                if (l != null) l.onAutoFocusFailure();
            }
        });
    }

    @Override
    public void onAutoFocusCancel() {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                Listener l = listener;
                if (l != null) l.onAutoFocusCancel();
            }
        });
    }

    /**
     * Flash-mode, focus-mode and picture-size changes, like onBeforeTakePicture and onShutter, are
     * not forwarded; among settings changes, only preview size reaches the listener.
     */
    @Override
    public void onFlashModeChanged(MTCamera.FlashMode flashMode) {
    }

    @Override
    public void onFocusModeChanged(MTCamera.FocusMode focusMode) {
    }

    @Override
    public void onPreviewSizeChanged(final MTCamera.PreviewSize previewSize) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                Listener l = listener;
                if (l != null) l.onPreviewSizeUpdated(previewSize);
            }
        });
    }

    @Override
    public void onPictureSizeChanged(MTCamera.PictureSize pictureSize) {
    }
}
