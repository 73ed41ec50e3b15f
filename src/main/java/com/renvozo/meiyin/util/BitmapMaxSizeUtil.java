/*
 * Queries the default EGL display once and keeps the largest pbuffer width over all its configs in
 * a static field. A result of 0, whether from no display or from an exception, is cached too, so a
 * failed read is not retried.
 */
package com.renvozo.meiyin.util;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * 设备可显示的Bitmap最大边长（OpenGL纹理最大尺寸）
 */
public class BitmapMaxSizeUtil {

    /** -1：未读取 */
    private static int sMaxSize = -1;

    /**
     * @return Bitmap最大边长，取不到时为0
     */
    public static synchronized int getMaxSize() {
        // Synchronized, so concurrent first calls run readMaxSize only once.
        if (sMaxSize == -1) {
            sMaxSize = readMaxSize();
        }
        return sMaxSize;
    }

    private static int readMaxSize() {
        int maxSize = 0;
        try {
            EGL10 egl = (EGL10) EGLContext.getEGL();
            EGLDisplay display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
            if (display == null || display == EGL10.EGL_NO_DISPLAY) {
                return 0;
            }
            egl.eglInitialize(display, new int[2]);
            int[] configCount = new int[1];
            // This first call passes a null array only to learn how many configs exist; the next
            // call fills an array of that size.
            egl.eglGetConfigs(display, null, 0, configCount);
            EGLConfig[] configs = new EGLConfig[configCount[0]];
            egl.eglGetConfigs(display, configs, configCount[0], configCount);
            int[] value = new int[1];
            // 各配置中pbuffer的最大宽度即可用的最大尺寸
            for (int i = 0; i < configCount[0]; i++) {
                egl.eglGetConfigAttrib(display, configs[i], EGL10.EGL_MAX_PBUFFER_WIDTH, value);
                // The maximum over the configs is kept; widths 2048 and 4096 give 4096.
                maxSize = Math.max(maxSize, value[0]);
            }
            egl.eglTerminate(display);
        } catch (Throwable e) {
            e.printStackTrace();
            maxSize = 0;
        }
        return maxSize;
    }
}
