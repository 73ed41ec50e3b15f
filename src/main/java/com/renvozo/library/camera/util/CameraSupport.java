/*
 * Static helpers for camera geometry and capabilities. They turn the sensor orientation and the
 * screen rotation into a preview display orientation, and the sensor orientation and the device
 * orientation into a JPEG rotation, handling front cameras separately. They also check flash and
 * focus modes against a supported list through CameraUtils, and test whether a package is
 * installed.
 */
package com.renvozo.library.camera.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.view.Surface;

import com.renvozo.library.camera.MTCamera;
import com.renvozo.library.camera.base.CameraInfo;

import java.util.List;

/**
 * 相机方向与能力的计算。
 */
public class CameraSupport {

    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            // The lookup throws NameNotFoundException when the package is absent, which maps to
            // false; other exceptions propagate.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** 预览画面的显示方向：由传感器方向和屏幕旋转计算，前置摄像头需要镜像补偿 */
    public static int getDisplayOrientation(CameraInfo info, Activity activity) {
        int degrees = 0;
        // Surface.ROTATION_* constants become degrees; ROTATION_0 and any other value give 0.
        switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
            default:
                break;
        }
        if (info.getFacing() == MTCamera.CameraFacing.FRONT) {
            // For the front camera, the sum is negated to undo the mirror. Example: sensor 270
            // with screen 0 gives 270, then (360 − 270) % 360 = 90; sensor 270 with screen 90
            // gives 0.
            int result = (info.getOrientation() + degrees) % 360;
            return (360 - result) % 360;
        }
        // For the back camera, +360 keeps the value non-negative. Example: sensor 90 with screen
        // 270 gives (90 − 270 + 360) % 360 = 180.
        return (info.getOrientation() - degrees + 360) % 360;
    }

    /** 照片的旋转角度：由传感器方向和设备方向（0/90/180/270）计算 */
    public static int getJpegOrientation(CameraInfo info, int deviceOrientation) {
        // The front camera subtracts the device orientation and the back camera adds it. Example:
        // sensor 270 with device 90 gives 180 for front; sensor 90 with device 90 gives 180 for
        // back.
        if (info.getFacing() == MTCamera.CameraFacing.FRONT) {
            return (info.getOrientation() - deviceOrientation + 360) % 360;
        }
        return (info.getOrientation() + deviceOrientation) % 360;
    }

    public static boolean isFlashModeSupported(MTCamera.FlashMode flashMode, List<MTCamera.FlashMode> supported) {
        return CameraUtils.isSupported(flashMode, supported);
    }

    public static boolean isFocusModeSupported(MTCamera.FocusMode focusMode, List<MTCamera.FocusMode> supported) {
        return CameraUtils.isSupported(focusMode, supported);
    }
}
