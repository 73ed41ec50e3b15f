/*
 * Keeps one camera device's fixed identity (id, facing, sensor orientation) together with a cache
 * of what it supports and what has been chosen for it. The constructor fixes the identity from the
 * platform Camera.CameraInfo. updateFromParameters replaces the supported lists and the zoom, face
 * and area limits from a Camera.Parameters snapshot. The setters record the chosen flash, focus,
 * sizes, rotations and zoom. release drops the parameters, the previewing flag and the chosen
 * flash, focus and sizes. Every accessor of mutable state locks on the instance, and the list
 * getters return new copies, so callers never iterate the cached lists while a refresh rewrites
 * them.
 */
package com.renvozo.library.camera.base;

import android.hardware.Camera;
import android.support.annotation.Nullable;

import com.renvozo.library.camera.MTCamera;

import java.util.ArrayList;
import java.util.List;

/**
 * 一个相机设备的信息和当前参数。打开相机后由 Camera.Parameters 刷新（updateFromParameters）。
 */
@SuppressWarnings("deprecation")
public class CameraInfo implements MTCamera.CameraSession {
    /**
     * Kept as an int; getCameraId hands it out as its decimal string, so id 1 becomes "1".
     */
    private final int id;
    private final MTCamera.CameraFacing facing;
    /** 传感器方向（0/90/180/270） */
    private final int orientation;

    private Camera.Parameters parameters;
    private final List<MTCamera.PreviewSize> previewSizes = new ArrayList<>();
    private final List<MTCamera.PictureSize> pictureSizes = new ArrayList<>();
    private final List<MTCamera.FlashMode> flashModes = new ArrayList<>();
    private final List<MTCamera.FocusMode> focusModes = new ArrayList<>();
    private MTCamera.FlashMode flashMode;
    private MTCamera.FocusMode focusMode;
    private MTCamera.PreviewSize previewSize;
    private MTCamera.PictureSize pictureSize;
    /**
     * Starts as FULL_SCREEN and, unlike the chosen sizes and modes, is not reset by release.
     */
    private MTCamera.AspectRatio aspectRatio = MTCamera.AspectRatio.FULL_SCREEN;
    private int zoom;
    private int maxZoom;
    private boolean zoomSupported;
    private int maxFaces;
    private int maxFocusAreas;
    private int maxMeteringAreas;
    /**
     * Read back through both getDisplayRotation and getRotationInfo; it changes only through
     * setDisplayOrientation and also survives release.
     */
    private int displayOrientation;
    private int pictureRotation;
    private boolean previewing;

