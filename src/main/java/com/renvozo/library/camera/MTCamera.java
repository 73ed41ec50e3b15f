/*
 * Declares the public face of a camera library: an abstract camera type, the callback classes its
 * users extend, value types for sizes, preview layout and captures, and the mode enums. A caller
 * creates a CameraConfig around a device object, sets callbacks and a ParamsProvider, adds
 * features, then calls build. build creates a BaseCamera and CameraController from the device's
 * app context, wraps them in a CameraImpl, attaches the config, and finally attaches each feature
 * to that camera. The host then forwards its lifecycle, permission and surface events through the
 * abstract methods at the end of MTCamera. Callbacks receive the camera together with a
 * CameraSession that exposes the current camera state.
 */
package com.renvozo.library.camera;

import android.content.Intent;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RestrictTo;
import android.support.annotation.WorkerThread;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;

import com.renvozo.library.camera.base.BaseCamera;
import com.renvozo.library.camera.base.CameraController;
import com.renvozo.library.camera.util.CameraLog;
import com.renvozo.library.camera.util.MTGestureDetector;

import java.util.ArrayList;
import java.util.List;

/**
 * Meitu Camera.
 */
public abstract class MTCamera {

    /**
     * Package-private, so only classes in this package can subclass MTCamera; outside code gets an
     * instance from CameraConfig.build, which returns a CameraImpl.
     */
    MTCamera() {
    }

    /**
     * CameraListener
     * callback always at MainThread
     */
    @MainThread
    public abstract static class CameraCallback {
        /**
         * Camera is Ready.
         */
        protected void onCameraReady(@NonNull MTCamera mtCamera, @NonNull CameraSession session) {

        }

        /**
         * On Camera Closed.
         */
        protected void onCameraClose(@NonNull MTCamera mtCamera, @NonNull CameraSession session) {

        }

        /**
         * On Camera State Changed.
         */
        protected void onCameraStateChanged(@NonNull MTCamera mtCamera, @NonNull CameraSession session) {

        }

        /**
         * Surface Changed Callback.
         */
        protected void onSurfaceChanged(@NonNull MTCamera mtCamera, @NonNull CameraSession session) {

        }

        /**
         * On Take Picture Start.
         */
        protected void onTakePictureStart(@NonNull MTCamera mtCamera, @NonNull CameraSession session) {

        }

        /**
         * On Take Picture End.
         */
        protected void onTakePictureEnd(@NonNull MTCamera mtCamera, @NonNull CameraSession session) {

        }

        /**
         * Like the hooks above, this one has an empty body, so a subclass overrides only the
         * events it needs and ignores the rest at no cost.
         */
        protected void onPreviewSizeChanged(@NonNull MTCamera mtCamera, @NonNull CameraSession session) {

        }

        /**
         * The aspect-ratio, flash and focus hooks receive only the new value, with no camera or
         * session argument.
         */
        protected void onAspectRatioSet(@NonNull AspectRatio aspectRatio) {

        }

        protected void onAspectRatioChanged(@NonNull AspectRatio aspectRatio) {

        }

        protected void onFlashModeChanged(@NonNull FlashMode flashMode) {

        }

        protected void onFocusModeChanged(@NonNull FocusMode focusMode) {

        }

        /**
         * Errors arrive as a CameraError constant rather than as an exception, so a handler
         * switches on the enum to tell failures apart.
         */
        protected void onError(@NonNull MTCamera mtCamera, @NonNull CameraError e) {

        }
    }

    /**
     * Both zoom hooks are empty defaults that receive the zoom as an int.
     */
    public abstract static class ZoomCallback {
        protected void onZoomSet(int longRatio) {
        }

        protected void onZoomChanged(int longRatio) {
        }
    }

    /**
     * onPictureTaken is the only abstract hook here, so every subclass must handle the captured
     * CaptureRequest; the start, failed and finished hooks stay optional.
     */
    @MainThread
    public abstract static class PictureCallback {
        protected void onPictureStart(@NonNull MTCamera mtCamera, @NonNull CameraSession session) {

        }

        /**
         * The CaptureRequest carries the image bytes in data together with the rotation, crop,
         * aspect-ratio and mirror values needed to display or save them.
         */
        protected abstract void onPictureTaken(@NonNull MTCamera mtCamera, @NonNull CameraSession session, @NonNull CaptureRequest requestData);

        protected void onPictureFailed(@NonNull MTCamera mtCamera, @NonNull CameraSession session) {

        }

