/*
 * Java face of a native makeup engine reached through a handle from nCreate, which every native
 * call takes first. Work that produces an image is wrapped in a Runnable and added to glQueue. It
 * runs only when update() drains the queue, and its result goes to a RenderComplete. Settings,
 * face data and masks go to the engine straight away on the calling thread. terminateEGL drops
 * pending work, destroys the EGL objects and releases the handle.
 */
package com.renvozo.makeup.core;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.util.SparseArray;

import com.renvozo.core.types.FaceData;
import com.renvozo.core.types.NativeBitmap;

import java.util.HashMap;
import java.util.LinkedList;

import javax.microedition.khronos.opengles.GL10;

/**
 * Renderer of the makeup engine (library mtmakeup). It owns an off-screen EGL context on the
 * MakeupSurface's GL thread; rendering work is queued and runs in {@link #update()} on that
 * thread, and results come back through {@link RenderComplete}. Settings that need no GL go to the
 * engine at once.
 */
public class MakeupRender extends NativeBaseClass {

    /**
     * Result of a queued render: the image (null on failure) and the time it took in ms.
     */
    public interface RenderComplete {
        /**
         * Called on the thread running update(). The time covers only the queued task itself,
         * measured with currentTimeMillis.
         */
        void complete(NativeBitmap bitmap, long time);
    }

    /**
     * GL thread events; error codes come from the engine.
     */
    public interface OnGLRunListener {
        /**
         * Called only after nInitGL has succeeded in onSurfaceCreated.
         */
        void onSurfaceCreated();

        /**
         * Receives 1, 2 or 3 from createEGLContext, 5 when nInitGL fails, and any nonzero result
         * of nLoadImage.
         */
        void onError(int error);
    }

    /**
     * Returns the engine handle that is stored in nativeInstance.
     */
    private static native long nCreate();
    private static native void nRelease(long instance);
    private static native boolean nInitGL(long instance, int width, int height);
    private static native void nSetViewport(long instance, int width, int height);
    /**
     * Returns 0 on success and an error code otherwise. A null bitmap or mask is passed as handle
     * 0.
     */
    private static native int nLoadImage(long instance, long source, long pupilMask, boolean autoContrast);
    private static native void nSetFocusValue(long instance, float[] focusValue);
    private static native void nChangeFocus(long instance, boolean focus);
    private static native boolean nRenderWaterMark(long instance, boolean draw, long dst);
    private static native int nGetSuggestBeautyLevel(long instance);
    private static native boolean nIsCurrentPartMakeUp(long instance, int[] parts, int index);
    private static native void nOnPartFeatureChanged(long instance, int partIndex, boolean isImport, int currentPart);
    private static native boolean nGetResult(long instance, long dst);
    private static native boolean nGetFoundation(long instance, long dst);
    private static native void nSetMuEffect(long instance, int effect, int index);
    private static native boolean nUpdateMuEffect(long instance, long dst);
    private static native void nSetMuEffectAlpha(long instance, float alpha, int index);
    private static native boolean nRenderEraserMaskMix(long instance, long mask, long dst);
    private static native int nGetResultBeautyAlpha(long instance, float suggestBeautyLevel, int effect);
    private static native void nSetLutNumber(long instance, int number);
    private static native void nSetLanguage(long instance, int language);
    private static native void nSetLocalWater(long instance, String name, float left, float top, float right, float bottom);
    private static native void nSetNeedSharpMask(long instance, boolean need);
    private static native boolean nSetFaceData(long instance, long faceData, int index);
    /** the point names; point i is at points[2i], points[2i+1] of nGetFaceEyePoints */
    private static native String[] nGetFaceEyePointNames(long instance, int index, int partType, int mode);
    private static native float[] nGetFaceEyePoints(long instance, int index, int partType, int mode);
    private static native boolean nSetFaceEyePoints(long instance, String[] names, float[] points, int index, int partType, int mode);
    private static native boolean nInitFaceData(long instance, long bitmap, long faceData);
    private static native void nSetHairMask(long instance, long mask);
    private static native void nSetHairMaskFile(long instance, String path);
    private static native void nSetHairBodySkinMask(long instance, long mask);
    private static native boolean nAutoSkinBeauty(long instance, long src, long dst, boolean autoContrast);
    private static native void nSetFaceDecorateDegree(long instance, float angle, int faceIndex);
    private static native void nSetFaceDecoratePoint(long instance, float[] point, int faceIndex);
    private static native float[] nGetFaceDecoratePoint(long instance, int faceIndex, boolean isNative);

