/*
 * Runs one device of the legacy android.hardware.Camera API under the AbstractCamera contract. It
 * lists the cameras when constructed, then opens and closes one device at a time. Preview starts
 * once both a surface and a preview size are in place. It also runs focus passes with a timeout,
 * captures JPEG pictures and applies batches of parameter changes. Open, close, preview and
 * capture work is queued through post and runs on the thread the WorkerThread annotations mark,
 * and it shares the camera, cameraInfo and preview flags with methods called directly on the
 * caller's thread. Settings gather in SettingsBuilder and reach the driver in one setParameters
 * call from commit, which then updates cameraInfo and notifies listeners.
 */
package com.renvozo.library.camera.base;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.AudioManager;
import android.os.Build;
import android.os.ConditionVariable;
import android.support.annotation.AnyThread;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.text.TextUtils;
import android.view.SurfaceHolder;

import com.renvozo.library.camera.MTCamera;
import com.renvozo.library.camera.base.CameraCallbackSource.CameraSettings;
import com.renvozo.library.camera.util.CameraUtils;
import com.renvozo.library.camera.util.Debug;

import java.util.ArrayList;
import java.util.List;

/**
 * Camera implementation based on {@link android.hardware.Camera}.
 */
@SuppressWarnings("deprecation")
public class BaseCamera extends AbstractCamera {
    private static final String TAG = "BaseCamera";
    /**
     * Vendor parameter key; setOisEnabled records a value for it, and applyPendingParameters
     * writes it as 1 or 0 only when that value is present.
     */
    private static final String MEIOS_OIS_ONOFF = "meitu-ois-onoff";
    /**
     * Vendor parameter key that receives the non-negative level recorded by setBeautyLevel.
     */
    private static final String PARAM_KEY_FACE_BEAUTY = "face-beauty";
    // The opened-camera checks below are turned off and never throw.
    private static final boolean ASSERTION_ENABLED;
    /**
     * Milliseconds that triggerAutoFocus waits for the driver's focus callback before it ends the
     * pass itself and reports it as a success.
     */
    private static final long FOCUS_TIMEOUT = 3000;
    // Open while no camera is held; opening a camera waits on it until the previous one is closed.
    private static final ConditionVariable cameraClosedSignal;

    static {
        ASSERTION_ENABLED = false;
        cameraClosedSignal = new ConditionVariable(true);
    }

    /**
     * Handle of the open device. Null means no camera is held, and most public methods check it
     * first, then log and return instead of throwing.
     */
    private Camera camera;
    private SurfaceHolder previewDisplay;
    private SurfaceTexture previewTexture;
    /**
     * Set by commit once a preview size has been applied. Together with surfaceSet it gates both
     * tryStartPreview and startPreview.
     */
    private boolean previewSizeSet;
    /**
     * True once either setPreviewDisplay or setPreviewTexture has attached a surface. Both setters
     * share this one flag.
     */
    private boolean surfaceSet;
    /**
     * True from onAfterStartPreview until onAfterStopPreview or the close. stopPreview,
     * takePicture and triggerAutoFocus return early while it is false.
     */
    private boolean previewing;
    /**
     * Stops tryStartPreview from starting preview twice. It is cleared when a surface is removed
     * or a camera is opened or closed, but not by stopPreview. After stopPreview, preview restarts
     * only through an explicit startPreview.
     */
    private boolean startPending;
    /**
     * True while a driver focus pass is in flight. It decides whether cancelAutoFocus must be sent
     * before a new pass, a capture, a focus-mode change or a close.
     */
    private boolean autoFocusing;
    /**
     * Copied from each takePicture request, because both the before and the after capture hooks
     * read it, at different times.
     */
    private boolean shutterSoundEnabled;
    /**
     * Ringer mode read before a silent capture, so onAfterTakePicture can restore it.
     */
    private int savedRingerMode;
    /**
     * Wall-clock start of the latest capture, used only for the timing log in PictureCallbackImpl.
     */
    private long pictureStartTime = 0;
    private Context context;
    /**
     * Pending fallback that ends a focus pass after FOCUS_TIMEOUT. The driver callback removes it
     * if it has not run yet, and a new pass replaces it.
     */
    private Runnable focusTimeoutTask;

    public BaseCamera(Context context) {
        this.context = context;
        // Cameras are enumerated only once, here in the constructor, before any camera can be
        // opened.
        collectCameraInfo();
    }