    /**
     * info must be non-null. Its orientation and facing are read once here, so later changes to
     * that object are not seen.
     */
    public CameraInfo(int id, Camera.CameraInfo info) {
        this.id = id;
        this.orientation = info.orientation;
        // The platform's front value maps to FRONT and its back value to BACK; any other value
        // becomes EXTERNAL.
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            facing = MTCamera.CameraFacing.FRONT;
        } else if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
            facing = MTCamera.CameraFacing.BACK;
        } else {
            facing = MTCamera.CameraFacing.EXTERNAL;
        }
    }

    /**
     * 从相机参数刷新支持的取值。当前的闪光灯、对焦模式和预览、照片尺寸只记录本库设置成功的值（setXxx），
     * 相机自己的默认值不算：与之相同的选择也要设置一次，预览才会开始。
     */
    public synchronized void updateFromParameters(Camera.Parameters params) {
        // A null snapshot leaves the held parameters and every cached value as they were.
        if (params == null) {
            return;
        }
        // The same object is returned by getParameters, not a copy, and it is held until release.
        parameters = params;
        // Each list is cleared before it is refilled, so a null from the platform leaves it empty
        // rather than holding the previous camera's entries.
        previewSizes.clear();
        List<Camera.Size> sizes = params.getSupportedPreviewSizes();
        if (sizes != null) {
            for (Camera.Size size : sizes) {
                previewSizes.add(new MTCamera.PreviewSize(size.width, size.height));
            }
        }
        pictureSizes.clear();
        sizes = params.getSupportedPictureSizes();
        if (sizes != null) {
            for (Camera.Size size : sizes) {
                pictureSizes.add(new MTCamera.PictureSize(size.width, size.height));
            }
        }
        flashModes.clear();
        List<String> modes = params.getSupportedFlashModes();
        if (modes != null) {
            for (String mode : modes) {
                // Mode strings that fromValue cannot map (it returns null) are dropped, so the
                // list only holds modes the library models.
                MTCamera.FlashMode flash = MTCamera.FlashMode.fromValue(mode);
                if (flash != null) flashModes.add(flash);
            }
        }
        focusModes.clear();
        modes = params.getSupportedFocusModes();
        if (modes != null) {
            for (String mode : modes) {
                MTCamera.FocusMode focus = MTCamera.FocusMode.fromValue(mode);
                if (focus != null) focusModes.add(focus);
            }
        }
        zoomSupported = params.isZoomSupported();
        // When zoom is unsupported, both the maximum and the current zoom are forced to 0 instead
        // of being read.
        maxZoom = zoomSupported ? params.getMaxZoom() : 0;
        zoom = zoomSupported ? params.getZoom() : 0;
        // The two area limits read below feed supportsFocus and supportsMetering, which are true
        // only when the limit is above 0.
        maxFaces = params.getMaxNumDetectedFaces();
        maxFocusAreas = params.getMaxNumFocusAreas();
        maxMeteringAreas = params.getMaxNumMeteringAreas();
    }

    /** 相机关闭后不再持有参数，本次设置的取值也随之作废（再次打开时重新设置） */
    public synchronized void release() {
        // Only the held parameters, the previewing flag and the chosen values are cleared.
        // Supported lists, zoom, limits, display orientation, picture rotation and aspect ratio
        // keep their last values until the next updateFromParameters or setter call.
        parameters = null;
        previewing = false;
        flashMode = null;
        focusMode = null;
        previewSize = null;
        pictureSize = null;
    }

    @Nullable
    public synchronized Camera.Parameters getParameters() {
        return parameters;
    }

    @Override
    public String getCameraId() {
        return String.valueOf(id);
    }

    @Override
    public int getOrientation() {
        return orientation;
    }

    @Override
    public boolean isMirrored() {
        // Decided by facing alone: only FRONT is mirrored, and EXTERNAL cameras are treated like
        // back ones.
        return facing == MTCamera.CameraFacing.FRONT;
    }

    @Override
    public synchronized boolean isPreviewing() {
        return previewing;
    }

    public synchronized void setPreviewing(boolean previewing) {
        this.previewing = previewing;
    }

    @Override
    public MTCamera.CameraFacing getFacing() {
        return facing;
    }

    @Override
    public synchronized int getDisplayRotation() {
        return displayOrientation;
    }

    public synchronized void setDisplayOrientation(int displayOrientation) {
        this.displayOrientation = displayOrientation;
    }

    @Override
    public synchronized List<MTCamera.PreviewSize> getPreviewSizes() {
        // A new list is built under the lock, so changes made by the caller do not reach the
        // cache.
        return new ArrayList<>(previewSizes);
    }

    @Override
    public synchronized List<MTCamera.PictureSize> getPictureSizes() {
        return new ArrayList<>(pictureSizes);
    }

    public synchronized List<MTCamera.FlashMode> getSupportedFlashModes() {
        return new ArrayList<>(flashModes);
    }

    public synchronized List<MTCamera.FocusMode> getSupportedFocusModes() {
        return new ArrayList<>(focusModes);
    }

    @Override
    public synchronized MTCamera.FlashMode getFlashMode() {
        return flashMode;
    }

    public synchronized void setFlashMode(MTCamera.FlashMode flashMode) {
        this.flashMode = flashMode;
    }

    public synchronized MTCamera.FocusMode getFocusMode() {
        return focusMode;
    }

    public synchronized void setFocusMode(MTCamera.FocusMode focusMode) {
        this.focusMode = focusMode;
    }

    @Override
    public synchronized MTCamera.PreviewSize getPreviewSize() {
        return previewSize;
    }

    public synchronized void setPreviewSize(MTCamera.PreviewSize previewSize) {
        this.previewSize = previewSize;
    }

    /** 预览宽高比（宽/高），还没有预览尺寸时为 null */
    @Nullable
    public synchronized Float getPreviewRatio() {
        // Example: a 1920x1080 preview gives 1920/1080 ≈ 1.78. A zero height returns null instead
        // of dividing.
        return previewSize == null || previewSize.height == 0 ? null : (float) previewSize.width / previewSize.height;
    }

    @Override
    public synchronized MTCamera.PictureSize getPictureSize() {
        return pictureSize;
    }

    public synchronized void setPictureSize(MTCamera.PictureSize pictureSize) {
        this.pictureSize = pictureSize;
    }

    public synchronized void setPictureRotation(int rotation) {
        this.pictureRotation = rotation;
    }

    public synchronized int getPictureRotation() {
        return pictureRotation;
    }

    public synchronized MTCamera.AspectRatio getAspectRatio() {
        return aspectRatio;
    }

    public synchronized void setAspectRatio(MTCamera.AspectRatio aspectRatio) {
        this.aspectRatio = aspectRatio;
    }

    @Override
    public synchronized int getMaxZoom() {
        return maxZoom;
    }

    @Override
    public synchronized int getZoom() {
        return zoom;
    }

    public synchronized void setZoom(int zoom) {
        this.zoom = zoom;
    }

    public synchronized boolean isZoomSupported() {
        return zoomSupported;
    }

    @Override
    public synchronized int getMaxFaces() {
        return maxFaces;
    }

    public synchronized boolean supportsFocus() {
        return maxFocusAreas > 0;
    }

    public synchronized boolean supportsMetering() {
        return maxMeteringAreas > 0;
    }

    /** 保存给下次使用的方向信息：传感器方向 */
    public int getOrientationInfo() {
        // Same value as getOrientation; no lock is needed because the field is final.
        return orientation;
    }

    /** 保存给下次使用的旋转信息：当前的显示方向 */
    public synchronized int getRotationInfo() {
        // Same value as getDisplayRotation, read under the same lock.
        return displayOrientation;
    }
}