    /**
     * Set by the constructor and reset to 0 by terminateEGL after nRelease. Calls made after that
     * pass 0 to the engine.
     */
    private long nativeInstance;
    /**
     * FIFO of pending GL work. Every access locks the list itself, so work can be added from one
     * thread while update() drains it on another.
     */
    private final LinkedList<Runnable> glQueue = new LinkedList<Runnable>();
    /**
     * Not volatile. Readers copy it into a local first, so the null check and the call see the
     * same listener.
     */
    private OnGLRunListener onGLRunListener;

    /**
     * The three EGL handles start as the NO_ values, and terminateEGL resets them to these, so
     * teardown can safely run twice.
     */
    private EGLDisplay eglDisplay = EGL14.EGL_NO_DISPLAY;
    private EGLContext eglContext = EGL14.EGL_NO_CONTEXT;
    private EGLSurface eglSurface = EGL14.EGL_NO_SURFACE;

    public MakeupRender() {
        // The native engine is created here, before any EGL context exists.
        nativeInstance = nCreate();
    }

    // ---------------------------------------------------------------- GL thread

    /**
     * Creates an off-screen (pbuffer) GLES2 context of the given size and makes it current on
     * the calling thread.
     */
    public void createEGLContext(int width, int height) {
        eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        // eglInitialize writes the major version into version[0] and the minor version into
        // version[1]. A missing display or a failed init reports code 1 and stops.
        if (eglDisplay == EGL14.EGL_NO_DISPLAY || !EGL14.eglInitialize(eglDisplay, version, 0, version, 1)) {
            notifyError(1);
            return;
        }
        // Asks for 8-bit RGBA, GLES2 rendering and pbuffer support.
        int[] attribs = {
                EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT,
                EGL14.EGL_NONE};
        EGLConfig[] configs = new EGLConfig[1];
        int[] count = new int[1];
        // Only one config is requested. count[0] == 0 catches a call that succeeds but matches
        // nothing, which also reports code 2.
        if (!EGL14.eglChooseConfig(eglDisplay, attribs, 0, configs, 0, 1, count, 0) || count[0] == 0) {
            notifyError(2);
            return;
        }
        eglContext = EGL14.eglCreateContext(eglDisplay, configs[0], EGL14.EGL_NO_CONTEXT,
                new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
        // Math.max(1, …) keeps the pbuffer at least one pixel in each direction; for example,
        // createEGLContext(0, 720) gives a 1 x 720 surface.
        eglSurface = EGL14.eglCreatePbufferSurface(eglDisplay, configs[0],
                new int[]{EGL14.EGL_WIDTH, Math.max(1, width), EGL14.EGL_HEIGHT, Math.max(1, height), EGL14.EGL_NONE}, 0);
        // On code 3, any context or surface that was created stays in its field, so terminateEGL
        // still destroys it.
        if (eglContext == EGL14.EGL_NO_CONTEXT || eglSurface == EGL14.EGL_NO_SURFACE
                || !EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext)) {
            notifyError(3);
        }
    }

    public void onSurfaceCreated(GL10 gl, javax.microedition.khronos.egl.EGLConfig config) {
        // The engine is initialised with size 0 x 0; the real size reaches it through
        // onSurfaceChanged and nSetViewport. On failure, code 5 is reported and the listener's
        // onSurfaceCreated is not called.
        if (!nInitGL(nativeInstance, 0, 0)) {
            notifyError(5);
            return;
        }
        OnGLRunListener listener = onGLRunListener;
        if (listener != null) {
            listener.onSurfaceCreated();
        }
    }

    public void onSurfaceChanged(GL10 gl, int width, int height) {
        nSetViewport(nativeInstance, width, height);
    }

    /**
     * Runs the queued render work, in order, on the GL thread.
     */
    public void update() {
        // Each task is taken under the lock but run outside it, so producers are not blocked while
        // a render runs. A task queued during the drain still runs in this same call, because the
        // loop stops only when poll finds the queue empty.
        while (true) {
            Runnable run;
            synchronized (glQueue) {
                run = glQueue.poll();
            }
            if (run == null) {
                break;
            }
            run.run();
        }
    }

