/*
 * Lazily creates one shared FaceDetector, initialized with the application context and the
 * models/fdfa model path.
 */
package com.renvozo.meiyin.util;

import android.annotation.SuppressLint;

import com.renvozo.core.facedetect.FaceDetector;
import com.renvozo.meiyin.MeiYin;

public class FaceDetectorHolder {

    @SuppressLint("StaticFieldLeak")
    private static volatile FaceDetector sFaceDetector;

    /**
     * Double-checked locking runs faceDetect_init only once. The field is volatile and is assigned
     * only after init finishes, so other threads never see an uninitialized detector.
     */
    public static FaceDetector getFaceDetectorInstance() {
        if (sFaceDetector == null) {
            synchronized (FaceDetectorHolder.class) {
                if (sFaceDetector == null) {
                    FaceDetector detector = new FaceDetector();
                    detector.faceDetect_init(MeiYin.getApplication(), "models/fdfa");
                    sFaceDetector = detector;
                }
            }
        }
        return sFaceDetector;
    }

}
