package com.renvozo.core.facedetect;

/**
 * Constants of the face detector.
 */
public class MTFaceConstant {

    /**
     * Detection mode handed to the native detector: still images or video frames.
     */
    public enum FaceDetectMode {
        IMAGE(0), VIDEO(1);

        public final int mode;

        FaceDetectMode(int mode) {
            this.mode = mode;
        }
    }
}
