/*
 * Drives an Android camera session for a host screen. The host's lifecycle calls (create, start,
 * resume, pause, stop, destroy) open, start and close the camera through a CameraController. The
 * controller's callbacks then apply the picture, preview, flash, focus, zoom and fps settings
 * chosen by a ParamsProvider. A bound MTCameraLayout shows the preview and a cover that hides it
 * while the camera opens, switches or changes aspect ratio; the cover comes down once the first
 * preview frame arrives. Several AtomicBoolean flags are shared by lifecycle methods, callbacks
 * and posted runnables, and decide what each callback does next; a main-looper handler runs the
 * delayed security check and delayed cover hiding.
 */
package com.renvozo.library.camera;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.CallSuper;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.XmlRes;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.renvozo.library.camera.MTCamera.AspectRatio;
import com.renvozo.library.camera.MTCamera.CameraError;
import com.renvozo.library.camera.MTCamera.CameraFacing;
import com.renvozo.library.camera.MTCamera.CameraSession;
import com.renvozo.library.camera.MTCamera.CameraSize;
import com.renvozo.library.camera.MTCamera.CaptureRequest;
import com.renvozo.library.camera.MTCamera.FaceInfo;
import com.renvozo.library.camera.MTCamera.FlashMode;
import com.renvozo.library.camera.MTCamera.FocusMode;
import com.renvozo.library.camera.MTCamera.ParamsProvider;
import com.renvozo.library.camera.MTCamera.PictureSize;
import com.renvozo.library.camera.MTCamera.PreviewParams;
import com.renvozo.library.camera.MTCamera.PreviewSize;
import com.renvozo.library.camera.MTCamera.SecurityProgram;
import com.renvozo.library.camera.base.CameraCallbackSource;
import com.renvozo.library.camera.base.CameraController;
import com.renvozo.library.camera.base.CameraInfo;
import com.renvozo.library.camera.security.SecurityProgramsFinder;
import com.renvozo.library.camera.util.CameraLog;
import com.renvozo.library.camera.util.CameraSupport;
import com.renvozo.library.camera.util.MTGestureDetector;
import com.renvozo.library.camera.util.OrientationUtils;
import com.renvozo.library.camera.util.PictureUtils;

import java.io.ByteArrayInputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Extends CameraBaseListener, so both the controller's callbacks and the host lifecycle calls land
 * here; the constructor's controller goes to the super class and is also kept in cameraController.
 */
class CameraImpl extends CameraBaseListener {

    private static final String TAG = "MTCameraImpl";

    /**
     * Constant true, so every `if (!assertionsOff)` block below is skipped and its AssertionError
     * is never thrown; setting it false turns those null checks on.
     */
    private static final boolean assertionsOff = true;

    /**
     * Fallback focus modes, tried in this order by getAvailableFocusMode when the provider's
     * default is null or unsupported; the first one the camera supports is used.
     */
    private static final FocusMode[] focusModes = new FocusMode[]{
            FocusMode.CONTINUOUS_PICTURE,
            FocusMode.AUTO,
            FocusMode.FIXED
    };

    /* 相机信息 */
    private CameraInfo                    cameraInfo;
    /* 控制器，应用具体配置给相机驱动 */
    private CameraController              cameraController;
    /**
     * Supplies the default facing, sizes, flash, focus, zoom, stabilization, fps and preview
     * params; it is consulted when the camera opens and again on each aspect ratio switch.
     */
    private ParamsProvider                paramsProvider;

    /**
     * Null until bindLayout receives a non-null view; updateSurfaceRect, onPictureTaken,
     * onCameraPreviewStarted and onCameraReopened use it without a null check, so they assume a
     * layout is bound.
     */
    private MTCameraLayout                layout;
    /**
     * View id taken from config.deviceIndex and looked up through cameraHost.findView whenever the
     * layout is bound.
     */
    private int                           layoutId;
    /* 主体 */
    private CameraContainer               cameraHost;
    /* surface 控制句柄 */
    private SurfaceHolder                 surfaceHolder;
    /* 预览纹理 */
    private SurfaceTexture                surfaceTexture;
    /* 预览配置参数 */
    private PreviewParams                 previewParams = new PreviewParams();
    /* 是否有预览帧数据 */
    private final AtomicBoolean           hasPreviewData;
    /* 是否需要分发第一帧回调 */
    private final AtomicBoolean           firstFrameDispatchPending;
    /* 是否已经有第一帧 */
    private final AtomicBoolean           firstFrameAvailable;
    /* 传感器方向监听器 */
    private OrientationListener           orientationListener;
    /* 处理一些操作的 handler */
    private CameraHandler                 handler;
    /**
     * True while the host is in the foreground: it starts true, is cleared in onPause2, and is set
     * again when preview starts or the camera resumes. refreshPreviewCover shows the cover only
     * while it is true.
     */
    private final AtomicBoolean           resumed;

    @XmlRes
    private int                           securityProgramsRes;
    /**
     * Cache filled by loadSecurityPrograms; once it is non-empty, later calls return it unchanged.
     */
    private List<SecurityProgram>         securityPrograms = new ArrayList<>();
    /**
     * Id opened by onCameraPreviewStarted while switchingCamera is set; a null or empty id skips
     * that open.
     */
    private String                        otherCameraId;
    /**
     * 是否处于前后台切换状态
     */
    private final AtomicBoolean           switchingCamera;
    /**
     * 拍照后是否重新开启预览
     */
    private boolean                       needResumePreview;
    /**
     * 是否处于切换长宽比状态
     */
    private final AtomicBoolean           switchingAspectRatio;
    /**
     * Cleared when a preview params change carries no aspect ratio change, or when a switch
     * finishes; while it is true, isBusy reports busy.
     */
    private final AtomicBoolean           aspectRatioChanging;

    /**
     * Snapped device orientation (0, 90, 180 or 270), captured from the orientation listener when
     * a picture is taken and copied into the capture request.
     */
    private int                           orientation;
    /**
     * 切换相机时是否显示预览遮罩
     */
    private boolean                       coverEnabled  = true;
    /**
     * 应用高亮屏幕
     */
    private boolean                       highlightScreen;
    /**
     * 是否有待打开的相机
     */
    private boolean                       openPending   = false;
    /**
     * 传给布局的 FPS 开关
     */
    private boolean                       fpsEnabled;
    /**
     * 预览帧第一帧出现时的回调标志，用于确定是否执行 onFirstFrameAvailable
     */
    private final AtomicBoolean           firstFrameEnabled;
    /**
     * 是否等待重新开启预览
     */
    private final AtomicBoolean           pendingRestart;