    public void terminateEGL() {
        synchronized (glQueue) {
            // Clearing first drops tasks that have not run, so their RenderComplete is never
            // called.
            glQueue.clear();
        }
        if (eglDisplay != EGL14.EGL_NO_DISPLAY) {
            // The context is unbound from the thread before the surface and context are destroyed.
            EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            if (eglSurface != EGL14.EGL_NO_SURFACE) {
                EGL14.eglDestroySurface(eglDisplay, eglSurface);
            }
            if (eglContext != EGL14.EGL_NO_CONTEXT) {
                EGL14.eglDestroyContext(eglDisplay, eglContext);
            }
            EGL14.eglTerminate(eglDisplay);
        }
        eglDisplay = EGL14.EGL_NO_DISPLAY;
        eglContext = EGL14.EGL_NO_CONTEXT;
        eglSurface = EGL14.EGL_NO_SURFACE;
        // The native release comes after the EGL teardown, and the handle is zeroed so a second
        // call does not release it again.
        if (nativeInstance != 0) {
            nRelease(nativeInstance);
            nativeInstance = 0;
        }
    }

    private void queue(Runnable run) {
        synchronized (glQueue) {
            // The task waits here until the next update() call.
            glQueue.add(run);
        }
    }

    /**
     * Renders into the native bitmap handle dst and returns whether the engine succeeded.
     */
    private interface ResultCall {
        boolean run(long dst);
    }

    /**
     * Queues a render into a new NativeBitmap, handed to the callback (null when the engine
     * fails).
     */
    private void queueResult(final ResultCall call, final RenderComplete complete) {
        queue(new Runnable() {
            @Override
            public void run() {
                // The measured time includes creating the output bitmap as well as the native
                // render.
                long start = System.currentTimeMillis();
                NativeBitmap result = NativeBitmap.createBitmap();
                // On failure the new bitmap is recycled and the callback gets null. On success the
                // renderer keeps no reference, and the bitmap goes to the callback.
                if (!call.run(result.nativeInstance())) {
                    result.recycle();
                    result = null;
                }
                if (complete != null) {
                    complete.complete(result, System.currentTimeMillis() - start);
                }
            }
        });
    }

    private void notifyError(int error) {
        // Runs on whichever thread hit the error; with no listener set, the code is dropped.
        OnGLRunListener listener = onGLRunListener;
        if (listener != null) {
            listener.onError(error);
        }
    }

    // ---------------------------------------------------------------- render work

    public void loadImage(final NativeBitmap sourceBitmap, final NativeBitmap srcPupilMask, final MakeupSetting makeupSetting,
                          final RenderComplete renderComplete) {
        queue(new Runnable() {
            @Override
            public void run() {
                long start = System.currentTimeMillis();
                int error = nLoadImage(nativeInstance, sourceBitmap == null ? 0 : sourceBitmap.nativeInstance(),
                        srcPupilMask == null ? 0 : srcPupilMask.nativeInstance(),
                        makeupSetting != null && makeupSetting.isAutoContrast());
                // A nonzero code is sent both to the listener and, as a null bitmap, to the
                // callback. On success the callback receives the same sourceBitmap object that was
                // passed in, not a new one.
                if (error != 0) {
                    notifyError(error);
                }
                if (renderComplete != null) {
                    renderComplete.complete(error == 0 ? sourceBitmap : null, System.currentTimeMillis() - start);
                }
            }
        });
    }

    public void renderWaterMark(final boolean isDrawWatermark, RenderComplete renderComplete) {
        queueResult(new ResultCall() {
            @Override
            public boolean run(long dst) {
                return nRenderWaterMark(nativeInstance, isDrawWatermark, dst);
            }
        }, renderComplete);
    }

    public void getResultBitmap(RenderComplete renderComplete) {
        queueResult(new ResultCall() {
            @Override
            public boolean run(long dst) {
                return nGetResult(nativeInstance, dst);
            }
        }, renderComplete);
    }

    public void getFundationBitmap(RenderComplete renderComplete) {
        queueResult(new ResultCall() {
            @Override
            public boolean run(long dst) {
                return nGetFoundation(nativeInstance, dst);
            }
        }, renderComplete);
    }

