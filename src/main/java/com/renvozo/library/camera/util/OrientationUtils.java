/*
 * Stores, per camera facing, the sensor orientation and the display rotation in a private
 * SharedPreferences file, with keys made from a prefix plus the facing enum name.
 * getFaceOrientation reads the stored rotation back as a Surface.ROTATION_* constant.
 */
package com.renvozo.library.camera.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.Surface;

import com.renvozo.library.camera.MTCamera;

/**
 * 按前后摄像头记下打开相机时的方向信息，拍照时用来换算显示区域。
 */
public class OrientationUtils {
    private static final String PREFS = "mtcamera_orientation";

    private static SharedPreferences prefs(Context context) {
        // Goes through the application context, so every caller reaches the same preferences file
        // whichever Context it passes.
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** 传感器方向（度） */
    public static void saveOrientationInfo(Context context, MTCamera.CameraFacing facing, int orientation) {
        // The key is "orientation_" plus the enum name, e.g. orientation_FRONT. apply writes in
        // the background.
        prefs(context).edit().putInt("orientation_" + facing.name(), orientation).apply();
    }

    /** 显示方向（度） */
    public static void saveRotationInfo(Context context, MTCamera.CameraFacing facing, int rotation) {
        prefs(context).edit().putInt("rotation_" + facing.name(), rotation).apply();
    }

    /** 记下的显示方向对应的 Surface.ROTATION_* 值，没有记录时为 ROTATION_0 */
    public static int getFaceOrientation(Context context, MTCamera.CameraFacing facing) {
        if (context == null || facing == null) {
            return Surface.ROTATION_0;
        }
        // Only exact 90, 180 and 270 map to a rotation constant. Any other stored value, such as
        // 45 or −90, or no record at all, gives ROTATION_0.
        switch (prefs(context).getInt("rotation_" + facing.name(), 0)) {
            case 90:
                return Surface.ROTATION_90;
            case 180:
                return Surface.ROTATION_180;
            case 270:
                return Surface.ROTATION_270;
            default:
                return Surface.ROTATION_0;
        }
    }
}
