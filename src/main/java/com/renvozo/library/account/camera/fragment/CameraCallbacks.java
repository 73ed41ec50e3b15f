/*
 * Adapts MTCamera's camera callbacks to the simpler Listener implemented by the hosting page. Each
 * override drops the MTCamera argument and forwards one event. A state change is reported as
 * onCameraResume, and errors arrive without their error detail.
 */
package com.renvozo.library.account.camera.fragment;

import android.support.annotation.NonNull;

import com.renvozo.library.camera.MTCamera;

import java.util.List;

/**
 * 把相机回调转给拍照页（Listener）。
 */
public class CameraCallbacks extends MTCamera.CameraCallback {

    public interface Listener {
        /** 相机已开始预览 */
        void onCameraReady(@NonNull MTCamera.CameraSession session);

        /** 相机可能被安全软件拦截 */
        void onSecurityProgramsLoaded(List<MTCamera.SecurityProgram> programs);

        void onCameraError();

        void onCameraClosed();

        /** 相机状态恢复，可以继续预览 */
        void onCameraResume();
    }

    /**
     * May be null, for example when the host does not implement Listener, and each forwarding
     * override checks it first.
     */
    private final Listener listener;

    public CameraCallbacks(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onCameraReady(@NonNull MTCamera mtCamera, @NonNull MTCamera.CameraSession session) {
        if (listener != null) {
            listener.onCameraReady(session);
        }
    }

    @Override
    protected void onCameraClose(@NonNull MTCamera mtCamera, @NonNull MTCamera.CameraSession session) {
        if (listener != null) {
            listener.onCameraClosed();
        }
    }

    @Override
    protected void onCameraStateChanged(@NonNull MTCamera mtCamera, @NonNull MTCamera.CameraSession session) {
        // Any session state change is forwarded as a resume.
        if (listener != null) {
            listener.onCameraResume();
        }
    }

    @Override
    protected void onError(@NonNull MTCamera mtCamera, @NonNull MTCamera.CameraError e) {
        if (listener != null) {
            listener.onCameraError();
        }
    }
}