    public void updateMuEffect(RenderComplete complete) {
        queueResult(new ResultCall() {
            @Override
            public boolean run(long dst) {
                return nUpdateMuEffect(nativeInstance, dst);
            }
        }, complete);
    }

    public void renderEraserMaskMix(final Bitmap mask, RenderComplete renderComplete) {
        queueResult(new ResultCall() {
            @Override
            public boolean run(long dst) {
                // The Android mask is copied into a temporary NativeBitmap only when the task
                // runs, so the caller's Bitmap is read at that later time. The result of setImage
                // is not checked here.
                NativeBitmap m = NativeBitmap.createBitmap();
                try {
                    m.setImage(mask);
                    return nRenderEraserMaskMix(nativeInstance, m.nativeInstance(), dst);
                } finally {
                    // The temporary bitmap is recycled even when the native call throws.
                    m.recycle();
                }
            }
        }, renderComplete);
    }

    // ---------------------------------------------------------------- settings

    public void setFocusValue(float[] focusValue) {
        // From here on, calls go straight to the engine on the calling thread without queueing, so
        // a setting changed after a render was queued is already in the engine when that render
        // runs.
        nSetFocusValue(nativeInstance, focusValue);
    }

    public void changeFocusOperation(boolean focus) {
        nChangeFocus(nativeInstance, focus);
    }

    public int getSuggestBeautyLevel() {
        return nGetSuggestBeautyLevel(nativeInstance);
    }

    public boolean IsCurrentPartMakeUp(int[] makeupPart, int index) {
        return nIsCurrentPartMakeUp(nativeInstance, makeupPart, index);
    }

    public void onPartFeatureChanged(int partIndex, boolean isImport, int currentPart) {
        nOnPartFeatureChanged(nativeInstance, partIndex, isImport, currentPart);
    }

    public void onPartFeatureChanged(SparseArray<Boolean> partIndexs, int currentPart) {
        if (partIndexs == null) {
            return;
        }
        // SparseArray walks its keys in ascending order, and a null Boolean counts as false; for
        // example, {3: true, 7: null} gives the calls (3, true) and (7, false).
        for (int i = 0; i < partIndexs.size(); i++) {
            Boolean isImport = partIndexs.valueAt(i);
            nOnPartFeatureChanged(nativeInstance, partIndexs.keyAt(i), isImport != null && isImport, currentPart);
        }
    }

    public void setMuEffect(MakingUpeffect makingUpeffect, int index) {
        // A null effect is ignored; otherwise the effect's own native handle is passed.
        if (makingUpeffect != null) {
            nSetMuEffect(nativeInstance, makingUpeffect.nativeInstance, index);
        }
    }

    public void setMuEffectAlpha(float alpha, int index) {
        nSetMuEffectAlpha(nativeInstance, alpha, index);
    }

    public int getResultBeautyAlpha(float suggestBeautyLevel, MakingUpeffect effect) {
        // A null effect is passed to the engine as handle 0.
        return nGetResultBeautyAlpha(nativeInstance, suggestBeautyLevel, effect == null ? 0 : effect.nativeInstance);
    }

    public void setLutNumber(int number) {
        nSetLutNumber(nativeInstance, number);
    }

    public void setLanguage(int language) {
        nSetLanguage(nativeInstance, language);
    }

    public void setLocalWater(String watermarkName, RectF rect) {
        // A null rect becomes an empty RectF, so all four bounds are sent as 0.
        RectF r = rect == null ? new RectF() : rect;
        nSetLocalWater(nativeInstance, watermarkName, r.left, r.top, r.right, r.bottom);
    }

    public void setOnGLRunListener(OnGLRunListener listener) {
        onGLRunListener = listener;
    }

    public void setNeedSharpMask(boolean isNeedSharpMask) {
        nSetNeedSharpMask(nativeInstance, isNeedSharpMask);
    }

    public boolean setFaceData(FaceData faceData, int index) {
        // A null faceData returns false without calling the engine.
        return faceData != null && nSetFaceData(nativeInstance, faceData.nativeInstance(), index);
    }