        protected void onPictureFinished(@NonNull MTCamera mtCamera, @NonNull CameraSession session) {

        }
    }

    /**
     * The two frame hooks run on different threads according to their annotations: an override of
     * onFrameAvailable runs off the main thread, so view updates belong in onFrameStart or must be
     * posted to the main thread.
     */
    public abstract static class FrameCallback {
        /**
         * called when a preview frame start
         * call in the main thread
         */
        @MainThread
        protected void onFrameStart() {
        }

        /**
         * called when a preview frame from camera is available
         * call in the background thread
         */
        @WorkerThread
        protected void onFrameAvailable(@NonNull MTCamera mtCamera, @NonNull CameraSession session, byte[] data) {
        }
    }

    /**
     * A single abstract hook, so any subclass has to implement onRelease.
     */
    public abstract static class ReleaseCallback {
        protected abstract void onRelease();
    }

    /**
     * All four state transitions are abstract, so an implementation must supply a handler for each
     * one, even if it is empty.
     */
    @MainThread
    public abstract static class StateCallback {
        protected abstract void onCameraOpened(@NonNull MTCamera mtCamera, @NonNull CameraSession session);

        protected abstract void onPreviewStarted(@NonNull MTCamera mtCamera, @NonNull CameraSession session);

        protected abstract void onPreviewStopped(@NonNull MTCamera mtCamera, @NonNull CameraSession session);

        protected abstract void onCameraClosed(@NonNull MTCamera mtCamera, @NonNull CameraSession session);
    }

    /**
     * Both face hooks are abstract, so an implementation must provide each of them.
     */
    public abstract static class FaceCallback {
        protected abstract void onFacesDetected(@NonNull List<SecurityProgram> faceInfos);

        protected abstract void onFaceStart();
    }

    /**
     * Every handler either does nothing or returns false until a subclass overrides it, so a
     * listener only needs to override the gestures it actually handles.
     */
    public abstract static class TouchListener {
        private MTCameraLayout layout;

        protected boolean onTouchEvent(MotionEvent event) {
            return false;
        }

        protected boolean onTouchCancel(MotionEvent event) {
            return false;
        }

        protected void onTouchPoint(PointF offset, MotionEvent touchedPoint) {
        }

        protected void onTouchEventWithFlag(MotionEvent orig, MotionEvent transMotionEvent, boolean change) {

        }

        /**
         * Restricted to library scope; the layout is handed to the listener from inside the
         * library rather than by the app.
         */
        @RestrictTo(RestrictTo.Scope.LIBRARY)
        public void setLayout(MTCameraLayout layout) {
            this.layout = layout;
        }

        protected boolean onLongPress(MotionEvent e) {
            return false;
        }

        protected boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return false;
        }

        protected boolean onFling(MotionEvent e1, MotionEvent e2) {
            return false;
        }

        protected boolean onHover(MotionEvent event){return false;}

        protected boolean onGestureStart(MTGestureDetector gestureDetector) {
            return false;
        }

        protected boolean onGestureEnd(MTGestureDetector gestureDetector) {
            return false;
        }

        protected boolean onSingleTapUp(MotionEvent e) {
            return false;
        }

        protected boolean onDoubleTap(MotionEvent e) {
            return false;
        }

        protected void onGestureCancel(MTGestureDetector gestureDetector) {
        }

        protected void onDown(MotionEvent motionEvent) {

        }

        protected boolean onUp(MotionEvent motionEvent) {
            return false;
        }

        protected boolean onDrag(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return false;
        }

        protected boolean onSwipe(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return false;
        }

        /**
         * The scale, rotate and pinch hooks share one signature: two events plus the focus point
         * of the gesture.
         */
        protected boolean onScaleBegin(MotionEvent e1, MotionEvent e2, float focusX, float focusY) {
            return false;
        }

        protected boolean onScaleChange(MotionEvent e1, MotionEvent e2, float focusX, float focusY) {
            return false;
        }

        protected boolean onRotate(MotionEvent e1, MotionEvent e2, float focusX, float focusY) {
            return false;
        }

        protected boolean onPinch(MotionEvent e1, MotionEvent e2, float focusX, float focusY) {
            return false;
        }

