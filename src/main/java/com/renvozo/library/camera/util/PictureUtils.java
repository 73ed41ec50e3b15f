/*
 * Works out how a captured JPEG must be rotated and whether it must be mirrored, and converts
 * between rotation-plus-mirror and EXIF orientation codes. getRotation prefers the EXIF tag read
 * through readExifOrientation and otherwise derives the angle from the sensor orientation.
 * computeExifOrientation maps the other way.
 */
package com.renvozo.library.camera.util;

import android.content.Context;
import android.support.media.ExifInterface;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * 拍照结果的方向与镜像处理。
 */
public class PictureUtils {

    /** 前置摄像头拍的照片需要镜像，使其与预览一致 */
    public static boolean isMirrorNeeded(Context context, boolean frontFacing) {
        // Depends only on the facing flag: true for front cameras.
        return frontFacing;
    }

    /**
     * 照片需要旋转的角度：照片自带 EXIF 方向时以它为准，否则用传感器方向（前置摄像头取反向）。
     */
    public static int getRotation(Context context, byte[] data, boolean frontFacing, int sensorOrientation) {
        // A readable EXIF orientation takes priority over the sensor orientation.
        int exif = readExifOrientation(data);
        switch (exif) {
            case ExifInterface.ORIENTATION_ROTATE_90:
            // The mirrored codes keep only their rotation here: TRANSPOSE gives 90, FLIP_VERTICAL
            // 180, TRANSVERSE 270 and FLIP_HORIZONTAL 0. These are the pairs
            // computeExifOrientation produces with mirror set.
            case ExifInterface.ORIENTATION_TRANSPOSE:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_180:
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_270:
            case ExifInterface.ORIENTATION_TRANSVERSE:
                return 270;
            case ExifInterface.ORIENTATION_NORMAL:
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                return 0;
            default:
                // Used when EXIF is undefined, unreadable or unrecognised. Example: front with
                // sensor 270 gives 90; back with sensor 90 gives 90; back with sensor 360 gives 0.
                return frontFacing ? (360 - sensorOrientation) % 360 : sensorOrientation % 360;
        }
    }

    /** 旋转角度和镜像对应的 EXIF 方向值 */
    public static int computeExifOrientation(int rotation, boolean mirror) {
        // Normalises negative angles first, so −90 becomes 270. Angles that are not multiples of
        // 90, such as 45, fall to the default branch.
        switch ((rotation % 360 + 360) % 360) {
            case 90:
                return mirror ? ExifInterface.ORIENTATION_TRANSPOSE : ExifInterface.ORIENTATION_ROTATE_90;
            case 180:
                return mirror ? ExifInterface.ORIENTATION_FLIP_VERTICAL : ExifInterface.ORIENTATION_ROTATE_180;
            case 270:
                return mirror ? ExifInterface.ORIENTATION_TRANSVERSE : ExifInterface.ORIENTATION_ROTATE_270;
            default:
                return mirror ? ExifInterface.ORIENTATION_FLIP_HORIZONTAL : ExifInterface.ORIENTATION_NORMAL;
        }
    }

    /** JPEG 数据中的 EXIF 方向，读不到时返回 ORIENTATION_UNDEFINED */
    public static int readExifOrientation(byte[] data) {
        if (data == null) {
            return ExifInterface.ORIENTATION_UNDEFINED;
        }
        try {
            // A missing tag gives the UNDEFINED default. Parse failures reported as IOException
            // also give UNDEFINED.
            return new ExifInterface(new ByteArrayInputStream(data))
                    .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
        } catch (IOException e) {
            return ExifInterface.ORIENTATION_UNDEFINED;
        }
    }
}
