/*
 * Turns the platform's face-detection results into MTCamera.FaceInfo lists and hands each list to
 * every registered listener. The listeners are kept in a CopyOnWriteArrayList, so adding or
 * removing one during a dispatch does not disturb the loop that is running.
 */
package com.renvozo.library.camera.component.fdmanager;

import android.graphics.Rect;
import android.hardware.Camera;

import com.renvozo.library.camera.CameraFeature;
import com.renvozo.library.camera.MTCamera;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 人脸检测组件：通过相机自带的人脸检测得到人脸区域（相机 [-1000, 1000] 坐标系），交给监听者。
 */
public class MTFaceDetectionManager extends CameraFeature {

    /** 检测到人脸时回调 */
    public abstract static class OnFaceDetectListener {
        /**
         * Does nothing by default, so a subclass overrides it only when it wants the faces.
         */
        protected void onFaceDetected(List<MTCamera.FaceInfo> faces) {
        }
    }

    private final List<OnFaceDetectListener> listeners = new CopyOnWriteArrayList<>();

    public void addOnFaceDetectListener(OnFaceDetectListener listener) {
        // Null listeners and listeners already registered are ignored, so each listener is called
        // once per dispatch.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeOnFaceDetectListener(OnFaceDetectListener listener) {
        listeners.remove(listener);
    }

    /** 把相机的人脸检测结果交给监听者 */
    @SuppressWarnings("deprecation")
    public void dispatchFaces(Camera.Face[] faces) {
        List<MTCamera.FaceInfo> infos = new ArrayList<>();
        if (faces != null) {
            for (int i = 0; i < faces.length; i++) {
                Rect rect = faces[i].rect;
                // Faces without a rect are skipped. The score is raised to at least 1, so 0 or -5
                // becomes 1.
                if (rect != null) {
                    infos.add(new MTCamera.FaceInfo(Math.max(1, faces[i].score), rect));
                }
            }
        }
        // Listeners are still called when faces is null or empty, with an empty list. All
        // listeners receive the same list instance.
        for (OnFaceDetectListener listener : listeners) {
            listener.onFaceDetected(infos);
        }
    }
}