        /**
         * Receives the current event together with an up event and a scroll event.
         */
        protected boolean onPointerMove(MotionEvent event, MotionEvent upEvent, MotionEvent scrollEvent) {
            return false;
        }
    }

    /**
     * Default strategy used by CameraConfig. getDefaultCameraId and getDefaultFacing return -1,
     * while the facing, preview size and picture size getters return null, so a subclass must
     * override a getter for it to supply a real value.
     */
    public static class ParamsProvider {
        protected int getDefaultCameraId() {
            return -1;
        }

        protected int getDefaultFacing() {
            return -1;
        }

        /**
         * The flash default is OFF whatever the session reports.
         */
        protected FlashMode getDefaultFlashMode(@NonNull CameraSession session) {
            return FlashMode.OFF;
        }

        /**
         * Receives which facings are available, so an override can choose among only those that
         * exist.
         */
        protected CameraFacing getDefaultCameraFacing(boolean frontAvailable, boolean backAvailable) {
            return null;
        }

        /**
         * The focus default is CONTINUOUS_PICTURE whatever the session reports.
         */
        protected FocusMode getDefaultFocusMode(@NonNull CameraSession session) {
            return FocusMode.CONTINUOUS_PICTURE;
        }

        protected boolean isDefaultAutoFocus() {
            return true;
        }

        /**
         * The picture size argument is nullable, so an override must handle null.
         */
        protected PreviewSize getDefaultPreviewSize(@NonNull CameraSession session, @Nullable PictureSize defaultPictureSize) {
            return null;
        }

        protected PictureSize getDefaultPictureSize(@NonNull CameraSession session) {
            return null;
        }

        /**
         * Returns its argument unchanged; an override may edit the fields of params and return it,
         * or return a different instance.
         */
        protected PreviewParams getDefaultPreviewParams(@NonNull PreviewParams params) {
            return params;

        }

        /** 预览帧率，-1 为不设置 */
        protected int getPreviewFps() {
            return -1;
        }

        /** 打开相机时的变焦值 */
        protected int getZoom() {
            // Zoom value 0 is used when this getter is not overridden.
            return 0;
        }

        /**
         * Stabilization stays off unless a subclass overrides this.
         */
        protected boolean isStabilizationEnabled() {
            return false;
        }
    }

    /**
     * Mutable preview layout values. The copy constructor, equals, hashCode and toString each list
     * all nine fields, so a new field must be added to every one of them or copies and comparisons
     * will silently ignore it.
     */
    public static class PreviewParams {
        public int surfaceAlign = 0;
        public int surfaceOffsetY = 0;
        public int previewMarginLeft = 0;
        public int previewMarginTop = 0;
        public int previewMarginRight = 0;
        public int previewMarginBottom = 0;
        public int previewOffsetY = 0;
        public int previewAlign = 0;
        /**
         * The no-arg constructor never resets aspectRatio, so a fresh instance keeps FULL_SCREEN
         * from this initializer.
         */
        public AspectRatio aspectRatio = AspectRatio.FULL_SCREEN;

        /**
         * Create PreviewParams with Default Values;
         */
        @RestrictTo(RestrictTo.Scope.LIBRARY)
        PreviewParams() {
            // Rewrites the same zero values the field initializers already set; aspectRatio is
            // left untouched.
            surfaceAlign = 0;
            surfaceOffsetY = 0;
            previewMarginLeft = 0;
            previewMarginTop = 0;
            previewMarginRight = 0;
            previewMarginBottom = 0;
            previewOffsetY = 0;
            previewAlign = 0;
        }

        /**
         * Copies all nine fields; sharing the aspectRatio reference is harmless because it is an
         * enum constant.
         */
        private PreviewParams(PreviewParams source) {
            this.previewMarginLeft = source.previewMarginLeft;
            this.previewMarginTop = source.previewMarginTop;
            this.previewMarginRight = source.previewMarginRight;
            this.previewMarginBottom = source.previewMarginBottom;
            this.surfaceAlign = source.surfaceAlign;
            this.surfaceOffsetY = source.surfaceOffsetY;
            this.aspectRatio = source.aspectRatio;
            this.previewOffsetY = source.previewOffsetY;
            this.previewAlign = source.previewAlign;
        }

        /**
         * Returns a separate instance, so later edits to the copy leave the original unchanged.
         */
        @RestrictTo(RestrictTo.Scope.LIBRARY)
        PreviewParams copy() {
            return new PreviewParams(this);
        }

        @Override
        public String toString() {
            return "PreviewParams{" +
                    "surfaceAlign=" + surfaceAlign +
                    ", surfaceOffsetY=" + surfaceOffsetY +
                    ", previewMarginLeft=" + previewMarginLeft +
                    ", previewMarginTop=" + previewMarginTop +
                    ", previewMarginRight=" + previewMarginRight +
                    ", previewMarginBottom=" + previewMarginBottom +
                    ", previewOffsetY=" + previewOffsetY +
                    ", previewAlign=" + previewAlign +
                    ", aspectRatio=" + aspectRatio +
                    '}';
        }

        @Override
        public boolean equals(Object o) {
            // Identity gives a fast true; null and non-PreviewParams objects give false before any
            // cast happens.
            if (this == o) return true;
            if (o == null) return false;
            if (!(o instanceof PreviewParams)) {
                return false;
            }
            // Check for field equality one by one.
            PreviewParams params = (PreviewParams) o;
            // aspectRatio is compared with == because enum constants are singletons.
            return previewOffsetY == params.previewOffsetY &&
                    previewAlign == params.previewAlign &&
                    surfaceAlign == params.surfaceAlign &&
                    surfaceOffsetY == params.surfaceOffsetY &&
                    previewMarginLeft == params.previewMarginLeft &&
                    previewMarginTop == params.previewMarginTop &&
                    previewMarginRight == params.previewMarginRight &&
                    previewMarginBottom == params.previewMarginBottom &&
                    aspectRatio == params.aspectRatio;
        }

        @Override
        public int hashCode() {
            // Standard 31-multiplier chain over the same fields that equals compares. For default
            // params every int is 0, so each step yields 0 and the result is just
            // aspectRatio.hashCode().
            int result = surfaceAlign;
            result = 31 * result + surfaceOffsetY;
            result = 31 * result + previewMarginLeft;
            result = 31 * result + previewMarginTop;
            result = 31 * result + previewMarginRight;
            result = 31 * result + previewMarginBottom;
            result = 31 * result + previewOffsetY;
            result = 31 * result + previewAlign;
            result = 31 * result + (aspectRatio != null ? aspectRatio.hashCode() : 0);
            return result;
        }
    }


    /**
     * Library-only value type: a face rectangle plus its index. The int edges and the Rect are
     * captured once in the constructor and never updated afterwards.
     */
    @RestrictTo(RestrictTo.Scope.LIBRARY)
    public static class FaceInfo {
        public final int left;
        public final int top;
        public final int right;
        public final int bottom;
        public final int index;
        /** 作为对焦 / 测光区域时的权重（取 index） */
        public final int weight;
        public final Rect rect;

        public FaceInfo(int index, Rect rect) {
            this.index = index;
            this.weight = index;
            this.left = rect.left;
            this.top = rect.top;
            this.right = rect.right;
            this.bottom = rect.bottom;
            // Stores a new Rect built from the argument, so later changes to the caller's Rect do
            // not reach this object; the four int fields hold the same edges.
            this.rect = new Rect(rect);
        }
    }


    /**
     * Parcelable record describing an installed program by name, package, version, intent,
     * download URL, signature, brand and channel; getBrandName reduces it to a short token.
     */
    public static class SecurityProgram implements Parcelable {
        @Nullable
        private String mPackageName;
        private Intent mIntent;
        @Nullable
        private String mName;
        @Nullable
        private String mVersionName;
        private int mVersionCode;
        @Nullable
        private String mDownloadUrl;
        @Nullable
        private String mSignature;
        @Nullable
        private String mBrandName;
        @Nullable
        private String mChannel;

        /**
         * Rebuilds the Intent with Intent's class loader so the nested Parcelable can be
         * unmarshalled.
         */
        protected SecurityProgram(Parcel in) {
            mName = in.readString();
            mPackageName = in.readString();
            mVersionName = in.readString();
            mVersionCode = in.readInt();
            mIntent = in.readParcelable(Intent.class.getClassLoader());
            mDownloadUrl = in.readString();
            mSignature = in.readString();
            mBrandName = in.readString();
            mChannel = in.readString();
        }

        /**
         * Argument order differs from field order: brandName comes before downLoadUrl here, so
         * callers must pass them in this sequence.
         */
        public SecurityProgram(@Nullable String name,
                               Intent intent, int versionCode, @Nullable String versionName, @Nullable String packageName, @Nullable String signature, @Nullable String brandName, @Nullable String downLoadUrl, @Nullable String channel) {
            mName = name;
            mIntent = intent;
            mVersionCode = versionCode;
            mVersionName = versionName;
            mPackageName = packageName;
            mSignature = signature;
            mDownloadUrl = downLoadUrl;
            mBrandName = brandName;
            mChannel = channel;
        }

        /**
         * A non-empty brand name wins. It is lowercased and matched against six fixed tokens, so
         * any casing of a listed brand returns its lowercase token, while an unlisted brand
         * returns null without ever looking at the package name. Only when the brand is null or
         * empty is the package name matched, case-sensitively, against eleven fixed names; two
         * pairs of those packages share a token. Anything unmatched returns null.
         */
        @Nullable
        public String getBrandName() {
            String result = null;
            if (!TextUtils.isEmpty(mBrandName)) {
                String brandName = mBrandName.toLowerCase();
                switch (brandName) {
                    case "meitu":
                        result = "meitu";
                        break;
                    case "huawei":
                        result = "huawei";
                        break;
                    case "samsung":
                        result = "samsung";
                        break;
                    case "htc":
                        result = "htc";
                        break;
                    case "xiaomi":
                        result = "xiaomi";
                        break;
                    case "meizu":
                        result = "meizu";
                        break;
                }
            } else if (!TextUtils.isEmpty(mPackageName)) {
                switch (mPackageName) {
                    case "com.qihoo360.mobilesafe":
                        result = "qihoo";
                        break;
                    case "com.qihoo.antivirus":
                        result = "qihoo";
                        break;
                    case "com.tencent.qqpimsecure":
                        result = "sjgj";
                        break;
                    case "com.lbe.security":
                        result = "lbe";
                        break;
                    case "com.lenovo.safecenter":
                        result = "laq";
                        break;
                    case "com.kingroot.master":
                        result = "jhds";
                        break;
                    case "com.yulong.android.seccenter":
                        result = "kgj";
                        break;
                    case "com.yulong.android.security":
                        result = "kgj";
                        break;
                    case "com.iqoo.secure":
                        result = "igj";
                        break;
                    case "com.zte.heartyservice":
                        result = "zxgj";
                        break;
                    case "com.coloros.safecenter":
                        result = "oppo";
                        break;
                }
            }
            return result;
        }

        public int getVersionCode() {
            return mVersionCode;
        }

        @Nullable
        public String getDownloadUrl() {
            return mDownloadUrl;
        }

        /**
         * Returns 0 because the parcel holds no file descriptors.
         */
        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * getClass() rather than instanceof means a subclass instance is never equal to a base
         * instance. Two objects whose package, signature and brand are all null are equal only
         * when they are the same reference; a matching package alone is enough even if the
         * signatures differ.
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null || getClass() != obj.getClass()) {
                return false;
            }
            // Equal when package name, signature or brand match.
            SecurityProgram other = (SecurityProgram) obj;
            if (mPackageName != null && other.mPackageName != null && mPackageName.equals(other.mPackageName)) {
                return true;
            }

            if (mSignature != null && other.mSignature != null && mSignature.equals(other.mSignature)) {
                return true;
            }
            return mBrandName != null && other.mBrandName != null && mBrandName.equals(other.mBrandName);

        }

        /**
         * Prints only the first five fields; URL, signature, brand and channel are left out.
         */
        @Override
        public String toString() {
            return "SecurityProgram{" +
                    "mPackageName='" + mPackageName + '\'' +
                    ", mIntent=" + mIntent +
                    ", mName='" + mName + '\'' +
                    ", mVersionName='" + mVersionName + '\'' +
                    ", mVersionCode=" + mVersionCode +
                    '}';
        }

        /**
         * The write order must stay in step with SecurityProgram(Parcel): name, package, version
         * name, version code, intent, download URL, signature, brand, channel.
         */
        @Override
        public void writeToParcel(@NonNull Parcel dest, int flags) {
            dest.writeString(mName);
            dest.writeString(mPackageName);
            dest.writeString(mVersionName);
            dest.writeInt(mVersionCode);
            dest.writeParcelable(mIntent, 0);
            dest.writeString(mDownloadUrl);
            dest.writeString(mSignature);
            dest.writeString(mBrandName);
            dest.writeString(mChannel);
        }

        /**
         * The Parcelable creator that the platform uses to rebuild instances from a parcel; it
         * delegates to the Parcel constructor.
         */
        public static final Creator<SecurityProgram> CREATOR = new Creator<SecurityProgram>() {
            @Override
            public SecurityProgram createFromParcel(Parcel in) {
                return new SecurityProgram(in);
            }

            @Override
            public SecurityProgram[] newArray(int size) {
                return new SecurityProgram[size];
            }
        };
    }

    /**
     * Camera Config
     */
    public static class CameraConfig {
        /**
         * These fields are package-private, so they are set through the fluent setters below or
         * directly by code in the same package.
         */
        MTCamera.FrameCallback frameCallback;
        MTCamera.FaceCallback faceCallback;
        MTCamera.TouchListener touchListener;
        MTCamera.ZoomCallback zoomCallback;
        MTCamera.StateCallback stateCallback;
        boolean autoOpen = false;
        PictureCallback pictureCallback;
        MTCamera.CameraCallback cameraListener;
        ReleaseCallback releaseCallback;
        /**
         * Starts as a base ParamsProvider, so the strategy is never null unless setStrategy(null)
         * is called.
         */
        ParamsProvider strategy = new ParamsProvider();
        int cameraId = 0;
        /**
         * One list shared by the config and every feature added to it; addFeature hands each
         * feature a reference to this same list.
         */
        List<CameraFeature> features = new ArrayList<>();
        CameraContainer deviceWrapper;
        MTGestureDetector gestureDetector;
        Class deviceClass;
        int deviceIndex;
        boolean previewEnabled = true;
        boolean pictureEnabled = true;
        /** 预览布局是否显示帧率 */
        boolean fpsEnabled = false;
        /** 安全软件列表的 xml 资源，0 使用内置列表 */
        int securityProgramsRes = 0;
        /** 打开相机时是否调高屏幕亮度 */
        boolean highlightScreen = false;
        /** 切换相机时是否显示预览遮罩 */
        boolean coverEnabled = true;

        /**
         * The device is wrapped in a CameraContainer, whose app context is later used both by
         * addFeature and by createCameraEnv.
         */
        public CameraConfig(Object device, Class deviceClass, int deviceIndex) {
            deviceWrapper = new CameraContainer(device);
            this.deviceClass = deviceClass;
            this.deviceIndex = deviceIndex;
        }

        /**
         * Each call creates a new BaseCamera and controller, so every build produces a camera with
         * its own controller.
         */
        private CameraController createCameraEnv() {
            BaseCamera baseCamera = new BaseCamera(deviceWrapper.getAppContext());
            return new CameraController(baseCamera);
        }

        public CameraConfig setStrategy(ParamsProvider strategy) {
            this.strategy = strategy;
            return this;
        }

        public CameraConfig setFaceCallback(MTCamera.FaceCallback faceCallback) {
            this.faceCallback = faceCallback;
            return this;
        }

        public CameraConfig setCameraListener(@Nullable MTCamera.CameraCallback cameraListener) {
            this.cameraListener = cameraListener;
            return this;
        }

        public CameraConfig setTouchListener(MTCamera.TouchListener touchListener) {
            this.touchListener = touchListener;
            return this;
        }

        public CameraConfig setFrameCallback(@Nullable FrameCallback frameCallback) {
            this.frameCallback = frameCallback;
            return this;
        }

        public CameraConfig setPictureCallback(@Nullable PictureCallback pictureCallback) {
            this.pictureCallback = pictureCallback;
            return this;
        }

        /**
         * Skips null and any feature already present by equals. The feature receives the shared
         * list and the app context before it is added, so during setFeatures the list does not yet
         * contain it. attachCamera happens only inside build, so a feature added after build is
         * never attached by this config.
         */
        public CameraConfig addFeature(CameraFeature feature) {
            if (feature != null && !features.contains(feature)) {
                feature.setFeatures(features);
                feature.attachContext(deviceWrapper.getAppContext());
                features.add(feature);
            }
            return this;
        }

        public CameraConfig setAutoOpen(boolean open) {
            this.autoOpen = open;
            return this;
        }

        /**
         * Order matters: the config is attached before any feature gets attachCamera, and features
         * are attached in the order they were added.
         */
        public MTCamera build() {
            CameraController cameraController = createCameraEnv();
            CameraImpl mtCamera = new CameraImpl(cameraController, this);
            mtCamera.attachConfig(this);
            for (CameraFeature feature : features) {
                feature.attachCamera(mtCamera);
            }
            return mtCamera;
        }

    }

    /**
     * The default preview size is 640 x 480.
     */
    public static class PreviewSize extends CameraSize {
        /**
         * preview default size
         */
        public static final PreviewSize DEFAULT = new PreviewSize(640, 480);

        public PreviewSize(int width, int height) {
            super(width, height);
        }
    }

    public static class PictureSize extends CameraSize {
        public static final PictureSize DEFAULT = new PictureSize(640, 480);

        public PictureSize(int width, int height) {
            super(width, height);
        }
    }

    /**
     * Two sizes are equal whenever their width and height match, whatever the subclass:
     * PreviewSize(640, 480).equals(PictureSize(640, 480)) is true, and so is the reverse.
     */
    public static class CameraSize {
        public final int width;
        public final int height;

        public CameraSize(int width, int height) {
            this.width = width;
            this.height = height;
        }

        @Override
        public boolean equals(Object o) {
            if (o instanceof CameraSize) {
                final CameraSize size = (CameraSize) o;
                return width == size.width && height == size.height;
            }
            return false;
        }

        @Override
        public int hashCode() {
            // For example, 640 x 480 hashes to 640 * 32713 + 480 = 20936800.
            return width * 32713 + height;
        }

        @Override
        public String toString() {
            return width + " x " + height;
        }
    }

    /**
     * Picture State Info
     */
    public static class CaptureRequest {
        /**
         * A plain holder with public mutable fields; anything not set keeps Java's default of 0,
         * null or false.
         */
        public int exifRotation;
        public byte[] data;
        public int rotation;
        public RectF cropRect;
        public int exif;
        public AspectRatio aspectRatio;
        public int deviceOrientation;
        public boolean needMirror;

        @Override
        public String toString() {
            // The log label is PictureInfo, and the data byte array is left out, so the output
            // stays short.
            return "PictureInfo{" +
                    "aspectRatio=" + aspectRatio +
                    ", cropRect=" + cropRect +
                    ", exif=" + exif +
                    ", exifRotation=" + exifRotation +
                    ", rotation=" + rotation +
                    ", deviceOrientation=" + deviceOrientation +
                    ", needMirror=" + needMirror +
                    '}';
        }
    }

    /**
     * Current's Camera's Error Info
     */
    public enum CameraError {
        /**
         * 未知错误
         */
        UNKNOWN,
        /**
         * 打开相机出错
         */
        OPEN_CAMERA_ERROR,

        /**
         * The application must have the {@link android.Manifest.permission#CAMERA} permission to use the camera device.
         */
        CAMERA_PERMISSION_DENIED,

        /**
         * CAMERA_IN_USE
         */
        CAMERA_IN_USE,

        /**
         * CAMERA_DISABLED
         */
        CAMERA_DISABLED,

        /**
         * FAILED_TO_GET_CAMERA_INFO
         */
        FAILED_TO_GET_CAMERA_INFO,

        /**
         * 打开相机超时
         */
        OPEN_CAMERA_TIMEOUT,

        /**
         * 关闭相机出错
         */
        CLOSE_CAMERA_ERROR,

        /**
         * 开始预览出错
         */
        START_PREVIEW_ERROR,

        /**
         * 停止预览出错
         */
        STOP_PREVIEW_ERROR,

        /**
         * 设置Surface出错
         */
        SET_SURFACE_ERROR,

        /**
         * 设置闪光灯模式出错
         */
        SET_FLASH_MODE_ERROR,

        /**
         * 设置对焦模式出错
         */
        SET_FOCUS_MODE_ERROR,
        /**
         * 设置预览Size出错
         */
        SET_PREVIEW_SIZE_ERROR,

        /**
         * 设置拍照Size出错
         */
        SET_PICTURE_SIZE_ERROR,

        /**
         * 触发自动对焦出错
         */
        TRIGGER_AUTO_FOCUS_ERROR,

        /**
         * 初始化相机参数出错
         */
        INIT_CAMERA_PARAMETERS_ERROR,

    }

    /**
     * Camera's Facing Enum
     */
    public enum CameraFacing {
        /**
         * toString returns these strings rather than the constant names; there is no parser back
         * from them.
         */
        FRONT("FRONT_FACING"),
        BACK("BACK_FACING"),
        EXTERNAL("EXTERNAL");

        private final String value;

        CameraFacing(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return value;
        }
    }

    /**
     * Camera's Flash Mode Enum
     */
    public enum FlashMode {
        OFF("off"),
        AUTO("auto"),
        ON("on"),
        TORCH("torch");

        private final String value;

        FlashMode(String value) {
            this.value = value;
        }

        /**
         * This is the inverse of toString and matches case-sensitively, so "OFF" returns null, as
         * does any unknown value. A null argument throws NullPointerException from the string
         * switch.
         */
        public static FlashMode fromValue(String flashMode) {
            switch (flashMode) {
                case "off":
                    return OFF;
                case "on":
                    return ON;
                case "auto":
                    return AUTO;
                case "torch":
                    return TORCH;
                default:
                    break;
            }
            return null;
        }

        @Override
        public String toString() {
            return value;
        }
    }

    /**
     * Camera's Focus Mode Enum
     */
    public enum FocusMode {
        AUTO("auto"),
        CONTINUOUS_PICTURE("continuous-picture"),
        CONTINUOUS_VIDEO("continuous-video"),
        FIXED("fixed");

        private final String value;

        FocusMode(String value) {
            this.value = value;
        }

        /**
         * Same contract as FlashMode.fromValue: exact lowercase matches only, unknown values give
         * null, and a null argument throws NullPointerException.
         */
        public static FocusMode fromValue(String focusMode) {
            switch (focusMode) {
                case "auto":
                    return AUTO;
                case "continuous-picture":
                    return CONTINUOUS_PICTURE;
                case "continuous-video":
                    return CONTINUOUS_VIDEO;
                case "fixed":
                    return FIXED;
                default:
                    break;
            }
            return null;
        }

        @Override
        public String toString() {
            return value;
        }
    }

    /**
     * The constructor takes height before width, and getRatio divides height by width: RATIO_4_3
     * gives 4 / 3 ≈ 1.333, RATIO_1_1 gives 1.0, and FULL_SCREEN gives 0.0 because its height is 0.
     */
    public enum AspectRatio {
        FULL_SCREEN("[Full Screen]", 0.0f, 1.0f),
        RATIO_4_3("[Ratio 4:3]", 4.0f, 3.0f),
        RATIO_1_1("[Ratio 1:1]", 1.0f, 1.0f),
        ;
        private final String mMsg;
        private float mHeight;
        private float mWidth;

        AspectRatio(String msg, float height, float width) {
            mMsg = msg;
            mHeight = height;
            mWidth = width;
        }

        public float getRatio() {
            return mHeight / mWidth;
        }

        /**
         * These setters change a shared enum constant, so the new value is seen by every user of
         * that constant in the process.
         */
        protected void setHeight(float height) {
            mHeight = height;
        }


        protected void setWidth(float width) {
            mWidth = width;
        }

        @Override
        public String toString() {
            return mMsg;
        }
    }

    public abstract boolean isOpened();

    public abstract boolean isPreviewing();

    public abstract boolean supportsFeature(int type);

    public abstract boolean setFlashMode(FlashMode flashMode);

    public abstract void setEnabled(boolean enabled);

    /**
     * onCreate through onDestroy mirror the host's lifecycle and are meant to be forwarded from
     * the matching host callbacks; nothing in this class checks the order in which they arrive.
     */
    public abstract void onCreate(@Nullable Bundle savedInstance);

    public abstract void onStart();

    public abstract void onResume();

    public abstract void onPause();

    public abstract void onStop();

    public abstract void onDestroy();

    /**
     * Permission results must be forwarded here for the camera to see the outcome of its own
     * requests.
     */
    public abstract void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults);

    public abstract void onSaveInstanceState(@NonNull Bundle outState);

    public abstract void onViewCreated(View view, @Nullable Bundle savedInstanceState);

    /**
     * Surface creation and destruction are reported separately from the lifecycle calls.
     */
    public abstract void onSurfaceCreated(SurfaceHolder holder);

    public abstract void onSurfaceDestroyed(SurfaceHolder holder);

    /**
     * Receives the previous face list and the current one together, so an implementation can
     * compare the two.
     */
    public abstract void updateFeatures(List<MTCamera.FaceInfo> last, List<MTCamera.FaceInfo> alive);

    /** 拍照，autoRotation 为 true 时照片按设备方向旋转 */
    public abstract void takePictureWithRotation(boolean autoRotation);

    /**
     * Returns a boolean rather than throwing, so callers check the result to learn whether the
     * zoom was applied.
     */
    public abstract boolean setZoom(int zoom);

    public abstract boolean canAutoFocus();

    /** 按区域对焦和测光（相机 [-1000, 1000] 坐标系） */
    public abstract void focusOnAreas(List<MTCamera.FaceInfo> focusAreas, List<MTCamera.FaceInfo> meteringAreas);

    /**
     * Read-only view of the current camera that is passed to callbacks. The camera id is a String
     * here, while CameraConfig stores cameraId as an int.
     */
    public interface CameraSession {
        String getCameraId();

        int getOrientation();

        boolean isMirrored();

        boolean isPreviewing();

        CameraFacing getFacing();

        int getDisplayRotation();

        List<PreviewSize> getPreviewSizes();

        List<PictureSize> getPictureSizes();

        FlashMode getFlashMode();

        PreviewSize getPreviewSize();

        PictureSize getPictureSize();

        int getMaxZoom();

        int getZoom();

        int getMaxFaces();
    }

}
