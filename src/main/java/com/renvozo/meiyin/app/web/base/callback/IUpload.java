/*
 * Contract for an image upload helper used by web pages. It starts uploading a list of images
 * under an int id, optionally with flags and string resources for progress and failure text. It
 * receives view lifecycle events and reports or cancels an upload in progress.
 */
package com.renvozo.meiyin.app.web.base.callback;

import android.support.annotation.StringRes;

import com.renvozo.meiyin.bean.ImageBean;

import java.util.List;

public interface IUpload {

    /**
     * MeiyinSealPreviewActivity passes ImageUploader.TYPE_CUSTOM here.
     */
    void startUploadImage(List<ImageBean> images, int orderId);

    void startUploadImage(List<ImageBean> images, int orderId, boolean allow, @StringRes int progressTextResId, @StringRes int onFailureTextId);

    void startUploadImage(List<ImageBean> images, int orderId, boolean allow, @StringRes int progressTextResId, @StringRes int onFailureTextId, boolean dismissDialogOnUploadSuccess);

    void onViewDestroy();

    void onViewResume();

    void onViewPause();

    boolean isUploading();

    void cancelUpload();

    boolean onUserBackPressed();

}