    /**
     * Handed to the layout in setupLayout as an extra gesture detector.
     */
    private MTGestureDetector             gestureDetector;
    /**
     * Set true in onCameraOpened and false in onCameraPreviewStarted; isCameraReady and
     * isPreviewReady require it in addition to the controller state.
     */
    private boolean                       cameraOpened;
    /**
     * Preview size applied in onCameraResumed when pendingRestart is set; if it is null, that
     * branch returns without starting preview.
     */
    private PreviewSize                   pendingSize;

    /**
     * Every setting comes from the config, so the host, layout id, provider, gesture detector and
     * flags are fixed for this instance; the orientation listener is built here but only enabled
     * in onResume2.
     */
    public CameraImpl(CameraController cameraController, MTCamera.CameraConfig config) {
        super(cameraController);

        // resumed, firstFrameDispatchPending and firstFrameEnabled start true, so the cover can
        // show before any resume and the first preview frame will be dispatched; every other flag
        // starts false.
        resumed = new AtomicBoolean(true);
        hasPreviewData = new AtomicBoolean(false);
        switchingCamera = new AtomicBoolean(false);
        switchingAspectRatio = new AtomicBoolean(false);
        aspectRatioChanging = new AtomicBoolean(false);
        firstFrameDispatchPending = new AtomicBoolean(true);
        firstFrameEnabled = new AtomicBoolean(true);
        firstFrameAvailable = new AtomicBoolean(false);
        pendingRestart = new AtomicBoolean(false);
        this.cameraHost = config.deviceWrapper;
        this.cameraController = cameraController;
        this.layoutId = config.deviceIndex;
        this.paramsProvider = config.strategy;
        orientationListener = new OrientationListener(cameraHost.getAppContext());
        handler = new CameraHandler(this);
        fpsEnabled = config.fpsEnabled;
        gestureDetector = config.gestureDetector;
        securityProgramsRes = config.securityProgramsRes;
        highlightScreen = config.highlightScreen;
        coverEnabled = config.coverEnabled;
    }

    /**
     * Main-looper handler that holds the CameraImpl only through a WeakReference, so a delayed
     * message that fires after the camera object is gone does nothing.
     */
    private static class CameraHandler extends Handler {

        private WeakReference<CameraImpl> cameraRef;

        public CameraHandler(CameraImpl camera) {
            super(Looper.getMainLooper());
            cameraRef = new WeakReference<CameraImpl>(camera);
        }

