/*
 * Wraps a native point-mapping object whose handle, held in nativeInstance, is the first argument
 * of every native call. The constructor creates the object, and initRefMapPoints hands it matched
 * reference and mapped points. mappingWithPoints then sends further points through it and reads
 * back the mapped coordinates. Points cross the native boundary as flat float arrays of x,y pairs,
 * and finalize releases the object.
 */
package com.renvozo.core.algorithm;

import android.graphics.PointF;

import com.renvozo.core.NativeBaseClass;
import com.renvozo.core.types.NDebug;

import java.util.ArrayList;

public class MtePosEstimator extends NativeBaseClass {
    private long nativeInstance;

    public MtePosEstimator() {
        // Creation runs through the base class's trySyncRunNativeMethod; nativeInstance stays 0
        // until the runnable has run.
        trySyncRunNativeMethod(new Runnable() {
            @Override
            public void run() {
                nativeInstance = nativeCreate();
            }
        });
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            NDebug.e(NDebug.TAG, "java finalize MtePosEstimator obj address=" + nativeInstance);
            // Releases the native object first; the finally block makes super.finalize run even if
            // that release throws.
            finalizer(nativeInstance);
        } finally {
            super.finalize();
        }
    }

    /**
     * Returns false with no native call unless both lists are non-null, non-empty and the same
     * length; otherwise it returns the native result. Each point becomes two floats, x then y, so
     * 3 points give 6 floats per array.
     */
    public boolean initRefMapPoints(ArrayList<PointF> referPoints, ArrayList<PointF> mappingPoints) {
        boolean is_init = false;
        if (null != referPoints && referPoints.size() > 0 && null != mappingPoints && mappingPoints.size() > 0 && referPoints.size() == mappingPoints.size()) {
            float[] mRefPoints = new float[referPoints.size() * 2];
            float[] mMapPoints = new float[mappingPoints.size() * 2];

            // a missing point reuses the last non-null one
            PointF temp_refPointF = new PointF(0, 0);
            // Until a non-null point is seen the origin is used, so [null, A, null] is sent as
            // [(0,0), A, A].
            PointF temp_mapPointF = new PointF(0, 0);
            for (int i = 0; i < referPoints.size(); ++i) {
                PointF ref_pt = referPoints.get(i);
                PointF map_pt = mappingPoints.get(i);
                if (null != ref_pt) {
                    temp_refPointF = ref_pt;
                }
                if (null != map_pt) {
                    temp_mapPointF = map_pt;
                }

                mRefPoints[i * 2 + 0] = temp_refPointF.x;
                mRefPoints[i * 2 + 1] = temp_refPointF.y;
                mMapPoints[i * 2 + 0] = temp_mapPointF.x;
                mMapPoints[i * 2 + 1] = temp_mapPointF.y;
            }
            is_init = nativeInitMapPoints(nativeInstance, mRefPoints, mMapPoints);
        }
        return is_init;
    }

    /**
     * Returns null for a null or empty list, or when the native result is null or shorter than two
     * floats. Otherwise each x,y pair becomes one PointF and an odd trailing float is dropped,
     * e.g. 5 floats give 2 points.
     */
    public ArrayList<PointF> mappingWithPoints(ArrayList<PointF> sourcePoints) {
        ArrayList<PointF> mappingPoints = null;
        if (null != sourcePoints && sourcePoints.size() > 0) {

            float[] mSrcPoints = new float[sourcePoints.size() * 2];

            // a missing point is sent as the origin
            PointF temp_pointF = new PointF(0, 0);
            for (int i = 0; i < sourcePoints.size(); ++i) {
                PointF pt = sourcePoints.get(i);
                if (null == pt) {
                    pt = temp_pointF;
                }

                mSrcPoints[i * 2 + 0] = pt.x;
                mSrcPoints[i * 2 + 1] = pt.y;
            }

            float[] mapping_tmp_arr = nativeMappingTransPoints(nativeInstance, mSrcPoints);

            if (null != mapping_tmp_arr && mapping_tmp_arr.length > 1) {

                mappingPoints = new ArrayList<>();
                for (int i = 0; i < mapping_tmp_arr.length / 2; ++i) {
                    PointF pt = new PointF(mapping_tmp_arr[i * 2 + 0], mapping_tmp_arr[i * 2 + 1]);
                    mappingPoints.add(pt);
                }
            } else {
                mappingPoints = null;
            }

        }

        return mappingPoints;
    }

    private static native long nativeCreate();

    private static native void finalizer(long self);

    private static native boolean nativeInitMapPoints(long self, float[] referPoints, float[] mappingPoints);

    private static native float[] nativeMappingTransPoints(long self, float[] sourcePoints);
}
