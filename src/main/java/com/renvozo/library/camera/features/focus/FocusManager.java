/*
 * Turns touch gestures and preview start into camera focus and metering requests, and relays the
 * camera's autofocus results to a focus view. autoFocus is the single path: it converts a view
 * point into rectangles in the camera's [-1000, 1000] space through an inverted matrix, shifts
 * them into range and calls focusOnAreas. Requests carry a priority, 1 at preview start and 4 on
 * touch, and a successful touch locks focus for focusLockDuration so lower-priority requests are
 * refused until a main-looper message unlocks it. Layout callbacks keep previewBounds and
 * displayBounds current, and pause or resume gate every request.
 */
package com.renvozo.library.camera.features.focus;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.MotionEvent;

import com.renvozo.library.camera.CameraContainer;
import com.renvozo.library.camera.CameraFeature;
import com.renvozo.library.camera.MTCamera;
import com.renvozo.library.camera.MTCameraLayout;
import com.renvozo.library.camera.component.fdmanager.MTFaceDetectionManager;
import com.renvozo.library.camera.features.focus.detector.DefaultDetector;
import com.renvozo.library.camera.features.focus.detector.Detector;
import com.renvozo.library.camera.util.CameraLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 相机焦点管理器。
 */
public class FocusManager extends CameraFeature
        implements Handler.Callback, DefaultDetector.Callback {
    /**
     * Preview rectangle from onPreviewRectChanged; autoFocus measures touch points from its origin
     * and sizes the matrix with it.
     */
    private final Rect previewBounds = new Rect();
    /**
     * Display rectangle from onDisplayRectChanged; it gives the preview-ready centre point and
     * normalizes focus points.
     */
    private final Rect displayBounds = new Rect();
    /**
     * Focus view rectangle in view coordinates, rewritten only when a request shows the focus
     * view, and passed to FocusCallback.
     */
    private final Rect focusRect = new Rect();

    public enum FocusMode {
        NONE, // 无
        FOCUS_ONLY, // 仅聚焦
        METERING_ONLY, // 仅测光
        FOCUS_AND_METERING // 聚焦+测光
    }

    /**
     * Collects options that the manager's constructor copies field by field, so changing the
     * builder after build() does not affect an existing manager.
     */
    public static class FocusManagerBuilder {
        // 聚焦视图的 id
        @IdRes
        private int focusViewId;

        // 自动聚焦模式
        @NonNull
        private FocusMode focusMode = FocusMode.NONE;

        // 是否在预览后聚焦时显示 FocusView
        private boolean showView = true;

        // 人脸聚焦模式
        @NonNull
        private FocusMode faceFocusMode = FocusMode.NONE;

        private boolean faceDetect = false;

        // 手指触摸模式
        @NonNull
        private FocusMode touchMode = FocusMode.FOCUS_AND_METERING;

        // 手势聚焦时是否显示聚焦框
        private boolean meteringEnabled = true;

        /**
         * Milliseconds a successful touch focus stays locked against lower-priority requests.
         */
        private long focusLockDuration = 3000;

        private long faceLockDuration = 3000;

        // 聚焦区域宽度
        private int viewWidth;

        // 聚焦区域高度
        private int viewHeight;

        /**
         * The width and height set the focus rectangle's size in view pixels; the metering
         * rectangle is 1.5 times larger.
         */
        public FocusManagerBuilder(int viewWidth, int viewHeight) {
            this.viewWidth = viewWidth;
            this.viewHeight = viewHeight;
        }

        /**
         * 预览模式下自动聚焦的模式。
         *
         * @param focusMode 聚焦模式
         * @param showView 是否使用 {@link FocusCallback} 在视图上显示聚焦框
         */
        public FocusManagerBuilder setFocusMode(FocusMode focusMode, boolean showView) {
            this.focusMode = focusMode;
            this.showView = showView;
            return this;
        }

        /**
         * 手势触摸时的聚焦模式。
         */
        public FocusManagerBuilder setTouchMode(@NonNull FocusMode touchMode, boolean enabledMetering) {
            this.touchMode = touchMode;
            this.meteringEnabled = enabledMetering;
            return this;
        }

        /**
         * 设置聚焦视图的 id，用于预览或者手势触发的焦点。
         */
        public FocusManagerBuilder setFocusViewId(@IdRes int viewId) {
            this.focusViewId = viewId;
            return this;
        }

        public FocusManager build() {
            return new FocusManager(this);
        }
    }

    /**
     * Start, success and failure arrive only when the current request asked to show the focus
     * view; cancel also arrives while a reported start is still open.
     */
    public interface FocusCallback {
        /**
         * 聚焦取消。
         */
        void onFocusCanceled();

        /**
         * 开始聚焦，可能是手势或预览触发。
         *
         * @param focusRect 聚焦区域矩形
         */
        void onFocusStart(@NonNull Rect focusRect);

        /**
         * 聚焦成功。
         *
         * @param focusRect 聚焦区域矩形
         */
        void onFocusSuccess(@NonNull Rect focusRect);

        /**
         * 聚焦失败。
         *
         * @param focusRect 聚焦区域矩形
         */
        void onFocusFailed(@NonNull Rect focusRect);
    }

    @IdRes
    private int focusViewId;
    private int viewWidth;
    private int viewHeight;
    @NonNull
    private FocusMode focusMode;
    private boolean showViewOnPreview;
    private boolean focusOnPreviewReady = true;
    @NonNull
    private FocusMode faceFocusMode = FocusMode.NONE;
    private boolean faceDetectEnabled = false;

    private boolean autoResumeEnabled = true;

    /**
     * Detector started on container resume and stopped on pause; it is created only when
     * faceFocusMode is not NONE.
     */
    private Detector focusListener;

    private final Rect tempRect = new Rect();

    @NonNull
    private FocusMode touchMode;
    private boolean meteringEnabled;
    private boolean touchFocusEnabled = true;
    private long focusLockDuration;
    private long faceLockDuration;

    private FocusCallback focusViewCallback;
    /**
     * Set when a start is reported so a later cancel is forwarded even if showFocusView has
     * changed since.
     */
    private boolean focusing;
    private boolean focusSucceeded;
    /**
     * Whether the latest accepted request asked to show the focus view; gates the start, success
     * and failure callbacks.
     */
    private boolean showFocusView;
    private boolean focusEnabled = true;

    /**
     * Priority of the last accepted request, compared with a new request's priority while locked.
     */
    private int priority = 0;
    /**
     * True while a touch lock holds; cleared by the delayed unlock message or by the next accepted
     * request.
     */
    private final AtomicBoolean locked = new AtomicBoolean(false);

    /**
     * While true, autoFocus refuses every request.
     */
    private boolean paused;

    private final PointF lastFocusPoint = new PointF(0, 0);

    /**
     * Bound to the main looper with this class as callback, so unlock messages and the
     * preview-ready runnable run on the main thread.
     */
    private final Handler handler;

    private FocusManager(FocusManagerBuilder builder) {
        this.handler = new Handler(Looper.getMainLooper(), this);
        focusViewId = builder.focusViewId;
        viewWidth = builder.viewWidth;
        viewHeight = builder.viewHeight;
        focusMode = builder.focusMode;
        showViewOnPreview = builder.showView;
        faceFocusMode = builder.faceFocusMode;
        faceDetectEnabled = builder.faceDetect;
        touchMode = builder.touchMode;
        meteringEnabled = builder.meteringEnabled;
        focusLockDuration = builder.focusLockDuration;
        faceLockDuration = builder.faceLockDuration;
    }

    // 视图坐标到相机 [-1000, 1000] 坐标系的变换矩阵
    private Matrix buildMatrix(boolean mirror, int rotate, int vw, int vh) {
        // The forward matrix maps camera space to the view: mirror x for front cameras, rotate by
        // the orientation, scale 2000 units to the view size and move the origin to the centre.
        // Example with a 1000 by 2000 preview and no rotation: camera (0, 0) lands at view (500,
        // 1000) and (1000, 1000) at (1000, 2000); inverting gives view to camera.
        Matrix forwardsMatrix = new Matrix();
        Matrix invertMatrix = new Matrix();
        forwardsMatrix.setScale(mirror ? -1 : 1, 1);
        forwardsMatrix.postRotate(rotate);
        forwardsMatrix.postScale(vw / 2000.f, vh / 2000.f);
        forwardsMatrix.postTranslate(vw / 2f, vh / 2f);
        // If the forward matrix is singular, as with a zero-sized preview, invert returns false
        // and leaves invertMatrix as the identity.
        forwardsMatrix.invert(invertMatrix);
        return invertMatrix;
    }

    private void updateFocusRect(int x, int y) {
        // Centres a viewWidth by viewHeight rectangle on the point; integer halving drops a pixel
        // from odd sizes, so 201 wide gives 200.
        int rw = viewWidth / 2;
        int rh = viewHeight / 2;
        focusRect.left = x - rw;
        focusRect.top = y - rh;
        focusRect.right = x + rw;
        focusRect.bottom = y + rh;
    }

    private synchronized void lockFocus(long duration) {
        CameraLog.debug("MTCameraFocusManager", "Lock focus: " + duration);
        locked.set(true);
        // Removing the pending unlock first restarts the timer, so an earlier lock cannot end a
        // newer one early.
        handler.removeMessages(23424);
        handler.sendEmptyMessageDelayed(23424, duration);
    }

    private void computeFocusPoint(int x, int y) {
        // Normalizes the point to 0..1 across the display bounds, then rotates it about the centre
        // by the display rotation; a tap at x 270 in a display 1080 wide starting at 0 gives 0.25
        // before rotation.
        float dx = x - displayBounds.left;
        float dy = y - displayBounds.top;
        float fx = dx / (float) displayBounds.width();
        float fy = dy / (float) displayBounds.height();
        float[] xy = { fx, fy };
        int rotate = getDisplayRotation();
        Matrix matrix = new Matrix();
        matrix.setRotate(rotate, 0.5f, 0.5f);
        matrix.mapPoints(xy);
        lastFocusPoint.set(xy[0], xy[1]);
    }

    private synchronized void unlockFocus() {
        if (locked.get()) {
            CameraLog.debug("MTCameraFocusManager", "Unlock focus.");
            locked.set(false);
        }
    }

    // 部分机型延迟 300ms 再进行预览聚焦
    private int getDeviceDelay() {
        // Returns 300 for two board and manufacturer pairs and 0 for all others; onCameraReady
        // uses the value as the delay before preview-ready focus.
        if (("msm8994".equalsIgnoreCase(Build.BOARD) && "Xiaomi".equalsIgnoreCase(Build.MANUFACTURER))
                || ("msm8916".equalsIgnoreCase(Build.BOARD) && "motorola".equalsIgnoreCase(Build.MANUFACTURER))) {
            return 300;
        } else {
            return 0;
        }
    }

    @Override
    protected void onPreviewRectChanged(@NonNull Rect rect, @NonNull Rect safeAreaRect) {
        super.onPreviewRectChanged(rect, safeAreaRect);
        previewBounds.set(rect);
    }

    @Override
    protected void onScroll(MotionEvent e1, MotionEvent e2, boolean onlyCheck) {
        super.onScroll(e1, e2, onlyCheck);

        // NONE turns touch focus off entirely.
        if (touchMode == FocusMode.NONE) {
            return;
        }
        // Only the check pass triggers focus, and the gesture's first event supplies the point.
        if (touchFocusEnabled && onlyCheck) {
            int x = (int) e1.getX(), y = (int) e1.getY();
            boolean focus = touchMode == FocusMode.FOCUS_ONLY || touchMode == FocusMode.FOCUS_AND_METERING;
            boolean metering = touchMode == FocusMode.METERING_ONLY || touchMode == FocusMode.FOCUS_AND_METERING;
            CameraLog.debug("MTCameraFocusManager", "Try to focus on touch.");
            // Touch requests use priority 4, above the preview-ready 1, so a touch can replace a
            // preview focus even while that one is locked.
            boolean succ = autoFocus(4, x, y, viewWidth, viewHeight, focus, metering, meteringEnabled);
            if (succ) {
                // Locking only after an accepted request keeps lower-priority requests out for
                // focusLockDuration, 3000 ms by default.
                lockFocus(focusLockDuration);
            }
        }
    }

    @Override
    protected void onContainerResume(@NonNull CameraContainer container) {
        super.onContainerResume(container);
        if (focusListener != null) {
            focusListener.start();
        }
    }

    @Override
    protected void onAttachContainer(@NonNull CameraContainer container, @Nullable Bundle saveInstance) {
        super.onAttachContainer(container, saveInstance);

        // Face focus needs a face detection feature already added; without one this throws, and
        // with one a listener is registered and a DefaultDetector is created with this class as
        // its callback.
        if (faceFocusMode != FocusMode.NONE) {
            MTFaceDetectionManager faceDetectionManager = findFeature(MTFaceDetectionManager.class);
            if (faceDetectionManager != null) {
                faceDetectionManager.addOnFaceDetectListener(new MTFaceDetectionManager.OnFaceDetectListener() {
                    private boolean faceDetected = false;
                });
            } else {
                throw new RuntimeException("You must add MTFaceDetectionManager component to camera.");
            }
            focusListener = new DefaultDetector(getContext(), this);
        }
    }

    @Override
    protected void onAttachLayout(@NonNull CameraContainer container, @NonNull MTCameraLayout layout,
                                  Bundle saveInstance) {
        super.onAttachLayout(container, layout, saveInstance);
        // The found view must implement FocusCallback or the cast throws; a null result is
        // tolerated because every callback site checks for null.
        focusViewCallback = (FocusCallback) container.findView(focusViewId);
    }

    protected synchronized boolean autoFocus(int priority, int viewX, int viewY, int viewWidth, int viewHeight,
                                              boolean focusAreaEnable, boolean meteringAreaEnable,
                                              boolean showFocusView) {
        MTCamera.CameraSession session = getCameraState();
        MTCamera camera = getCamera();
        // Returns false without side effects when there is no session, focus is disabled, the
        // manager is paused, or the camera cannot autofocus.
        if (session == null || !focusEnabled || paused || !camera.canAutoFocus()) {
            return false;
        }
        // 低优先级的请求不能打断被锁定的聚焦
        if (priority < this.priority && locked.get()) {
            return false;
        }
        CameraLog.debug("MTCameraFocusManager", "autoFocus() called with: " +
                "priority = [" + priority + "], " +
                "viewX = [" + viewX + "], " +
                "viewY = [" + viewY + "], " +
                "width = [" + viewWidth + "], " +
                "height = [" + viewHeight + "], " +
                "setFocusArea = [" + focusAreaEnable + "], " +
                "setMeteringArea = [" + meteringAreaEnable + "], " +
                "showFocusView = [" + showFocusView + "]");
        // An accepted request clears any lock and records its priority; a touch caller locks again
        // itself after success.
        unlockFocus();
        this.priority = priority;
        if (showFocusView) {
            // The field rectangle is refreshed only for requests that show the view, so otherwise
            // callbacks keep the last shown rectangle.
            updateFocusRect(viewX, viewY);
        }
        this.showFocusView = showFocusView;
        // Offsets of the point inside the preview bounds; the areas are built around this point
        // before mapping to camera space.
        int cw = viewX - previewBounds.left, ch = viewY - previewBounds.top;
        computeFocusPoint(viewX, viewY);
        // Example with viewWidth and viewHeight 200: the focus area spans 100 on each side of the
        // point and the metering area 150, so metering covers 1.5 times the focus size.
        int minWidth = viewWidth / 2, minHeight = viewHeight / 2;
        RectF focusArea = new RectF();
        focusArea.left = cw - minWidth;
        focusArea.top = ch - minHeight;
        focusArea.right = cw + minWidth;
        focusArea.bottom = ch + minHeight;
        RectF meteringArea = new RectF();
        meteringArea.left = cw - minWidth * 1.5f;
        meteringArea.top = ch - minHeight * 1.5f;
        meteringArea.right = cw + minWidth * 1.5f;
        meteringArea.bottom = ch + minHeight * 1.5f;
        Rect meteringRect = new Rect();
        // This local shadows the focusRect field: it holds camera coordinates for the camera,
        // while the field keeps view coordinates for the callback.
        Rect focusRect = new Rect();

        // Front cameras get the mirrored matrix, and the session orientation sets the rotation.
        Matrix matrix = buildMatrix(session.getFacing() == MTCamera.CameraFacing.FRONT,
                session.getOrientation(), previewBounds.width(), previewBounds.height());
        matrix.mapRect(focusArea);
        matrix.mapRect(meteringArea);
        meteringArea.round(meteringRect);
        focusArea.round(focusRect);
        // 将区域平移回 [-1000, 1000] 范围内
        Rect rectLimit = new Rect(-1000, -1000, 1000, 1000);
        int obx = 0, oby = 0;
        // Example: a focus rectangle spanning -1100 to -900 on x gets obx 100 and moves to
        // -1000..-800; only one side per axis is tested.
        if (focusRect.left < rectLimit.left) {
            obx = rectLimit.left - focusRect.left;
        } else if (focusRect.right > rectLimit.right) {
            obx = rectLimit.right - focusRect.right;
        }
        if (focusRect.top < rectLimit.top) {
            oby = rectLimit.top - focusRect.top;
        } else if (focusRect.bottom > rectLimit.bottom) {
            oby = rectLimit.bottom - focusRect.bottom;
        }
        focusRect.offset(obx, oby);
        // obx and oby are not reset here, so on an axis the metering rectangle does not overflow
        // it keeps the focus rectangle's shift.
        if (meteringRect.left < rectLimit.left) {
            obx = rectLimit.left - meteringRect.left;
        } else if (meteringRect.right > rectLimit.right) {
            obx = rectLimit.right - meteringRect.right;
        }
        if (meteringRect.top < rectLimit.top) {
            oby = rectLimit.top - meteringRect.top;
        } else if (meteringRect.bottom > rectLimit.bottom) {
            oby = rectLimit.bottom - meteringRect.bottom;
        }
        meteringRect.offset(obx, oby);

        // A disabled area type is passed as null rather than an empty list; each enabled list
        // holds one entry built from the shifted rectangle.
        List<MTCamera.FaceInfo> focusAreas = null;
        List<MTCamera.FaceInfo> meteringAreas = null;
        if (focusAreaEnable) {
            focusAreas = new ArrayList<>();
            focusAreas.add(new MTCamera.FaceInfo(1, focusRect));
        }
        if (meteringAreaEnable) {
            meteringAreas = new ArrayList<>();
            meteringAreas.add(new MTCamera.FaceInfo(1, meteringRect));
        }
        camera.focusOnAreas(focusAreas, meteringAreas);
        return true;
    }

    @Override
    protected void onDisplayRectChanged(@NonNull Rect rect, @NonNull Rect safeAreaRect) {
        super.onDisplayRectChanged(rect, safeAreaRect);
        displayBounds.set(rect);
    }

    @Override
    protected void onContainerPause(@NonNull CameraContainer container) {
        super.onContainerPause(container);
        // Stopping the detector here pairs with the start in onContainerResume.
        if (focusListener != null) {
            focusListener.stop();
        }
    }

    @Override
    public synchronized boolean handleMessage(Message msg) {
        // 锁定时间到，解锁焦点
        if (msg.what == 23424) {
            unlockFocus();
        }
        // Returning false lets the Handler's own handleMessage run as well.
        return false;
    }

    @Override
    protected void onCameraReady(@NonNull MTCamera camera) {
        super.onCameraReady(camera);
        // Once the preview has started, centre focus is posted at the lowest priority, 1, after the
        // device delay. It runs on the main looper.
        if (focusMode != FocusMode.NONE && focusOnPreviewReady) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    int cx = displayBounds.centerX();
                    int cy = displayBounds.centerY();
                    boolean focus = focusMode == FocusMode.FOCUS_ONLY || focusMode == FocusMode.FOCUS_AND_METERING;
                    boolean metering = focusMode == FocusMode.METERING_ONLY || focusMode == FocusMode.FOCUS_AND_METERING;
                    // showViewOnPreview from setFocusMode decides whether this request drives the
                    // focus view.
                    boolean succ = autoFocus(1, cx, cy, viewWidth, viewHeight, focus, metering, showViewOnPreview);
                    if (succ) {
                        CameraLog.debug("MTCameraFocusManager", "Try to focus on preview ready.");
                    }
                }
            }, getDeviceDelay());
        }
    }

    @Override
    protected void onAutoFocusStart(@NonNull MTCamera camera) {
        super.onAutoFocusStart(camera);
        // Only requests that asked to show the view mark focusing and report a start with the view
        // rectangle.
        if (focusViewCallback != null && showFocusView) {
            CameraLog.debug("MTCameraFocusManager", "Callback FocusView.onAutoFocusStart()");
            focusing = true;
            focusViewCallback.onFocusStart(focusRect);
        }
    }

    @Override
    protected void onAutoFocusSuccess(@NonNull MTCamera camera) {
        super.onAutoFocusSuccess(camera);
        // The outcome is recorded even when no view is notified.
        focusSucceeded = true;
        if (focusViewCallback != null && showFocusView) {
            CameraLog.debug("MTCameraFocusManager", "Callback FocusView.onAutoFocusSuccess()");
            focusViewCallback.onFocusSuccess(focusRect);
        }
    }

    /**
     * 暂停
     */
    @Override
    public void pause() {
        // Blocks new requests in autoFocus; a pending unlock message still fires.
        paused = true;
    }

    @Override
    protected void onAutoFocusFailure(@NonNull MTCamera camera) {
        super.onAutoFocusFailure(camera);
        focusSucceeded = false;
        if (focusViewCallback != null && showFocusView) {
            CameraLog.debug("MTCameraFocusManager", "Callback FocusView.onAutoFocusFailed()");
            focusViewCallback.onFocusFailed(focusRect);
        }
    }

    /**
     * 恢复
     */
    @Override
    public void resume() {
        paused = false;
    }

    @Override
    protected void onAutoFocusCancel(@NonNull MTCamera camera) {
        super.onAutoFocusCancel(camera);
        // Forwarded if the view was requested or a start was reported; clearing focusing means a
        // repeat cancel with showFocusView false and no new start is not forwarded.
        if (focusViewCallback != null && (showFocusView || focusing)) {
            focusing = false;
            CameraLog.debug("MTCameraFocusManager", "Callback FocusView.onAutoFocusCanceled()");
            focusViewCallback.onFocusCanceled();
        }
    }

}
