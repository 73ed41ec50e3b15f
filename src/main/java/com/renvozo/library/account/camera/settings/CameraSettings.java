/*
 * Supplies MTCamera's default parameters: a full-screen preview, the back camera whatever the
 * device supports, and picture and preview sizes picked from the session's lists.
 */
package com.renvozo.library.account.camera.settings;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.renvozo.library.camera.CameraSizePicker;
import com.renvozo.library.camera.MTCamera;

import java.util.List;

public class CameraSettings extends MTCamera.ParamsProvider {


    @Override
    protected MTCamera.PreviewParams getDefaultPreviewParams(@NonNull MTCamera.PreviewParams defaultParams) {
        defaultParams.aspectRatio = MTCamera.AspectRatio.FULL_SCREEN;
        return defaultParams;
    }

    @Override
    public MTCamera.CameraFacing getDefaultCameraFacing(boolean frontFacingSupport, boolean backFacingSupport) {
        // Ignores both support flags.
        return MTCamera.CameraFacing.BACK;
    }

    @Override
    public MTCamera.PictureSize getDefaultPictureSize(@NonNull MTCamera.CameraSession session) {
        List<MTCamera.PictureSize> pictureSizes = session.getPictureSizes();
        CameraSizePicker picker = new CameraSizePicker();
        // 1.7777778 is the aspect ratio of the 1280 by 720 size given as the last pickSize
        // argument, so the filter and that size agree; the range filter receives the same 720 and
        // 1280.
        picker.addFilter(new CameraSizePicker.AspectRatioFilter(1.7777778F));
        picker.addFilter(new CameraSizePicker.SizeRangeFilter(720, 1280, 0));
        return picker.pickSize(pictureSizes,
                100,
                new MTCamera.PictureSize(1280, 720));
    }

    @Override
    protected MTCamera.PreviewSize getDefaultPreviewSize(@NonNull MTCamera.CameraSession session, @Nullable MTCamera.PictureSize pictureSize) {
        List<MTCamera.PreviewSize> sizes = session.getPreviewSizes();
        CameraSizePicker picker = new CameraSizePicker();
        picker.addFilter(new CameraSizePicker.AspectRatioFilter(1.7777778F));
        picker.addFilter(new CameraSizePicker.SizeRangeFilter(720, 1280, 1));

        return picker.pickSize(sizes,
                100,
                new MTCamera.PreviewSize(1280, 720));
    }

    @Override
    protected MTCamera.FlashMode getDefaultFlashMode(@NonNull MTCamera.CameraSession session) {
        // Defers to MTCamera.ParamsProvider's own choice.
        return super.getDefaultFlashMode(session);
    }
}
