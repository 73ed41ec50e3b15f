/*
 * Declares what CameraController offers its listeners as the event source: two state queries and a
 * staged settings editor, obtained from AbstractCamera.getSettings, whose setters hold changes
 * until commit.
 */
package com.renvozo.library.camera.base;

import com.renvozo.library.camera.MTCamera;

/**
 * 相机事件的来源（CameraController），回调时作为参数传给监听者。
 */
public interface CameraCallbackSource {

    /**
     * 相机参数的一次修改：各 set 方法只暂存，commit 时一次性设置给相机。
     */
    interface CameraSettings {
        CameraSettings setFlashMode(MTCamera.FlashMode flashMode);

        CameraSettings setFocusMode(MTCamera.FocusMode focusMode);

        CameraSettings setPictureSize(MTCamera.PictureSize pictureSize);

        CameraSettings setPreviewSize(MTCamera.PreviewSize previewSize);

        CameraSettings setZoom(int zoom);

        CameraSettings setPreviewFps(int fps);

        CameraSettings setOisEnabled(boolean enabled);

        CameraSettings setBeautyLevel(int level);

        CameraSettings setVideoStabilization(boolean enabled);

        boolean commit();
    }

    /**
     * In CameraController this is true for every state from OPENED through STOPPING_PREVIEW, while
     * isPreviewing is true only in PREVIEWING.
     */
    boolean isOpened();

    boolean isPreviewing();
}