    /**
     * The named eye points of face index, null when there are none.
     */
    public HashMap<String, PointF> getFaceEyePlist4(int index, int makeupPartType, int mode) {
        String[] names = nGetFaceEyePointNames(nativeInstance, index, makeupPartType, mode);
        float[] points = nGetFaceEyePoints(nativeInstance, index, makeupPartType, mode);
        // Returns null when either array is missing or there are fewer than two floats per name.
        // Extra floats are ignored.
        if (names == null || points == null || points.length < names.length * 2) {
            return null;
        }
        HashMap<String, PointF> map = new HashMap<String, PointF>();
        for (int i = 0; i < names.length; i++) {
            // Pairs names[i] with floats 2i and 2i+1; for example, names [a, b] and points [1, 2,
            // 3, 4] give a = (1, 2) and b = (3, 4). A repeated name keeps the later point.
            map.put(names[i], new PointF(points[2 * i], points[2 * i + 1]));
        }
        return map;
    }

    public boolean setFaceEyePlist4(HashMap<String, PointF> hashMap, int index, int makeupPartType, int mode) {
        if (hashMap == null) {
            return false;
        }
        String[] names = new String[hashMap.size()];
        float[] points = new float[hashMap.size() * 2];
        int i = 0;
        // HashMap order is arbitrary, but names[i] and points[2i], points[2i+1] are filled in the
        // same step, so each name stays paired with its point.
        for (java.util.Map.Entry<String, PointF> e : hashMap.entrySet()) {
            names[i] = e.getKey();
            PointF p = e.getValue();
            // A null PointF is sent as (0, 0).
            points[2 * i] = p == null ? 0 : p.x;
            points[2 * i + 1] = p == null ? 0 : p.y;
            i++;
        }
        return nSetFaceEyePoints(nativeInstance, names, points, index, makeupPartType, mode);
    }

    public boolean initFaceData(NativeBitmap nativeBitmap, FaceData face) {
        // Either argument being null returns false without calling the engine.
        if (nativeBitmap == null || face == null) {
            return false;
        }
        return nInitFaceData(nativeInstance, nativeBitmap.nativeInstance(), face.nativeInstance());
    }

    public void setHairMask(Bitmap bitmap) {
        NativeBitmap m = NativeBitmap.createBitmap();
        try {
            // The mask reaches the engine only when the copy into the temporary NativeBitmap
            // succeeds, and that handle is recycled right after the call.
            if (m.setImage(bitmap)) {
                nSetHairMask(nativeInstance, m.nativeInstance());
            }
        } finally {
            m.recycle();
        }
    }

    public void setHairMaskFile(String path) {
        nSetHairMaskFile(nativeInstance, path);
    }

    public void setHairBodySkinMask(NativeBitmap nativeBitmap) {
        if (nativeBitmap != null) {
            nSetHairBodySkinMask(nativeInstance, nativeBitmap.nativeInstance());
        }
    }

    /**
     * A skin-smoothed copy of the image, of the same size; null for a null image or when the
     * engine fails.
     */
    public NativeBitmap autoSkinBeautyProcessor(NativeBitmap src, MakeupSetting setting) {
        if (src == null) {
            return null;
        }
        // dst has the same width and height as src. On failure it is recycled, and the message is
        // logged through Debug.e, which prints even while Debug is disabled.
        NativeBitmap dst = NativeBitmap.createBitmap(src.getWidth(), src.getHeight());
        if (!nAutoSkinBeauty(nativeInstance, src.nativeInstance(), dst.nativeInstance(),
                setting != null && setting.isAutoContrast())) {
            Debug.e(Debug.TAG, "autoSkinBeauty failed");
            dst.recycle();
            return null;
        }
        return dst;
    }

    public void setFaceDecorateDegree(float angle, int faceIndex) {
        nSetFaceDecorateDegree(nativeInstance, angle, faceIndex);
    }

    public void setFaceDecoratePoint(float[] point, int faceIndex) {
        nSetFaceDecoratePoint(nativeInstance, point, faceIndex);
    }

    public float[] getFaceDecoratePoint(int faceIndex, boolean isNative) {
        float[] p = nGetFaceDecoratePoint(nativeInstance, faceIndex, isNative);
        // A null result from the engine becomes a new {0, 0} array, so callers can always read two
        // values.
        return p == null ? new float[]{0, 0} : p;
    }
}
