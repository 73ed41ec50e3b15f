package com.renvozo.core.types;

import android.graphics.PointF;
import android.graphics.Rect;

import com.renvozo.core.MteApplication;

import java.util.ArrayList;

/**
 * Result of a face detection, held by the native engine (library mttypes): the faces found, their
 * rectangles and landmark points, in the coordinates of the detected image.
 * {@link #nativeInstance()} is the handle that detection and effect calls fill or read.
 */
public class FaceData {

    static {
        MteApplication.getInstance();
    }

    protected long nativeInstance = 0;

    private static native long nativeCreate();

    private static native void nativeRelease(long instance);

    private static native int nativeGetFaceCount(long instance);

    private static native int nativeGetDetectWidth(long instance);

    private static native int nativeGetDetectHeight(long instance);

    /** left, top, right, bottom; null for a wrong index */
    private static native int[] nativeGetFaceRect(long instance, int index);

    /** x0, y0, x1, y1, ... of the landmarks of the given type, scaled to width x height */
    private static native float[] nativeGetFaceLandmark(long instance, int index, int type, int width, int height);

    public FaceData() {
        nativeInstance = nativeCreate();
    }

    public long nativeInstance() {
        return nativeInstance;
    }

    public int getFaceCount() {
        return nativeInstance == 0 ? 0 : nativeGetFaceCount(nativeInstance);
    }

    public int getDetectWidth() {
        return nativeInstance == 0 ? 0 : nativeGetDetectWidth(nativeInstance);
    }

    public int getDetectHeight() {
        return nativeInstance == 0 ? 0 : nativeGetDetectHeight(nativeInstance);
    }

    /**
     * The rectangle of face {@code index}, null when there is no such face.
     */
    public Rect getFaceRect(int index) {
        if (nativeInstance == 0 || index < 0 || index >= getFaceCount()) {
            return null;
        }
        int[] r = nativeGetFaceRect(nativeInstance, index);
        if (r == null || r.length < 4) {
            return null;
        }
        return new Rect(r[0], r[1], r[2], r[3]);
    }

    /**
     * The landmark points of face {@code index} of the given type, in an image of width x height;
     * null when there is no such face.
     */
    public ArrayList<PointF> getFaceLandmark(int index, int type, int width, int height) {
        if (nativeInstance == 0 || index < 0 || index >= getFaceCount()) {
            return null;
        }
        float[] xy = nativeGetFaceLandmark(nativeInstance, index, type, width, height);
        if (xy == null) {
            return null;
        }
        ArrayList<PointF> points = new ArrayList<PointF>(xy.length / 2);
        for (int i = 0; i + 1 < xy.length; i += 2) {
            points.add(new PointF(xy[i], xy[i + 1]));
        }
        return points;
    }

    public synchronized void release() {
        if (nativeInstance != 0) {
            nativeRelease(nativeInstance);
            nativeInstance = 0;
        }
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            release();
        } finally {
            super.finalize();
        }
    }
}