    /**
     * Collects the information of all cameras in the device and sorts them into front and back cameras.
     */
    private void collectCameraInfo() {
        // Queries each id from 0 to getNumberOfCameras() minus one. A camera that is neither front
        // nor back facing goes only into the full list. An exception ends the loop, so cameras
        // added before it stay listed, and FAILED_TO_GET_CAMERA_INFO is dispatched.
        try {
            final int cameraCount = Camera.getNumberOfCameras();
            for (int id = 0; id < cameraCount; id++) {
                final Camera.CameraInfo info = new Camera.CameraInfo();
                Camera.getCameraInfo(id, info);
                final CameraInfo cameraInfo = new CameraInfo(id, info);
                addCameraInfo(cameraInfo);
                if (cameraInfo.getFacing() == MTCamera.CameraFacing.FRONT) {
                    addFrontCameraInfo(cameraInfo);
                } else if (cameraInfo.getFacing() == MTCamera.CameraFacing.BACK) {
                    addBackCameraInfo(cameraInfo);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            dispatchCameraError(MTCamera.CameraError.FAILED_TO_GET_CAMERA_INFO);
        }
    }

    private void startAutoFocus() {
        Debug.d(TAG, "Start auto focus.");
        // The flag is set before listeners are told, so a listener that checks state already sees
        // the pass as running.
        autoFocusing = true;
        onAutoFocusStart();
    }

    private void cancelAutoFocusState() {
        Debug.d(TAG, "Cancel auto focus.");
        autoFocusing = false;
        onAutoFocusCancel();
    }

    /**
     * Cancels on the device only when a pass is in flight, so callers can use it freely before a
     * new focus or a capture. It relies on camera being non-null whenever autoFocusing is true.
     */
    private void cancelAutoFocusIfNeeded() {
        if (autoFocusing) {
            camera.cancelAutoFocus();
            cancelAutoFocusState();
        }
    }

    private void onAutoFocusSuccess() {
        Debug.d(TAG, "Auto focus success.");
        notifyAutoFocusSuccess();
    }

    private void onAutoFocusFailure() {
        Debug.e(TAG, "Failed to auto focus.");
        notifyAutoFocusFailure();
    }

    @WorkerThread
    private void onCameraClosed() {
        // Resets every per-device flag so the next open starts from a clean state. The signal is
        // opened last, after listeners have seen the close, so a waiting openCameraWithTimeout
        // continues only after that.
        Debug.d(TAG, "On camera closed.");
        camera = null;
        cameraInfo.release();
        cameraInfo = null;
        surfaceSet = false;
        previewSizeSet = false;
        startPending = false;
        autoFocusing = false;
        previewing = false;
        previewDisplay = null;
        previewTexture = null;
        notifyCameraClosed();
        cameraClosedSignal.open();
    }

    @WorkerThread
    private void onBeforeStartPreview() {
        Debug.d(TAG, "Before camera start preview.");
        // If the parameters cannot be read, no buffers or frame callback are installed and no
        // frames are delivered. Preview still starts, because the caller calls camera.startPreview
        // anyway.
        final Camera.Parameters parameters = getCameraParameters();
        if (parameters != null) {
            final MTCamera.CameraSize previewSize = cameraInfo.getPreviewSize();
            final int width = previewSize.width;
            final int height = previewSize.height;
            final int format = parameters.getPreviewFormat();
            final PixelFormat info = new PixelFormat();
            PixelFormat.getPixelFormatInfo(format, info);
            // Bytes for one frame at the committed preview size. For example, a 1280x720 preview
            // in a format that reports 12 bits per pixel needs 1280*720*12/8 = 1382400 bytes.
            final int size = width * height * info.bitsPerPixel / 8;
            // Three buffers are queued, so the driver has spare buffers to fill while earlier
            // frames are being handled. PreviewCallbackImpl puts each one back after dispatch.
            camera.addCallbackBuffer(new byte[size]);
            camera.addCallbackBuffer(new byte[size]);
            camera.addCallbackBuffer(new byte[size]);
            camera.setPreviewCallbackWithBuffer(new PreviewCallbackImpl());
        } else {
            Debug.e(TAG, "Failed to set preview buffer and listener for camera parameters is null.");
        }
        notifyBeforeStartPreview();
    }

    @WorkerThread
    private void onAfterStartPreview() {
        Debug.d(TAG, "After camera start preview.");
        previewing = true;
        notifyAfterStartPreview();
    }


    @WorkerThread
    private void onBeforeTakePicture() {
        Debug.d(TAG, "Before take picture.");
        // A running focus pass is cancelled before capture, so its callback cannot arrive in the
        // middle of the capture.
        cancelAutoFocusIfNeeded();
        // Runs only on API levels up to M and only when the caller asked for no shutter sound. The
        // ringer is switched to silent unless it is already silent or vibrating, and the earlier
        // mode is saved for onAfterTakePicture. Errors from the audio service are logged and the
        // capture continues.
        if (!shutterSoundEnabled && Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            final AudioManager manager
                    = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if (manager != null) {
                try {
                    savedRingerMode = manager.getRingerMode();
                    if (savedRingerMode != AudioManager.RINGER_MODE_SILENT
                            && savedRingerMode != AudioManager.RINGER_MODE_VIBRATE) {
                        manager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        notifyBeforeTakePicture();
    }

    @WorkerThread
    private void onTakePictureFailed() {
        Debug.d(TAG, "On take picture failed.");
        notifyTakePictureFailed();
    }

    @WorkerThread
    private void onAfterTakePicture() {
        Debug.d(TAG, "After take picture.");
        // Undoes the change made in onBeforeTakePicture, under the same condition. It writes
        // savedRingerMode only when the current mode differs, so nothing is written when the
        // ringer was not changed.
        if (!shutterSoundEnabled && Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            final AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if (am != null) {
                try {
                    if (am.getRingerMode() != savedRingerMode) {
                        am.setRingerMode(savedRingerMode);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        notifyAfterTakePicture();
    }

    @WorkerThread
    private void onBeforeStopPreview() {
        Debug.d(TAG, "Before camera stop preview.");
        // The buffered frame callback is detached before the device stops, so no frame is
        // dispatched while preview is stopping.
        camera.setPreviewCallbackWithBuffer(null);
        notifyBeforeStopPreview();
    }

    @WorkerThread
    private void onAfterStopPreview() {
        Debug.d(TAG, "After camera stop preview.");
        previewing = false;
        notifyAfterStopPreview();
    }

    @MainThread
    @Override
    public void setPreviewDisplay(SurfaceHolder surfaceHolder) {
        // The device must already be open. A holder given before the open is dropped and has to be
        // set again.
        if (camera == null) {
            Debug.e(TAG, "You must open camera before set surface.");
            return;
        }
        // Giving the same holder again does nothing. A new holder is attached at once on the
        // calling thread and may start preview if a size has already been committed. Null forgets
        // the holder and clears surfaceSet and startPending without touching the device, so a
        // later holder can start preview again.
        if (surfaceHolder != null && surfaceHolder != previewDisplay) {
            try {
                Debug.d(TAG, "Set camera preview surface.");
                camera.setPreviewDisplay(surfaceHolder);
                previewDisplay = surfaceHolder;
                surfaceSet = true;
                tryStartPreview();
            } catch (Exception e) {
                e.printStackTrace();
                Debug.e(TAG, "Failed to set preview surface holder.");
                dispatchCameraError(MTCamera.CameraError.SET_SURFACE_ERROR);
            }
        } else if (surfaceHolder == null) {
            previewDisplay = null;
            surfaceSet = false;
            startPending = false;
        }

    }

    @Override
    public void setPreviewTexture(SurfaceTexture surfaceTexture) {
        if (camera == null) {
            Debug.e(TAG, "You must open camera before set surface.");
            return;
        }

        // Works like setPreviewDisplay but for a SurfaceTexture. Because surfaceSet is shared,
        // either kind of surface meets the preview gate.
        if (surfaceTexture != null && surfaceTexture != previewTexture) {
            try {
                Debug.d(TAG, "Set camera preview surface.");
                camera.setPreviewTexture(surfaceTexture);
                previewTexture = surfaceTexture;
                surfaceSet = true;
                tryStartPreview();
            } catch (Exception e) {
                e.printStackTrace();
                Debug.e(TAG, "Failed to set preview surface texture.");
                dispatchCameraError(MTCamera.CameraError.SET_SURFACE_ERROR);
            }
        } else if (surfaceTexture == null) {
            Debug.d(TAG, "Clear camera preview surface.");
            previewTexture = null;
            surfaceSet = false;
            startPending = false;
        }
    }

    @Override
    public void stopPreview() {
        if (!previewing) {
            Debug.e(TAG, "You must start preview before stop preview.");
            return;
        }
        // Inside the queued task, previewing is cleared only if the device stop succeeds. On
        // failure STOP_PREVIEW_ERROR is dispatched and the flag stays true.
        post(new Runnable() {
            @Override
            public void run() {
                try {
                    onBeforeStopPreview();
                    camera.stopPreview();
                    Debug.d(TAG, "Stop preview.");
                    onAfterStopPreview();
                } catch (Exception e) {
                    e.printStackTrace();
                    Debug.e(TAG, "Failed to stop preview: " + e.getMessage());
                    dispatchCameraError(MTCamera.CameraError.STOP_PREVIEW_ERROR);
                }
            }
        });
    }

    @Override
    public void startPreview() {
        // All three preconditions are checked on the calling thread, and only the device start is
        // queued. On failure START_PREVIEW_ERROR is dispatched and previewing stays false.
        if (camera == null) {
            Debug.e(TAG, "You must open camera before start preview.");
            return;
        }
        if (!surfaceSet) {
            Debug.e(TAG, "You must set surface before start preview.");
            return;
        }
        if (!previewSizeSet) {
            Debug.e(TAG, "You must set preview size before start preview.");
            return;
        }
        post(new Runnable() {
            @Override
            public void run() {
                try {
                    onBeforeStartPreview();
                    camera.startPreview();
                    Debug.d(TAG, "Start preview.");
                    onAfterStartPreview();
                } catch (Exception e) {
                    e.printStackTrace();
                    Debug.e(TAG, "Failed to start preview.");
                    dispatchCameraError(MTCamera.CameraError.START_PREVIEW_ERROR);
                }
            }
        });
    }

    /**
     * Called from both surface setters and from commit when a preview size arrives, so preview
     * starts when the second of the two is in place. startPending is set after prepareStartPreview
     * returns, which blocks repeats until the flag is cleared.
     */
    private void tryStartPreview() {
        if (previewSizeSet && surfaceSet && !startPending) {
            prepareStartPreview();
            startPending = true;
        }
    }

    private void prepareStartPreview() {
        Debug.d(TAG, "Camera is prepared to start preview.");
        startPreviewInternal();
    }

    @Override
    public void takePicture(final int rotation, final boolean hasFlash, final boolean enableShutterSound) {
        if (!previewing) {
            Debug.e(TAG, "You must start preview before take picture.");
            return;
        }
        // The queued task stores the shutter flag, mutes if needed, writes the requested JPEG
        // rotation, then starts the capture. The raw callback is always null, and a shutter
        // callback is passed only when sound is wanted.
        post(new Runnable() {
            @Override
            public void run() {
                try {
                    shutterSoundEnabled = enableShutterSound;
                    onBeforeTakePicture();
                    Camera.Parameters parameters = getCameraParameters();
                    if (parameters != null) {
                        parameters.setRotation(rotation);
                        // cameraInfo keeps the requested rotation even when applyParameters fails.
                        cameraInfo.setPictureRotation(rotation);
                        if (applyParameters(parameters)) {
                            Debug.d(TAG, "Set picture rotation: " + rotation);
                        } else {
                            Debug.e(TAG, "Failed to set picture rotation before take picture.");
                        }
                    } else {
                        Debug.e(TAG, "Failed to set picture rotation for camera parameters is null.");
                    }
                    // Taken just before the driver call, so the logged duration covers only the
                    // capture itself.
                    pictureStartTime = System.currentTimeMillis();
                    camera.takePicture(enableShutterSound ? new ShutterCallbackImpl() : null
                            , null
                            , new PictureCallbackImpl());
                } catch (Exception e) {
                    e.printStackTrace();
                    Debug.e(TAG, "Failed to take picture: " + e.getMessage());
                    // The capture did not start, so no picture callback will restore the ringer.
                    // onAfterTakePicture is called here, after the failure is reported, to put the
                    // ringer mode back.
                    onTakePictureFailed();
                    onAfterTakePicture();
                }
            }
        });
    }

    /**
     * Runs from the driver callback or from the timeout task, which passes success as true.
     * Failure is reported only when the camera supports focus, so a camera that only supports
     * metering always gets success. The finally block runs even after an exception. If the mode
     * before the pass was not AUTO, it re-applies the same parameters object from the pass, which
     * still holds its focus and metering areas, with that old mode.
     */
    private void handleAutoFocusResult(MTCamera.FocusMode focusMode, Camera.Parameters parameters, boolean success) {
        try {
            if (!success && cameraInfo.supportsFocus()) {
                onAutoFocusFailure();
            } else {
                onAutoFocusSuccess();
            }
            autoFocusing = false;
            camera.cancelAutoFocus();
        } catch (Exception e) {
            autoFocusing = false;
            e.printStackTrace();
        } finally {
            if (focusMode != MTCamera.FocusMode.AUTO) {
                parameters.setFocusMode(focusMode.toString());
                if (applyParameters(parameters)) {
                    Debug.d(TAG, "Resume to " + focusMode + " mode and clear areas.");
                } else {
                    Debug.e(TAG, "Failed to resume to " + focusMode + " mode.");
                }
            }
        }
    }

    @WorkerThread
    private void onCameraOpened(String id, Camera camera) {
        Debug.d(TAG, "Camera has been opened success.");
        notifyCameraOpened(cameraInfo);
    }

    /**
     * Returns false instead of throwing, so callers can log and carry on. False also covers a
     * missing camera or null parameters.
     */
    private boolean applyParameters(Camera.Parameters parameters) {
        if (camera == null || parameters == null) {
            return false;
        }
        try {
            camera.setParameters(parameters);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Nullable
    public Camera.Parameters getCameraParameters() {
        if (camera != null) {
            try {
                Camera.Parameters params = camera.getParameters();
                cameraInfo.updateFromParameters(params);
                return params;
            } catch (Exception e) {
                e.printStackTrace();
                Debug.e(TAG, "Failed to get camera parameters for " + e.getMessage());
            }
        }
        return null;

    }

    @WorkerThread
    private void dispatchPreviewFrame(byte[] data) {
        notifyPreviewFrame(data);
    }

    /**
     * Releases any half-opened device and reopens cameraClosedSignal, so the next open is not left
     * waiting for a close that never comes. The error goes to both notifyCameraError and
     * dispatchCameraError.
     */
    @WorkerThread
    private void onOpenCameraFailed(@NonNull MTCamera.CameraError cameraError) {
        Debug.w(TAG, "Failed to open camera.");
        try {
            if (camera != null) {
                camera.release();
                camera = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        cameraClosedSignal.open();
        notifyCameraError(cameraError);
        dispatchCameraError(cameraError);
    }

    @WorkerThread
    private void onJpegPictureTaken(@NonNull byte[] data) {
        Debug.d(TAG, "On JPEG picture taken.");
        CameraInfo info = cameraInfo;
        if (ASSERTION_ENABLED && info == null) {
            throw new AssertionError("Opened camera info must not be null on jpeg picture taken.");
        }
        if (ASSERTION_ENABLED && info.getPreviewRatio() == null) {
            throw new AssertionError("Preview ratio must not be null on jpeg picture taken.");
        }
        // The request carries only the JPEG bytes. Rotation and sizes stay in cameraInfo.
        MTCamera.CaptureRequest request = new MTCamera.CaptureRequest();
        request.data = data;
        notifyCapture(request);
    }

    @Override
    public CameraCallbackSource.CameraSettings getSettings() {
        return createSettings();
    }

    public SettingsBuilder createSettings() {
        return new SettingsBuilder();
    }

    @Override
    @AnyThread
    public void triggerAutoFocus(final List<MTCamera.FaceInfo> focusAreas, @Nullable final List<MTCamera.FaceInfo> meteringAreas) {
        // Runs directly on the calling thread, unlike the queued open, close and preview work. It
        // returns quietly when preview is not running, when cameraInfo is missing, when neither
        // focus nor metering is supported, or when no current focus mode is known.
        if (!previewing) {
            Debug.e(TAG, "You must start preview before trigger focus.");
            return;
        }
        if (cameraInfo == null) {
            Debug.e(TAG, "Opened camera info must not be null on auto focus.");
            return;
        }
        if (!cameraInfo.supportsFocus() && !cameraInfo.supportsMetering()) {
            Debug.w(TAG, "Camera device don't support focus or metering.");
            return;
        }

        // The mode in use before the pass is kept here, so handleAutoFocusResult can switch back
        // to it afterwards.
        final MTCamera.FocusMode focusMode = cameraInfo.getFocusMode();
        if (focusMode == null) {
            Debug.w(TAG, "Failed to auto focus for current focus mode is null.");
            return;
        }

        try {
            // A pass still in flight is cancelled before the new areas are written.
            cancelAutoFocusIfNeeded();
            final Camera.Parameters parameters = getCameraParameters();
            if (parameters == null) {
                Debug.e(TAG, "Failed to trigger auto focus for camera parameters is null.");
                return;
            }
            if (cameraInfo.supportsFocus()) {
                // Each FaceInfo becomes a Camera.Area with its rect and weight. A null or empty
                // list clears the focus areas by passing null.
                if (focusAreas != null && !focusAreas.isEmpty()) {
                    List<Camera.Area> areas = new ArrayList<Camera.Area>();
                    for (MTCamera.FaceInfo face : focusAreas) {
                        areas.add(new Camera.Area(face.rect, face.weight));
                    }
                    parameters.setFocusAreas(areas);
                } else {
                    parameters.setFocusAreas(null);
                }
            }
            if (cameraInfo.supportsMetering()) {
                // Metering areas are built the same way, and only when metering is supported.
                if (meteringAreas != null && !meteringAreas.isEmpty()) {
                    List<Camera.Area> areas = new ArrayList<Camera.Area>();
                    for (MTCamera.FaceInfo area : meteringAreas) {
                        areas.add(new Camera.Area(area.rect, area.weight));
                    }
                    parameters.setMeteringAreas(areas);
                } else {
                    parameters.setMeteringAreas(null);
                }
            }
            final List<MTCamera.FocusMode> supportedFocusModes = cameraInfo.getSupportedFocusModes();
            // Switches to AUTO for the pass when AUTO is supported. If it is not, the pass runs in
            // the current mode.
            if (focusMode != MTCamera.FocusMode.AUTO
                    && CameraUtils.isSupported(MTCamera.FocusMode.AUTO, supportedFocusModes)) {
                Debug.d(TAG, "Switch to AUTO mode to trigger focus.");
                parameters.setFocusMode(MTCamera.FocusMode.AUTO.toString());
            }
            if (applyParameters(parameters)) {
                startAutoFocus();
                // Any older timeout is removed before a new one is posted, so only the latest pass
                // can end by timeout.
                if (focusTimeoutTask != null) {
                    removeCallback(focusTimeoutTask);
                    focusTimeoutTask = null;
                }
                // If the driver has not called back within FOCUS_TIMEOUT, 3000 ms after the
                // request, this task ends the pass as a success.
                focusTimeoutTask = new Runnable() {
                    @Override
                    public void run() {
                        Debug.d(TAG, "Execute custom autoFocus callback.");
                        handleAutoFocusResult(focusMode, parameters, true);
                    }
                };
                postDelayed(focusTimeoutTask, FOCUS_TIMEOUT);
                // The driver callback removes the timeout first, so the pass is normally finished
                // only once.
                camera.autoFocus(new Camera.AutoFocusCallback() {
                    @Override
                    public void onAutoFocus(boolean success, Camera camera) {
                        if (focusTimeoutTask != null) {
                            removeCallback(focusTimeoutTask);
                            focusTimeoutTask = null;
                        }
                        handleAutoFocusResult(focusMode, parameters, success);
                    }
                });
            } else {
                Debug.e(TAG, "Failed to trigger auto focus for unable to apply camera parameters.");
            }
        } catch (Exception e) {
            // Dispatches TRIGGER_AUTO_FOCUS_ERROR and removes the timeout. If the pass had already
            // started, it also reports failure and cancels it on the device. Errors raised during
            // this cleanup are swallowed.
            e.printStackTrace();
            try {
                Debug.e(TAG, "Failed to trigger auto focus: " + e.getMessage());
                dispatchCameraError(MTCamera.CameraError.TRIGGER_AUTO_FOCUS_ERROR);
                if (focusTimeoutTask != null) {
                    removeCallback(focusTimeoutTask);
                    focusTimeoutTask = null;
                }
                if (autoFocusing) {
                    onAutoFocusFailure();
                    autoFocusing = false;
                    camera.cancelAutoFocus();
                }
            } catch (Exception e1) {
                e1.printStackTrace();
            }

        }
    }

    @Override
    public boolean isCameraOpened() {
        return camera != null;
    }

    /**
     * Focus is cancelled and the flash turned off on the calling thread, while the release is
     * queued. The flash change passes false for applyNow, so no flash-change notification is sent,
     * but cameraInfo still records OFF.
     */
    @Override
    public void closeCamera() {
        if (camera == null) {
            Debug.e(TAG, "You must open camera before close it.");
            return;
        }
        if (autoFocusing) {
            camera.cancelAutoFocus();
            cancelAutoFocusState();
        }
        if (CameraUtils.isSupported(MTCamera.FlashMode.OFF, cameraInfo.getSupportedFlashModes())) {
            createSettings().setFlashModeInternal(MTCamera.FlashMode.OFF, false).commit();
        }
        post(new Runnable() {
            @Override
            public void run() {
                // camera is checked again inside the task because an earlier queued close may
                // already have released it and set the field to null.
                if (camera != null) {
                    try {
                        camera.release();
                        onCameraClosed();
                    } catch (Exception e) {
                        e.printStackTrace();
                        dispatchCameraError(MTCamera.CameraError.CLOSE_CAMERA_ERROR);
                    }
                }
            }
        });

    }

    @Override
    @MainThread
    public void openCameraWithTimeout(final String id, final long timeout) {
        // Works in two queued steps. The first step waits up to timeout ms for cameraClosedSignal,
        // then closes the signal to claim the device and hands off to openCameraInternal, which
        // queues the actual open. For example, if the previous camera finishes closing 120 ms into
        // the wait, the warning reports 120ms and the open goes ahead. If the wait times out,
        // OPEN_CAMERA_TIMEOUT is reported to both listeners and nothing is opened.
        post(new Runnable() {
            @Override
            public void run() {
                long start = System.currentTimeMillis();
                if (!cameraClosedSignal.block(timeout)) {
                    Debug.e(TAG, "Open camera timeout.");
                    notifyCameraError(MTCamera.CameraError.OPEN_CAMERA_TIMEOUT);
                    dispatchCameraError(MTCamera.CameraError.OPEN_CAMERA_TIMEOUT);
                    return;
                }
                cameraClosedSignal.close();
                long it = System.currentTimeMillis() - start;
                if (it > 0) {
                    Debug.w(TAG, "It takes " + it + "ms to close previous camera.");
                }
                openCameraInternal(id);
            }
        });
    }


    @MainThread
    @Override
    public void openCameraInternal(final String id) {
        post(new Runnable() {
            @Override
            public void run() {
                // The call is ignored while a camera is held or when id is null or empty. The id
                // must parse as an integer camera index; otherwise the parse exception takes the
                // failure path.
                try {
                    if (camera != null) {
                        Debug.e(TAG, "You must close current camera before open a new camera.");
                        return;
                    }
                    if (TextUtils.isEmpty(id)) {
                        Debug.e(TAG, "Camera id must not be null or empty on open camera.");
                        return;
                    }
                    startPending = false;
                    camera = Camera.open(Integer.parseInt(id));
                    // cameraInfo has to be created before getCameraParameters, because that method
                    // writes into it.
                    cameraInfo = createCameraInfo(id);
                    Camera.Parameters params = getCameraParameters();
                    // If the parameters cannot be read, onOpenCameraFailed releases the device and
                    // reopens the signal.
                    if (camera != null && params != null) {
                        cameraInfo.updateFromParameters(params);
                        onCameraOpened(id, camera);
                    } else {
                        Debug.e(TAG, "Failed to open camera for camera parameters is null.");
                        onOpenCameraFailed(MTCamera.CameraError.OPEN_CAMERA_ERROR);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Debug.e(TAG, "Failed to open camera for " + e.getMessage());
                    onOpenCameraFailed(MTCamera.CameraError.OPEN_CAMERA_ERROR);
                }
            }
        });
    }

    /**
     * Installed only when takePicture was asked for shutter sound.
     */
    private class ShutterCallbackImpl implements Camera.ShutterCallback {
        @Override
        public void onShutter() {
            notifyShutter();
        }
    }

    /**
     * The buffer is put back into the queue as soon as notifyPreviewFrame returns. A listener that
     * keeps the array after the call may see a later frame overwrite it.
     */
    private class PreviewCallbackImpl implements Camera.PreviewCallback {
        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            dispatchPreviewFrame(data);
            camera.addCallbackBuffer(data);
        }
    }

    /**
     * Logs the time since the capture started, delivers the JPEG, then restores the ringer mode
     * through onAfterTakePicture.
     */
    private class PictureCallbackImpl implements Camera.PictureCallback {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            Debug.d(TAG, "It takes "
                    + (System.currentTimeMillis() - pictureStartTime)
                    + "ms to take picture(" + cameraInfo.getPictureSize() + ").");
            onJpegPictureTaken(data);
            onAfterTakePicture();
        }
    }

    /**
     * Collects changes without touching the device until commit. Each setter needs an open camera,
     * and most record a value only when it differs from the current one in cameraInfo. A value of
     * null or -1 means the setting was not given.
     */
    public class SettingsBuilder implements CameraSettings {
        private MTCamera.FlashMode flashMode = null;
        private MTCamera.FocusMode focusMode = null;
        private MTCamera.PreviewSize previewSize = null;
        private MTCamera.PictureSize pictureSize = null;
        private int zoom = -1;
        private int previewFps = -1;
        private int exposureCompensation = -1;
        private Boolean oisEnabled = null;
        private int[] previewFpsRange = null;
        private int beautyLevel = -1;
        private Boolean videoStabilization = null;


        /**
         * Decides whether commit sends notifyFlashModeChanged. The public setFlashMode passes true
         * and the close path passes false.
         */
        private boolean applyFlashNow;

        private SettingsBuilder() {
        }

        private CameraSettings setFlashModeInternal(MTCamera.FlashMode mode, boolean applyNow) {
            if (camera == null) {
                Debug.e(TAG, "You must open camera before set flash mode.");
                return this;
            }

            CameraInfo info = cameraInfo;
            if (ASSERTION_ENABLED && info == null) {
                throw new AssertionError("Opened camera info must not be null on set flash mode.");
            }

            // An unsupported mode is logged and ignored. A mode equal to the current one leaves
            // any earlier pending flash value in place.
            if (!CameraUtils.isSupported(mode, info.getSupportedFlashModes())) {
                Debug.w(TAG, "Flash mode [" + mode + "] is not supported.");
                return this;
            }

            MTCamera.FlashMode currentMode = info.getFlashMode();
            if (currentMode == null || !currentMode.equals(mode)) {
                flashMode = mode;
                applyFlashNow = applyNow;
            }

            return this;
        }

        @Override
        public CameraSettings setFlashMode(MTCamera.FlashMode flashMode) {
            setFlashModeInternal(flashMode, true);
            return this;
        }

        @Override
        public CameraSettings setFocusMode(MTCamera.FocusMode focusMode) {
            if (camera == null) {
                Debug.e(TAG, "You must open camera before set focus mode.");
                return this;
            }

            CameraInfo info = cameraInfo;
            if (ASSERTION_ENABLED && info == null) {
                throw new AssertionError("Opened camera info must not be null on set focus mode.");
            }
            if (!CameraUtils.isSupported(focusMode, info.getSupportedFocusModes())) {
                Debug.w(TAG, "Focus mode [" + focusMode + "] is not supported.");
                return this;
            }
            // A running focus pass is cancelled immediately, before commit, even if commit is
            // never called.
            if (autoFocusing) {
                camera.cancelAutoFocus();
                cancelAutoFocusState();
            }
            MTCamera.FocusMode currentMode = info.getFocusMode();
            if (currentMode == null || !currentMode.equals(focusMode)) {
                this.focusMode = focusMode;
            }
            return this;
        }

        @Override
        public CameraSettings setPictureSize(MTCamera.PictureSize pictureSize) {
            if (camera == null) {
                Debug.e(TAG, "You must open camera before set picture size.");
                return this;
            }
            if (pictureSize == null) {
                Debug.e(TAG, "Picture size must not be null.");
                return this;
            }
            CameraInfo info = cameraInfo;
            if (ASSERTION_ENABLED && info == null) {
                throw new AssertionError("Opened camera info must not be null on set picture size");
            }
            MTCamera.CameraSize currentSize = info.getPictureSize();
            // Compared as a CameraSize against the current picture size. An equal size records
            // nothing.
            if (currentSize == null || !currentSize.equals(pictureSize)) {
                this.pictureSize = pictureSize;
            }
            return this;
        }

        @Override
        public CameraSettings setPreviewSize(MTCamera.PreviewSize previewSize) {
            // The null check comes before the open check here, unlike the picture-size setter.
            // Either way the call only logs and returns.
            if (previewSize == null) {
                Debug.e(TAG, "Preview size must not be null on set preview size.");
                return this;
            }
            if (camera == null) {
                Debug.e(TAG, "You must open camera before set preview size.");
                return this;
            }
            CameraInfo info = cameraInfo;
            if (ASSERTION_ENABLED && info == null) {
                throw new AssertionError("Opened camera info must not be null on set preview size.");
            }
            MTCamera.CameraSize currentSize = info.getPreviewSize();
            if (currentSize == null || !currentSize.equals(previewSize)) {
                this.previewSize = previewSize;
            }
            return this;
        }

        @Override
        public CameraSettings setZoom(int zoom) {
            if (camera == null) {
                Debug.e(TAG, "You must open camera before set zoom.");
                return this;
            }
            CameraInfo info = cameraInfo;
            if (ASSERTION_ENABLED && info == null) {
                throw new AssertionError("Opened camera info must not be null on set zoom");
            }
            // No range check is made. The value goes unchanged to the driver at commit.
            if (info.getZoom() != zoom) {
                this.zoom = zoom;
            }

            return this;
        }


        @Override
        public CameraSettings setPreviewFps(int fps) {
            if (camera == null) {
                Debug.e(TAG, "You must open camera before setPreviewFps.");
                return this;
            }
            // Stored without a support check. applyPendingParameters later looks for a matching
            // fixed range.
            previewFps = fps;
            return this;
        }

        @Override
        public CameraSettings setOisEnabled(boolean enabled) {
            if (camera == null) {
                Debug.e(TAG, "You must open camera before setMeiosOisEnabled.");
                return this;
            }
            CameraInfo info = cameraInfo;
            if (ASSERTION_ENABLED && info == null) {
                throw new AssertionError("Opened camera info must not be null on setMeiosOisEnabled");
            }
            // Recorded only when Build.MANUFACTURER matches the fixed string in this check,
            // ignoring case, and the camera is not back facing. In every other case the call does
            // nothing.
            if (!"Meitu".equalsIgnoreCase(Build.MANUFACTURER)
                    || info.getFacing() == MTCamera.CameraFacing.BACK) {
                return this;
            }
            oisEnabled = enabled;
            return this;
        }


        @Override
        public CameraSettings setBeautyLevel(int level) {

            if (camera == null) {
                Debug.e(TAG, "You must open camera before setMeiosBeautyLevel.");
                return this;
            }
            // Uses the same manufacturer check as setOisEnabled. A negative level is dropped,
            // since -1 marks the value as not set.
            if (!"Meitu".equalsIgnoreCase(Build.MANUFACTURER)) {
                return this;
            }
            if (level < 0) return this;
            this.beautyLevel = level;
            return this;
        }


        @Override
        public CameraSettings setVideoStabilization(boolean enabled) {
            if (camera == null) {
                Debug.e(TAG, "You must open camera before set video stabilization.");
                return this;
            }
            videoStabilization = enabled;
            return this;
        }

        private boolean applyPendingParameters() {
            // Starts from fresh driver parameters, so settings this builder does not touch keep
            // their current values. Every pending value is written into that one object.
            Camera.Parameters parameters = getCameraParameters();
            if (parameters != null) {
                if (this.flashMode != null) {
                    parameters.setFlashMode(this.flashMode.toString());
                }
                if (this.focusMode != null) {
                    parameters.setFocusMode(this.focusMode.toString());
                }
                if (this.pictureSize != null) {
                    parameters.setPictureSize(this.pictureSize.width, this.pictureSize.height);
                    // The picture format is forced to JPEG whenever a picture size is committed,
                    // which matches the JPEG callback used by takePicture.
                    parameters.setPictureFormat(ImageFormat.JPEG);
                }
                if (this.previewSize != null) {
                    parameters.setPreviewSize(this.previewSize.width, this.previewSize.height);
                }
                if (this.zoom != -1) {
                    parameters.setZoom(this.zoom);
                }
                if (this.previewFps != -1) {
                    // Only a fixed range matches, in the API's thousandths of a frame per second.
                    // For example, previewFps 30 selects [30000, 30000] but not [15000, 30000].
                    // When no fixed range matches, the fps is left unchanged with no error.
                    List<int[]> ranges = parameters.getSupportedPreviewFpsRange();
                    if (ranges != null && !ranges.isEmpty()) {
                        for (int[] range : ranges) {
                            if (range[0] == range[1] && range[0] == previewFps * 1000) {
                                parameters.setPreviewFpsRange(range[0], range[1]);
                                break;
                            }
                        }
                    }
                }
                if (this.exposureCompensation != -1) {
                    parameters.setExposureCompensation(this.exposureCompensation);
                }
                if (this.oisEnabled != null) {
                    int value = oisEnabled ? 1 : 0;
                    parameters.set(MEIOS_OIS_ONOFF, value);
                }


                if (this.previewFpsRange != null && this.previewFpsRange.length == 2) {
                    parameters.setPreviewFpsRange(previewFpsRange[0], previewFpsRange[1]);
                }
                if (this.beautyLevel != -1) {
                    parameters.set(PARAM_KEY_FACE_BEAUTY, beautyLevel);
                }
                if (videoStabilization != null) {
                    parameters.setVideoStabilization(videoStabilization);
                }
                return applyParameters(parameters);
            }
            return false;
        }


        @Override
        public boolean commit() {
            final boolean success = applyPendingParameters();
            CameraInfo info = cameraInfo;
            if (success) {
                if (info != null) {
                    if (flashMode != null) {
                        info.setFlashMode(flashMode);
                        if (applyFlashNow) {
                            notifyFlashModeChanged(flashMode);
                        }
                        Debug.d(TAG, "Set flash mode: " + flashMode);
                    }
                    if (focusMode != null) {
                        info.setFocusMode(focusMode);
                        // Unlike the flash mode, a focus-mode change is always announced to
                        // listeners.
                        notifyFocusModeChanged(focusMode);
                        Debug.d(TAG, "Set focus mode: " + focusMode);
                    }
                    if (previewSize != null) {
                        info.setPreviewSize(previewSize);
                        // Committing a preview size sets the preview gate and may start preview
                        // right away if a surface is already attached.
                        previewSizeSet = true;
                        tryStartPreview();
                        notifyPreviewSizeChanged(previewSize);
                        Debug.d(TAG, "Set preview size: " + previewSize);
                    }
                    if (pictureSize != null) {
                        info.setPictureSize(pictureSize);
                        notifyPictureSizeChanged(pictureSize);
                        Debug.d(TAG, "Set picture size: " + pictureSize);
                    }
                    if (zoom != -1) {
                        info.setZoom(zoom);
                        Debug.d(TAG, "Set zoom value: " + zoom);
                    }
                    if (previewFps != -1) {
                        Debug.d(TAG, "Set preview fps: " + previewFps);
                    }
                    if (exposureCompensation != -1) {
                        Debug.d(TAG, "Set exposure value: " + exposureCompensation);
                    }
                    if (videoStabilization != null) {
                        Debug.d(TAG, "Set video stabilization: " + videoStabilization);
                    }
                }
            } else {
                if (flashMode != null) {
                    Debug.e(TAG, "Failed to set flash mode: " + flashMode);
                }
                if (focusMode != null) {
                    Debug.e(TAG, "Failed to set focus mode: " + focusMode);
                }
                if (previewSize != null) {
                    Debug.e(TAG, "Failed to set preview size: " + previewSize);
                }
                if (pictureSize != null) {
                    Debug.e(TAG, "Failed to set picture size: " + pictureSize);
                }
                if (zoom != -1) {
                    Debug.e(TAG, "Failed to set zoom value: " + zoom);
                }
                if (previewFps != -1) {
                    Debug.e(TAG, "Failed to set preview fps: " + previewFps);
                }
                if (exposureCompensation != -1) {
                    Debug.e(TAG, "Failed to set exposure value: " + exposureCompensation);
                }
                if (videoStabilization != null) {
                    Debug.e(TAG, "Failed Set video stabilization: " + videoStabilization);
                }
                dispatchCameraError(MTCamera.CameraError.INIT_CAMERA_PARAMETERS_ERROR);
            }
            return success;
        }
    }

    @Override
    public void setDisplayOrientation(int displayOrientation) {
        if (camera == null) {
            Debug.e(TAG, "You must open camera before set display orientation.");
            return;
        }
        final CameraInfo info = cameraInfo;
        if (ASSERTION_ENABLED && info == null) {
            throw new AssertionError("Opened camera info must not be null on set display orientation.");
        }
        try {
            camera.setDisplayOrientation(displayOrientation);
            info.setDisplayOrientation(displayOrientation);
        } catch (Exception e) {
            e.printStackTrace();
            Debug.e(TAG, e.getMessage());
        }
    }
}