        @Override
        public void handleMessage(Message msg) {
            CameraImpl camera = cameraRef.get();
            if (camera != null) {
                // What 0 is the delayed security check posted by scheduleSecurityCheck and
                // cancelled by onCameraResumed.
                switch (msg.what) {
                    case 0:
                        CameraController cameraController = camera.cameraController;
                        Context context = camera.cameraHost.getAppContext();
                        boolean hasPreviewData = camera.hasPreviewData.get();
                        // The camera counts as blocked only if the controller says it is
                        // previewing, yet no frame has arrived since preview last stopped, and one
                        // particular security package is installed. In that case
                        // CAMERA_PERMISSION_DENIED is reported through onCameraOpenFailed, which
                        // runs the security program check.
                        if (context != null && cameraController != null && cameraController.isPreviewing()
                            && !hasPreviewData && CameraSupport.isAppInstalled(context, "com.iqoo.secure")) {
                            CameraLog.warn(TAG, "Failed to open camera, maybe the camera permission is denied.");
                            camera.onCameraOpenFailed(cameraController, CameraError.CAMERA_PERMISSION_DENIED);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Turns raw sensor degrees into one of four snapped orientations and calls
     * onDisplayRotationChanged only when the snapped value changes; every known reading also goes
     * to onOrientationChangedHook.
     */
    private class OrientationListener extends OrientationEventListener {

        private int lastOrientation;

        public OrientationListener(Context context) {
            super(context);
        }

        /**
         * Snaps to a quarter turn, with dead bands between the ranges where the previous value is
         * returned. For example, 45 falls in the 41-49 gap, so with a previous value of 0 it stays
         * 0, while 60 gives 90 and 335 gives 0.
         */
        private int calculateOrientation(int orientation, int lastOrientation) {
            if ((orientation >= 0 && orientation <= 40) || (orientation < 360 && orientation >= 320)) {
                lastOrientation = 0;
            } else if (orientation >= 50 && orientation <= 130) {
                lastOrientation = 90;
            } else if (orientation >= 140 && orientation <= 220) {
                lastOrientation = 180;
            } else if (orientation >= 230 && orientation <= 310) {
                lastOrientation = 270;
            }

            return lastOrientation;
        }

        public int getLastOrientation() {
            return lastOrientation;
        }

        @Override
        public void onOrientationChanged(int orientation) {
            // ORIENTATION_UNKNOWN (device lying flat) is dropped, so neither the snapped value nor
            // the hook sees it.
            if (orientation == ORIENTATION_UNKNOWN) return;
            int lastOrientation = calculateOrientation(orientation, this.lastOrientation);
            if (this.lastOrientation != lastOrientation) {
                this.lastOrientation = lastOrientation;
                CameraImpl.this.onDisplayRotationChanged(lastOrientation);
            }
            CameraImpl.this.onOrientationChangedHook(orientation);
        }
    }

    /**
     * 更新显示角度
     */
    private void updateDisplayOrientation() {
        // Skipped when the host has no activity, because the display orientation is computed from
        // the activity together with cameraInfo.
        if (cameraHost.getActivity() != null) {
            int displayOrientation = CameraSupport.getDisplayOrientation(cameraInfo, cameraHost.getActivity());
            cameraController.setDisplayOrientation(displayOrientation);
        }
    }

    /*************************************************
     * BEGIN preview params provider
     *************************************************/

    private int getDefaultZoom() {
        return paramsProvider.getZoom();
    }

    private boolean isDefaultStabilization() {
        return paramsProvider.isStabilizationEnabled();
    }

    private int getDefaultFps() {
        return paramsProvider.getPreviewFps();
    }

    /**
     * Runs only once the camera is open. The provider receives a copy of the current params, so
     * previewParams is replaced only through applyPreviewParams and its change handling.
     */
    private void initPreviewParams() {
        if (isPreviewReady()) { // Opened
            PreviewParams previewParams = paramsProvider.getDefaultPreviewParams(this.previewParams.copy());
            CameraLog.debug(TAG, "Initialize preview params: " + previewParams);
            applyPreviewParams(previewParams);
        }
    }

    /*************************************************
     * END preview params provider
     *************************************************/

    /**
     * 在大小改变时，需要应用预览宽高参数给相机
     */
    private void updateDisplayRect() {
        CameraLog.debug(TAG, "Update display rect: " + previewParams);
        // Without a bound layout nothing is refreshed, although the caller has already replaced
        // previewParams.
        if (layout != null) {
            layout.setPreviewParams(previewParams);
            layout.refreshDisplayRect(); // 更新绘制窗口的大小
        }
    }

    /**
     * 在打开相机之后，根据上层传递的预览长宽比调整相机 Surface 宽高
     */
    private void updateSurfaceRect() {
        // Needs both layout and cameraInfo, so it is only reached after the camera has opened.
        CameraLog.debug(TAG, "Update surface rect.");
        layout.setPreviewSize(cameraInfo.getPreviewSize());
        layout.refreshSurfaceRect(); // 更新绘制窗口的尺寸
    }

    /**
     * Compares the provider's default picture size for the current cameraInfo with the size the
     * camera already uses; a null default counts as unchanged.
     */
    private boolean isPictureSizeChanged() {
        if (!assertionsOff) {
            if (cameraInfo == null) {
                throw new AssertionError("Camera info must not be null on config picture size.");
            }
        }
        PictureSize pictureSize = paramsProvider.getDefaultPictureSize(cameraInfo);
        return pictureSize != null && !pictureSize.equals(cameraInfo.getPictureSize());
    }

    /**
     * Same comparison for the preview size, which the provider derives from the default picture
     * size. A null preview default falls back to 640x480 before comparing, so a camera already at
     * 640x480 reports no change.
     */
    private boolean isPreviewSizeChanged() {
        if (!assertionsOff) {
            if (cameraInfo == null) {
                throw new AssertionError("Camera info must not be null on config preview size.");
            }
        }
        PictureSize pictureSize = paramsProvider.getDefaultPictureSize(cameraInfo);
        PreviewSize previewSize = paramsProvider.getDefaultPreviewSize(cameraInfo, pictureSize);
        if (previewSize == null) {
            previewSize = new PreviewSize(640, 480);
        }
        if (!previewSize.equals(cameraInfo.getPreviewSize())) {
            CameraLog.debug(TAG, "Preview size changed from " + cameraInfo.getPreviewSize() + " to " + previewSize);
            return true;
        } else {
            return false;
        }
    }

    @Nullable
    private PictureSize getChangedPictureSize() {
        // Returns the new picture size only when it differs; otherwise it returns null, which
        // callers pass straight to setPictureSize.
        PictureSize pictureSize = paramsProvider.getDefaultPictureSize(cameraInfo);
        if (pictureSize != null && !pictureSize.equals(cameraInfo.getPictureSize())) {
            return pictureSize;
        } else {
            return null;
        }
    }

    @Nullable
    private PreviewSize getChangedPreviewSize(PictureSize pictureSize) {
        // Receives the changed picture size, which is null when the picture size did not change,
        // whereas isPreviewSizeChanged passes the provider default. It uses the same 640x480
        // fallback and returns null when the size is unchanged.
        PreviewSize previewSize = paramsProvider.getDefaultPreviewSize(cameraInfo, pictureSize);
        if (previewSize == null) {
            previewSize = new PreviewSize(640, 480);
        }
        if (!previewSize.equals(cameraInfo.getPreviewSize())) {
            return previewSize;
        } else {
            return null;
        }
    }

    @Nullable
    private FlashMode getSupportedFlashMode() {
        // Returns the provider's flash mode only if the camera lists it as supported, and null
        // while cameraInfo is unset.
        FlashMode flashMode = paramsProvider.getDefaultFlashMode(cameraInfo);
        if (isFlashModeSupported(flashMode)) {
            return flashMode;
        } else {
            return null;
        }
    }

    /*************************************************
     * BEGIN PROVIDER
     *************************************************/

    @Nullable
    private FocusMode getAvailableFocusMode() {
        CameraInfo opened = cameraInfo;
        // Tries the provider default first, then the focusModes list; the result is null when
        // nothing is supported or cameraInfo is missing.
        FocusMode focusMode = paramsProvider.getDefaultFocusMode(opened);
        if (focusMode != null && isFocusModeSupported(focusMode)) {
            return focusMode;
        }

        for (FocusMode fm : focusModes) {
            if (isFocusModeSupported(fm)) {
                return fm;
            }
        }
        return null;
    }

    @Nullable
    private String getCameraIdToOpen() {
        // Facing is chosen from the provider, or else front before back. If the chosen facing has
        // no camera, it falls back to whichever camera exists, front first. For example, a
        // provider returning BACK on a front-only device gets the front id; with no cameras the
        // result is null.
        boolean backCameraAvailable = cameraController.hasBackCamera();
        boolean frontCameraAvailable = cameraController.hasFrontCamera();

        CameraFacing facing = paramsProvider.getDefaultCameraFacing(frontCameraAvailable, backCameraAvailable);
        if (facing == null) {
            if (frontCameraAvailable) {
                facing = CameraFacing.FRONT;
            } else if (backCameraAvailable) {
                facing = CameraFacing.BACK;
            }
        }
        if (facing == CameraFacing.FRONT && frontCameraAvailable) {
            return cameraController.getFrontCameraId();
        } else if (facing == CameraFacing.BACK && backCameraAvailable) {
            return cameraController.getBackCameraId();
        } else {
            if (!frontCameraAvailable) {
                if (!backCameraAvailable) {
                    return null;
                } else {
                    return cameraController.getBackCameraId();
                }
            } else {
                return cameraController.getFrontCameraId();
            }
        }
    }

    /*************************************************
     * END PROVIDER
     *************************************************/

    private void openCamera() {
        // A null or empty id means nothing is opened, and openPending is left as it was.
        final String cameraId = getCameraIdToOpen();
        if (!TextUtils.isEmpty(cameraId)) {
            cameraController.open(cameraId, 5000L);
        }
    }

    private void handleSecurityCheck() {
        // Reports the loaded programs when any were found, otherwise calls onSecurityDenied; both
        // are protected hooks that only log here.
        if (!loadSecurityPrograms().isEmpty()) {
            onDoubtfulSecurityPrograms(securityPrograms);
        } else {
            onSecurityDenied();
        }
    }

    private List<SecurityProgram> loadSecurityPrograms() {
        Context context = cameraHost.getAppContext();
        // Loading happens only while the list is empty and a context exists, from
        // securityProgramsRes if set, else from the library's default resource. A null result
        // leaves the list empty, so the next call tries again.
        if (securityPrograms.isEmpty() && context != null) {
            SecurityProgramsFinder finder = new SecurityProgramsFinder(context);
            List<SecurityProgram> programs;
            if (securityProgramsRes != 0) {
                programs = finder.loadPrograms(securityProgramsRes);
                if (programs != null) {
                    securityPrograms.addAll(programs);
                }
            } else {
                programs = finder.loadPrograms(ResourceIds.SecurityProgramIds.mtcamera_security_programs);
                if (programs != null) {
                    securityPrograms.addAll(programs);
                }
            }
        }
        return securityPrograms;
    }

    private void refreshPreviewCover() {
        boolean refresh;
        // While switching cameras, the cover also depends on coverEnabled; otherwise it is shown
        // whenever the host is resumed.
        if (switchingCamera.get()) {
            refresh = resumed.get() && coverEnabled;
        } else {
            refresh = resumed.get();
        }
        if (refresh) {
            showPreviewCover();
        }
    }

    /**
     * 延时检查是否收到预览帧，没有收到时可能是相机权限被安全软件拒绝
     */
    private void scheduleSecurityCheck() {
        // Delay is 3500 ms; hasPreviewData is checked only when the message fires, and
        // onCameraResumed removes a pending message.
        handler.sendEmptyMessageDelayed(0, 3500L);
    }

    private boolean hasCameraPermission() {
        Context context = cameraHost.getAppContext();
        // Runtime CAMERA permission check; false when there is no context.
        return context != null && ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED;
    }

    private void hidePreviewCoverDelayed(long delay) {
        // Always goes through the main-looper handler, so even a delay of 0 hides the cover
        // asynchronously, after the current message.
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                hidePreviewCover();
            }
        }, delay);
    }

    public boolean isFirstFrameAvailable() {
        return firstFrameAvailable.get();
    }

    public boolean isCameraReady() {
        // Requires both the controller to report ready and onCameraOpened to have run since the
        // last preview start.
        return cameraController.isReady() && cameraOpened;
    }

    public boolean isPreviewReady() {
        // Weaker than isCameraReady: only needs the controller to be opened plus the cameraOpened
        // flag. Initial params and aspect ratio switching depend on it.
        return cameraController.isOpened() && cameraOpened;
    }

    private void checkPictureAspectRatio(CameraSession cameraSession) {
        if (cameraSession != null) {
            CameraSize pictureSize = cameraSession.getPictureSize();
            CameraSize previewSize = cameraSession.getPreviewSize();
            if (pictureSize != null && previewSize != null) {
                // Only logs. For example, a 4000x3000 picture (1.333) against a 1920x1080 preview
                // (1.778) differs by 0.444, above the 0.05 tolerance, so a warning is written; no
                // size is changed.
                float pictureRatio = (float) pictureSize.width / (float) pictureSize.height;
                float previewRatio = (float) previewSize.width / (float) previewSize.height;
                if (Math.abs(pictureRatio - previewRatio) > 0.05f) {
                    CameraLog.warn(TAG, "Picture size ratio [" + pictureSize + ", " + pictureRatio + "] "
                        + "must equal to preview size ratio [" + previewSize + ", " + previewRatio + "].");
                }
            }
        }
    }

    //////////////////////////////////////////////////////////
    //                PreviewParams change
    //////////////////////////////////////////////////////////
    private void applyPreviewParams(PreviewParams params) {
        // Null or equal params are ignored, and aspectRatioChanging is cleared so isBusy does not
        // stay true for a change that did nothing.
        if (params != null && !previewParams.equals(params)) {
            // The old params are copied before replacement so the change handler can compare
            // aspect ratios.
            PreviewParams oldPreviewParams = previewParams.copy();
            previewParams = params;
            onPreviewParamsChanged(previewParams, oldPreviewParams);
        } else {
            aspectRatioChanging.set(false); // 这里可能是没有长宽比参数变化
        }
    }

    private void onPreviewParamsChanged(@NonNull PreviewParams newParams, @NonNull PreviewParams oldParams) {
        CameraLog.debug(TAG, "On preview params changed:\n"
            + "NewParams: " + newParams + "\n"
            + "OldParams: " + oldParams
        );
        // The display rect is refreshed on every params change, before deciding whether the aspect
        // ratio switch path is needed.
        updateDisplayRect(); // 更新显示范围的大小
        if (!newParams.aspectRatio.equals(oldParams.aspectRatio)) { //长宽比发生改变
            CameraLog.debug(TAG, "Aspect ratio changed from " + oldParams.aspectRatio + " to " + newParams.aspectRatio);
            onAspectRatioSwitchStart(newParams.aspectRatio, oldParams.aspectRatio);
        } else {
            CameraLog.debug(TAG, "Aspect ratio no changed.");
            aspectRatioChanging.set(false);
        }
    }

    private void bindLayout(MTCameraLayout layout) {
        // Registers this object as the layout callback; a null layout is ignored and any earlier
        // binding is kept.
        if (layout != null) {
            layout.setCameraLayoutCallback(this);
            this.layout = layout;
        }
    }

    @CallSuper
    protected void onCameraPermissionGranted() {
        CameraLog.debug(TAG, "Camera permission has been granted at runtime.");
        CameraLog.debug(TAG, "Open camera on permission granted.");
        // Opens only from IDLE, so a grant that arrives while a camera is already opening or open
        // does not start a second open.
        if (cameraController.getState() == CameraController.CameraState.IDLE) {
            openCamera();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Keeps the index of the last CAMERA entry; the grant is acted on only on API 23 and
        // later, where runtime permissions exist.
        int index = -1;
        for (int i = 0; i < permissions.length; i++) {
            if (permissions[i].equals(Manifest.permission.CAMERA)) {
                index = i;
            }
        }
        if (index != -1 && grantResults.length > 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
            && grantResults[index] == PackageManager.PERMISSION_GRANTED) {
            onCameraPermissionGranted();
        }
    }

    @Override
    public void onCreate2(@Nullable Bundle savedInstanceState) {
        CameraLog.debug(TAG, "onCreate() called with: savedInstanceState = [" + savedInstanceState + "]");
        // With highlightScreen on and the system in automatic brightness mode, the window
        // brightness is forced to 0.7 of full; manual mode is left alone.
        if (cameraHost.getActivity() != null && highlightScreen) {
            CameraLog.debug(TAG, "Highlight screen.");
            Window window = cameraHost.getActivity().getWindow();
            int mode = Settings.System.getInt(cameraHost.getActivity().getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
            if (mode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
                WindowManager.LayoutParams lp = window.getAttributes();
                lp.screenBrightness = 0.7f;
                window.setAttributes(lp);
            }
        }
        openCameraOnCreate(cameraHost, savedInstanceState);
        // If the host layout is not inflated yet, binding waits for onViewCreated, which does the
        // same lookup and setup.
        if (cameraHost.isLayoutInflated()) {
            MTCameraLayout layout = (MTCameraLayout) cameraHost.findView(layoutId);
            bindLayout(layout);
            setupLayout(cameraHost, layout, savedInstanceState);
        }
    }

    @Override
    public void onSurfaceChanged2(SurfaceHolder holder) {
        CameraLog.debug(TAG, "onSurfaceChanged() called with: surface = [" + holder + "]");
        // Stored so it can be applied now, or later from onCameraOpened; applySurface passes it on
        // only when the controller accepts a surface.
        this.surfaceHolder = holder;
        applySurface();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        MTCameraLayout layout = (MTCameraLayout) cameraHost.findView(layoutId);
        bindLayout(layout);
        setupLayout(cameraHost, layout, savedInstanceState);
    }

    protected void onAspectRatioSwitchFinished(@NonNull AspectRatio aspectRatio, int delay) {
        // Clears both aspect ratio flags. The cover is hidden after delay ms only if preview is
        // running and a frame has already arrived; otherwise it stays until onFirstFrameAvailable.
        switchingAspectRatio.set(false);
        aspectRatioChanging.set(false);
        if (isCameraSwitchable() && isFirstFrameAvailable()) {
            hidePreviewCoverDelayed(delay);
        }
        CameraLog.debug(TAG, "----------------------- Switch Aspect Ratio Finish ------------------------");
    }

    protected void onAspectRatioSwitchStart(@NonNull AspectRatio aspectRatio, @NonNull AspectRatio oldAspectRatio) {
        // Needs an open camera. If preview is running and the picture or preview size changes,
        // preview is stopped and the switch is finished by the switchingAspectRatio branches in
        // onCameraResumed and onFirstFrameAvailable. Otherwise the surface rect is refreshed if
        // dirty, and the switch ends at once with a 100 ms cover delay.
        if (isPreviewReady()) {
            CameraLog.debug(TAG, "----------------------- Switch Aspect Ratio Start ------------------------");
            CameraLog.debug(TAG, "Switch aspect ratio from " + oldAspectRatio + " to " + aspectRatio);
            switchingAspectRatio.set(true);
            // Writes the new ratio into cameraInfo first, so the size checks below see cameraInfo
            // with that ratio.
            applyAspectRatio();
            boolean previewSizeChanged = isPreviewSizeChanged();
            boolean pictureSizeChanged = isPictureSizeChanged();
            refreshPreviewIfNeeded(oldAspectRatio, previewSizeChanged, pictureSizeChanged);
            // Wait for camera stop preview.
            if (isCameraSwitchable() && (previewSizeChanged || pictureSizeChanged)) {
                cameraController.stopPreview();
            } else {
                if (layout.isSurfaceRectDirty()) {
                    updateSurfaceRect();
                }
                onAspectRatioSwitchFinished(aspectRatio, 100);
            }
        } else {
            CameraLog.warn(TAG, "Failed to switch aspect ratio for camera is not opened.");
        }
    }

    /**
     * Refresh preview cover when switching aspect ratio.
     */
    protected void refreshPreviewIfNeeded(@NonNull AspectRatio aspectRatio, boolean previewSizeChanged, boolean pictureSizeChanged) {
        // The cover is shown only when the surface rect or a camera size is about to change.
        if (layout.isSurfaceRectDirty() || previewSizeChanged || pictureSizeChanged) {
            refreshPreviewCover();
        }
    }

    @Override
    public void onError(CameraError error) {
        super.onError(error);

        // Besides the super handling, a failure to read the camera info triggers the security
        // program check.
        switch (error) {
            case FAILED_TO_GET_CAMERA_INFO:
                handleSecurityCheck();
                break;
            default:
                break;
        }
    }

    /**
     * Fills in the mirror flag, rotation and display rect of the taken jpeg picture.
     */
    @Override
    public void onPictureTaken(CaptureRequest request) {
        // GN151 may not apply the requested picture size, skip pictures whose size differs from it.
        if ("GN151".equalsIgnoreCase(Build.MODEL) && isCameraReady() && request.data != null) {
            // Only the bounds are decoded (inJustDecodeBounds), so no bitmap is allocated. Areas
            // are compared: a requested 4000x3000 (12,000,000) accepts a 3000x4000 JPEG, while a
            // 3264x2448 one returns early with no fields filled in.
            ByteArrayInputStream inputStream = new ByteArrayInputStream(request.data);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inScaled = false;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            options.inJustDecodeBounds = true;
            Rect rect = new Rect();
            BitmapFactory.decodeStream(inputStream, rect, options);
            CameraSize desired = cameraInfo.getPictureSize();
            if (!assertionsOff) {
                if (desired == null) {
                    throw new AssertionError();
                }
            }
            if (desired.width * desired.height != options.outWidth * options.outHeight) {
                return;
            }
        }

        Context context = cameraHost.getAppContext();
        if (context != null) {
            // Mirror and rotation depend on whether the opened camera faces front; without a
            // context, both fall back to no mirror and rotation 0.
            request.needMirror = PictureUtils.isMirrorNeeded(
                    context,
                    cameraInfo.getFacing() == MTCamera.CameraFacing.FRONT);
            request.rotation = PictureUtils.getRotation(
                    context,
                    request.data,
                    cameraInfo.getFacing() == MTCamera.CameraFacing.FRONT,
                    cameraInfo.getOrientation());
        } else {
            request.needMirror = false;
            request.rotation = 0;
            CameraLog.error(TAG, "Failed to init mirror flag and rotation as context is null.");
        }

        // The EXIF value is derived from the rotation and mirror just set, so it must stay after
        // them; exifRotation is read back from the JPEG bytes.
        request.exif = PictureUtils.computeExifOrientation(request.rotation, request.needMirror);
        request.exifRotation = PictureUtils.readExifOrientation(request.data);
        request.aspectRatio = cameraInfo.getAspectRatio();
        request.deviceOrientation = orientation;

        // The display rect is transposed when the total rotation is 90 or 270 degrees.
        RectF rectOnSurface = layout.getDisplayRectOnSurface();
        // Treated as a Surface.ROTATION_ constant: values 1 to 3 become degrees, so ROTATION_90
        // (1) becomes 90, and ROTATION_0 stays 0.
        int currentFaceOrientation = OrientationUtils.getFaceOrientation(context, cameraInfo.getFacing());
        if (currentFaceOrientation == Surface.ROTATION_90 || currentFaceOrientation == Surface.ROTATION_180
            || currentFaceOrientation == Surface.ROTATION_270) {
            currentFaceOrientation = currentFaceOrientation * 90;
        }
        // For example, device orientation 90 with ROTATION_0 gives 90, so left/top and
        // right/bottom are swapped; 90 plus ROTATION_90 gives 180 and the rect is kept.
        int totalDegrees = (request.deviceOrientation + currentFaceOrientation) % 360;
        if (totalDegrees != 0 && totalDegrees != 180) {
            request.cropRect = new RectF(rectOnSurface.top, rectOnSurface.left, rectOnSurface.bottom, rectOnSurface.right);
        } else {
            request.cropRect = new RectF(rectOnSurface.left, rectOnSurface.top, rectOnSurface.right, rectOnSurface.bottom);
        }
        CameraLog.debug(TAG, "On jpeg picture taken: " + request);
    }

    @Override
    public void onPreviewSizeChanged(@NonNull PreviewSize previewSize) { // Preview size callback.
        CameraLog.debug(TAG, "On preview size changed: " + previewSize);
        // Applies the controller's preview size to the layout's surface rect; a layout must be
        // bound.
        layout.setPreviewSize(previewSize);
        layout.refreshSurfaceRect();
    }

    @Override
    public void onCameraPreviewStarted(CameraCallbackSource callbackSource) {
        // 切换相机时打开另一个相机
        if (switchingCamera.get() && !TextUtils.isEmpty(otherCameraId)) {
            CameraLog.debug(TAG, "Open the other one camera.");
            // Otherwise, layout animation is switched off until onCameraReopened turns it back on.
            cameraController.open(otherCameraId, 5000L);
        } else {
            layout.setAnimEnabled(false);
        }
        // Both cases clear cameraOpened and refresh the cover, so isCameraReady stays false until
        // onCameraOpened runs again.
        cameraOpened = false;
        resumed.set(true);
        refreshPreviewCover();
    }

    @Override
    public void onCameraOpenFailed(CameraCallbackSource callbackSource, @NonNull CameraError error) {
        // openPending is cleared on any failure, so a later onStart2 can try again; only open
        // errors and permission denial run the security check.
        openPending = false;
        switch (error) {
            case OPEN_CAMERA_ERROR:
            case CAMERA_PERMISSION_DENIED:
                handleSecurityCheck();
                break;
            default:
                // Do nothing.
                break;
        }
    }

    @Override
    public void onCameraOpened(CameraCallbackSource callbackSource, @NonNull CameraInfo cameraInfo) {
        // Order matters: cameraInfo is stored before the params, aspect ratio and size lookups
        // that read it, and the surface is applied before parameters are edited. All settings then
        // go through one editParameters chain and are applied together.
        cameraOpened = true;
        openPending = false;

        this.cameraInfo = cameraInfo;
        initPreviewParams();
        applyAspectRatio();
        updateDisplayOrientation();
        applySurface();
        PictureSize pictureSize = getChangedPictureSize();
        PreviewSize previewSize = getChangedPreviewSize(pictureSize);
        FlashMode flashMode = getSupportedFlashMode();
        FocusMode focusMode = getAvailableFocusMode();
        int zoom = getDefaultZoom();
        boolean stabilization = isDefaultStabilization();
        int fps = getDefaultFps();
        cameraController.editParameters()
                .setPictureSize(pictureSize)
                .setPreviewSize(previewSize)
                .setFlashMode(flashMode)
                .setFocusMode(focusMode)
                .setZoom(zoom)
                .setVideoStabilization(stabilization)
                .setPreviewFps(fps)
                .apply();

        // The surface rect is refreshed after the parameters are applied, so it uses the preview
        // size now in cameraInfo.
        layout.setCameraOpened(true);
        updateSurfaceRect();

        Context context = cameraHost.getAppContext();
        if (context != null) {
            // Orientation and rotation info are saved per facing through the app context.
            OrientationUtils.saveOrientationInfo(context, cameraInfo.getFacing(), cameraInfo.getOrientationInfo());
            OrientationUtils.saveRotationInfo(context, cameraInfo.getFacing(), cameraInfo.getRotationInfo());
        }

        // Each successful open resets the first-frame state and any pending restart.
        firstFrameAvailable.set(false);
        pendingRestart.set(false);
    }

    @CallSuper
    @MainThread
    protected void openCameraOnCreate(@NonNull CameraContainer host, @Nullable Bundle savedInstanceState) {
        if (hasCameraPermission()) {
            CameraLog.debug(TAG, "Open camera onCreate");
            // openPending is set before the open so that onStart2, which follows onCreate, does
            // not open a second time.
            this.openPending = true;
            openCamera();
        } else {
            CameraLog.warn(TAG, "Failed to open camera on start due to camera permission denied at runtime.");
        }
    }

    protected void setupLayout(@NonNull CameraContainer host, @NonNull MTCameraLayout layout, Bundle savedInstanceState) {
        // The first display rect uses the provider's defaults on a copy; previewParams itself is
        // only updated once the camera opens.
        layout.setFpsEnabled(fpsEnabled);
        layout.setExtraGestureDetector(gestureDetector);
        layout.setPreviewParams(paramsProvider.getDefaultPreviewParams(previewParams.copy()));
        layout.refreshDisplayRect(); // 更新并计算绘制窗口大小
    }

    protected void onDoubtfulSecurityPrograms(@NonNull List<SecurityProgram> securityPrograms) {
        CameraLog.warn(TAG, "Doubtful security programs: " + securityPrograms);
    }

    @Override
    public void onFacesDetected(List<FaceInfo> beautifyFaceInfoList, List<FaceInfo> forbiddenFaceInfoList) {
        // Faces are forwarded only when the controller has face detection enabled.
        if (cameraController.isFaceDetectionEnabled()) {
            cameraController.updateFaces(beautifyFaceInfoList, forbiddenFaceInfoList);
        }
    }

    @Override
    public void takePictureWithRotation(boolean autoRotation) {
        // Never asks for preview to resume after the shot.
        takePicture(autoRotation, false);
    }

    public void takePicture(boolean autoRotation, boolean resumePreview) {
        // isPreviewAllowed already includes canTakePicture, which is checked again right before
        // capture; when not allowed, onTakePictureFailed is reported instead.
        if (isPreviewAllowed()) {
            if (!assertionsOff) {
                if (orientationListener == null) {
                    throw new AssertionError("Orientation updater must not be null on take picture.");
                }
            }
            if (!assertionsOff) {
                if (this.cameraInfo == null) {
                    throw new AssertionError("Opened camera info must not be null on take picture.");
                }
            }
            if (cameraController.canTakePicture()) {
                this.needResumePreview = resumePreview;
                // The snapped orientation is kept for onPictureTaken and converted into the JPEG
                // orientation for this camera.
                this.orientation = orientationListener.getLastOrientation();
                int jpegOrientation = CameraSupport.getJpegOrientation(
                        this.cameraInfo,
                        orientation);
                cameraController.capture(jpegOrientation, false, autoRotation);
            }
        } else {
            CameraLog.warn(TAG, "Current camera state is not allow to take jpeg picture.");
            onTakePictureFailed();
        }
    }

    @Override
    public void onPreviewFrame(byte[] data) {
        // Runs for every frame, so only flag checks happen here; first-frame handling is posted
        // once to the main thread, and onCameraResumed rearms firstFrameDispatchPending.
        this.hasPreviewData.set(true);
        if (firstFrameEnabled.get() && firstFrameDispatchPending.get()) {
            firstFrameDispatchPending.set(false);
            handler.post(new Runnable() {

                @Override
                public void run() {
                    onFirstFrameAvailable();
                }
            });
        }
    }

    @Override
    public boolean isBusy() {
        // Busy while any switch or restart is pending or the controller is processing;
        // isPreviewAllowed, and through it takePicture, refuses work while this is true.
        return pendingRestart.get()
            || aspectRatioChanging.get()
            || switchingCamera.get()
            || switchingAspectRatio.get()
            || pendingRestart.get()
            || cameraController.isProcessing();
    }

    @Override
    public boolean setFocusModeByValue(int what) {
        return cameraController.editParameters().setFocusModeValue(what).apply();
    }

    @Override
    public boolean setFlashModeByValue(FlashMode flashMode) {
        // Flash changes are refused while a camera or aspect ratio switch is in progress.
        if (cameraController.canSetFlashMode() && !switchingCamera.get() && !switchingAspectRatio.get()) {
            return cameraController.editParameters().setFlashMode(flashMode).apply();
        } else {
            CameraLog.warn(TAG, "Current camera state is not allow to set flash mode.");
            return false;
        }
    }

    @MainThread
    @Override
    public void onStart2() {
        CameraLog.debug(TAG, "onStart() called");
        // The cover goes up first, so the preview stays hidden until the first frame; the open is
        // skipped when onCreate already requested one that has not finished.
        refreshPreviewCover();
        if (!openPending) {
            if (hasCameraPermission()) {
                CameraLog.debug(TAG, "Open camera onStart");
                openCamera();
            } else {
                CameraLog.warn(TAG, "Failed to open camera on start due to camera permission denied at runtime.");
            }
        }
    }

    /**
     * Receives every raw reading except unknown ones; empty here so subclasses can react.
     */
    protected void onOrientationChangedHook(int orientation) {
    }

    @Override
    public void onSaveInstanceState2(@NonNull Bundle outState) {
        CameraLog.debug(TAG, "onSaveInstanceState() called with: outState = [" + outState + "]");
    }

    /**
     * 可以用于Surface的回收
     */
    @Override
    public void onSurfaceDestroyed2(SurfaceHolder holder) {
        super.onSurfaceDestroyed2(holder);
        CameraLog.debug(TAG, "onSurfaceDestroyed() called with: surface = [" + holder + "]");
        // Stores the holder, then releaseSurface clears it and detaches it from the controller
        // when allowed.
        this.surfaceHolder = holder;
        releaseSurface();
    }

    @Override
    public void onCameraPreviewStopped(CameraCallbackSource callbackSource) {
        // Cleared so the delayed security check can tell whether frames arrived after the next
        // start.
        hasPreviewData.set(false);
        if (!assertionsOff) {
            if (cameraInfo == null) {
                throw new AssertionError("Opened camera info must not be null before start preview.");
            }
        }
        checkPictureAspectRatio(cameraInfo);
    }

    //////////////////////////////////////////////////////////
    //            Capability check
    //////////////////////////////////////////////////////////

    public boolean isFlashModeSupported(MTCamera.FlashMode flashMode) {
        // False until the camera has opened and cameraInfo is set.
        return cameraInfo != null && CameraSupport.isFlashModeSupported(flashMode,
                cameraInfo.getSupportedFlashModes());
    }

    public boolean isFocusModeSupported(MTCamera.FocusMode focusMode) {
        return cameraInfo != null && CameraSupport.isFocusModeSupported(focusMode,
                cameraInfo.getSupportedFocusModes());
    }

    @Override
    public void onResume2() {
        CameraLog.debug(TAG, "onResume() called");
        // The orientation listener is active only between resume and pause; preview restarts only
        // if the controller state allows it.
        orientationListener.enable();
        if (cameraController.canStartPreview()) { // Allow resume preview when activity is paused and resumed.
            cameraController.startPreview();
        }
    }

    protected void onDisplayRotationChanged(int lastOrientation) {
    }

    @Override
    public void onCameraReopened(CameraCallbackSource callbackSource) {
        // A camera switch ends here on success, and a pending restart is cleared. Otherwise a
        // security check is scheduled to catch a camera blocked after opening. Layout animation,
        // switched off in onCameraPreviewStarted, is turned back on.
        if (switchingCamera.get()) {
            onSwitchCameraSuccess();
        } else if (pendingRestart.get()) {
            pendingRestart.set(false);
            checkPictureAspectRatio(cameraInfo);
        } else {
            scheduleSecurityCheck();
        }
        layout.setAnimEnabled(true);
    }

    @Override
    public void onPause2() {
        CameraLog.debug(TAG, "onPause() called");
        // Clearing resumed keeps refreshPreviewCover from showing the cover in the background; the
        // stopped preview is restarted by onResume2.
        orientationListener.disable();
        resumed.set(false);
        cameraController.stopPreview();
    }

    @Override
    public void onCameraClosing(CameraCallbackSource callbackSource) {
        super.onCameraClosing(callbackSource);
    }

    @Override
    public void onCameraIdle() {
    }

    @Override
    public void onCameraBusy() {
    }

    @Override
    public void onCameraBlocked() {
    }

    @Override
    public void onCameraReleased() {
    }

    @MainThread
    @Override
    public void onStop2() {
        CameraLog.debug(TAG, "onStop() called");
        // Switch flags are cleared because the camera is stopped and closed here; the cover is
        // then shown only if resumed is still true.
        this.switchingCamera.set(false);
        this.switchingAspectRatio.set(false);
        cameraController.stop();
        cameraController.closeCamera();
        refreshPreviewCover();
    }

    @Override
    public void onCameraResumed(CameraCallbackSource callbackSource) {
        super.onCameraResumed(callbackSource);
        // Rearms the first-frame dispatch and cancels the pending security check before choosing a
        // branch.
        firstFrameDispatchPending.set(true);
        firstFrameAvailable.set(false);

        resumed.set(true);
        this.handler.removeMessages(0);
        // A camera switch closes this camera and returns. An aspect ratio switch applies the new
        // sizes and refreshes the surface rect. A pending restart applies pendingSize. Only the
        // last two reach startPreview, and a pending restart without a size returns before it.
        if (switchingCamera.get()) {
            cameraController.closeCamera();
            return;
        } else if (switchingAspectRatio.get()) {
            PictureSize pictureSize = getChangedPictureSize();
            PreviewSize previewSize = getChangedPreviewSize(pictureSize);
            cameraController.editParameters().setPictureSize(pictureSize).setPreviewSize(previewSize).apply();
            updateSurfaceRect();
        } else if (pendingRestart.get()) {
            if (pendingSize != null) {
                cameraController.editParameters().setPreviewSize(pendingSize).apply();
            } else {
                return;
            }
        } else {
            return;
        }
        cameraController.startPreview();
    }

    @Override
    public void onDestroy2() {
        CameraLog.debug(TAG, "onDestroy() called");
        // Releases the controller; nothing else is torn down here.
        cameraController.release();
    }

    @Override
    public void onCameraStarted(CameraCallbackSource callbackSource) {
        // Preview starts only when the controller state allows it.
        if (cameraController.canStartPreview()) {
            cameraController.startPreview();
        }
    }

    @Override
    public boolean isCameraSwitchable() {
        // Switching is allowed only while previewing; aspect ratio switching also uses this.
        return cameraController.isPreviewing();
    }

    @Override
    public void onFocusReady() {
        // Preview is restarted after focus only when the last takePicture asked for it.
        if (needResumePreview) {
            cameraController.startPreview();
        }
    }

    protected void onSwitchCameraSuccess() {
        switchingCamera.set(false);
        CameraLog.debug(TAG, "Switch camera success.");
        CameraLog.debug(TAG, "----------------------- Switch Camera Finish ------------------------");
    }

    protected void onSecurityDenied() {
        CameraLog.warn(TAG, "Camera permission denied by unknown security programs.");
    }

    protected void onFirstFrameAvailable() {
        // Reached on the main thread through onPreviewFrame's post. During an aspect ratio switch,
        // the switch ends with a 50 ms cover delay; otherwise the cover is hidden right away.
        CameraLog.debug(TAG, "On first frame available.");
        firstFrameAvailable.set(true);
        if (switchingAspectRatio.get()) {
            onAspectRatioSwitchFinished(cameraInfo.getAspectRatio(), 50);
        } else {
            hidePreviewCoverDelayed(0);
        }
    }

    protected void showPreviewCover() {
        CameraLog.debug(TAG, "onShowPreviewCover() called");
        if (layout != null) {
            layout.showCover();
        }
    }

    protected void hidePreviewCover() {
        CameraLog.debug(TAG, "onHidePreviewCover() called");
        if (layout != null) {
            layout.hideCover();
        }
    }

    protected CameraContainer getCameraHost() {
        return this.cameraHost;
    }

    public boolean isPreviewAllowed() {
        // Gate used by takePicture: nothing may be busy and the controller must be able to
        // capture.
        return !isBusy() && cameraController.canTakePicture();
    }

    protected void applySurface() {
        // A SurfaceHolder takes priority over a SurfaceTexture. Nothing is passed while the
        // controller cannot take a surface, and onCameraOpened calls this again.
        if (cameraController.canSetSurface()) {
            if (this.surfaceHolder != null) {
                cameraController.setSurfaceHolder(surfaceHolder);
            } else if (this.surfaceTexture != null) {
                cameraController.setSurfaceTexture(surfaceTexture);
            }
        }
    }

    protected void releaseSurface() {
        // Clears only one kind of surface, holder first; the stored reference is dropped even when
        // the controller cannot take the change.
        if (this.surfaceHolder != null) {
            this.surfaceHolder = null;
            if (cameraController.canSetSurface()) {
                cameraController.setSurfaceHolder((SurfaceHolder) null);
            }
        } else if (this.surfaceTexture != null) {
            this.surfaceTexture = null;
            if (cameraController.canSetSurface()) {
                cameraController.setSurfaceTexture((SurfaceTexture) null);
            }
        }
    }

    protected void applyAspectRatio() {
        // Copies the aspect ratio from previewParams into cameraInfo; needs cameraInfo, so it only
        // runs after open.
        if (cameraController.canSetAspectRatio()) {
            if (!assertionsOff) {
                if (this.cameraInfo == null) {
                    throw new AssertionError("Camera info must not be null on config aspect ratio.");
                }
            }
            this.cameraInfo.setAspectRatio(this.previewParams.aspectRatio);
        }
    }

    @Nullable
    public CameraSession getCameraInfo() {
        // Returns the opened camera's info as a CameraSession, or null before the first open.
        return this.cameraInfo;
    }

}
