/*
 * Generic membership test shared by the flash and focus mode checks in CameraSupport.
 */
package com.renvozo.library.camera.util;

import java.util.List;

/**
 * 相机参数工具。
 */
public class CameraUtils {

    /** value 在 supported 中（两者都不为空） */
    public static <T> boolean isSupported(T value, List<T> supported) {
        // A null value or a null list gives false; otherwise the result follows the list's
        // equals-based contains.
        return value != null && supported != null && supported.contains(value);
    }
}
