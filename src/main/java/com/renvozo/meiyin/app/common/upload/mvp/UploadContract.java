/*
 * Pairs an upload presenter with the view it drives. The presenter is handed a list of images and
 * an edit type and runs the upload, then calls back into the view to show a progress dialog,
 * report progress, success or failure, and offer a retry.
 */
package com.renvozo.meiyin.app.common.upload.mvp;

import android.content.DialogInterface;
import android.support.annotation.StringRes;

import com.renvozo.meiyin.app.common.mvp.presenter.IBasePresenter;

import java.util.List;

public interface UploadContract {

    interface Presenter<T extends IUploadBean> extends IBasePresenter<View<T>> {

        void cancelUpload();

        int getUploadImageListCount();

        void retryUpload();

        void setDelayCallback(boolean isDelayCallback);

        void setUploadProgressWeight(float weight);

        void startUploadImage(List<T> list, int editType);
    }

    interface View<T extends IUploadBean> {
        /**
         * Values returned by getUploadProgressTextType: percent shows progress as a percentage,
         * count shows uploaded images over total images.
         */
        int TYPE_PROGRESS_TEXT_COUNT = 2;
        int TYPE_PROGRESS_TEXT_PERCENT = 1;

        void dismissUploadDialog();

        int getUploadProgressTextType();

        boolean isUploading();

        boolean onBackPressed();

        void onPause();

        void onResume();

        void onUploadFailed(@StringRes int errorStringRes);

        void onUploadSuccess(List<T> list);

        void setErrorString(@StringRes int errorStringRes);

        void setLoadingString(@StringRes int loadingStringRes);

        void setPresenter(Presenter<T> presenter);

        void setShowProgress(boolean showProgress);

        boolean showErrorDialog();

        /**
         * Returning false tells the presenter not to start the uploader.
         */
        boolean showUploadDialog(DialogInterface.OnCancelListener onCancelListener);

        void showUploadErrorDialog();

        void updateUploadProgress(float progress, int hasUploadNumber);
    }
}
