package com.renvozo.meiyin.app.web.base.delegate;

import android.app.Activity;
import android.support.annotation.StringRes;

import com.renvozo.meiyin.app.common.upload.mvp.UploadContract;
import com.renvozo.meiyin.app.common.upload.mvp.UploadPresenter;
import com.renvozo.meiyin.app.web.base.callback.IUpload;
import com.renvozo.meiyin.app.web.base.callback.UploadCallback;
import com.renvozo.meiyin.bean.ImageBean;

import java.util.List;

/**
 * Upload logic shared by the upload activity and fragment: an upload presenter driving an
 * UploadDelegateView, whose results go to the UploadCallback.
 */
public class UploadDelegate implements IUpload {

    private final UploadDelegateView mUploadView;
    private final UploadContract.Presenter<ImageBean> mUploadPresenter;
    /**
     * While true, upload events still arrive when the screen is paused.
     */
    private boolean mReceiveUploadMsgWhenPaused;

    private UploadDelegate(Activity activity, UploadCallback callback) {
        mUploadView = new UploadDelegateView(this, activity, callback);
        mUploadPresenter = new UploadPresenter<>(mUploadView);
        mUploadView.setPresenter(mUploadPresenter);
    }

    public static UploadDelegate getInstance(Activity activity, UploadCallback callback) {
        return new UploadDelegate(activity, callback);
    }

    public void setReceiveUploadMsgWhenPaused(boolean receiveMsg) {
        mReceiveUploadMsgWhenPaused = receiveMsg;
    }

    /**
     * Progress dialog shown, default texts, result delivered after the short delay.
     */
    @Override
    public void startUploadImage(List<ImageBean> images, int uploadType) {
        startUploadImage(images, uploadType, true, -1, -1, true);
    }

    @Override
    public void startUploadImage(List<ImageBean> images, int uploadType, boolean showProgress,
                                 @StringRes int loadingTextResId, @StringRes int failureTextResId) {
        startUploadImage(images, uploadType, showProgress, loadingTextResId, failureTextResId, true);
    }

    /**
     * @param showProgress      whether the progress dialog is shown
     * @param loadingTextResId  text under the progress (-1: default)
     * @param failureTextResId  toast on failure instead of the retry dialog (-1: retry dialog)
     * @param delayCallback     whether success is reported after a short delay
     */
    @Override
    public void startUploadImage(List<ImageBean> images, int uploadType, boolean showProgress,
                                 @StringRes int loadingTextResId, @StringRes int failureTextResId,
                                 boolean delayCallback) {
        mUploadView.setShowProgress(showProgress);
        mUploadView.setLoadingString(loadingTextResId);
        mUploadView.setErrorString(failureTextResId);
        mUploadPresenter.setDelayCallback(delayCallback);
        mUploadPresenter.startUploadImage(images, uploadType);
    }

    @Override
    public void onViewDestroy() {
        if (mUploadView.isUploading()) {
            mUploadPresenter.cancelUpload();
        }
        mUploadPresenter.unregisterEventBus();
    }

    @Override
    public void onViewResume() {
        mUploadView.onResume();
    }

    @Override
    public void onViewPause() {
        if (!mReceiveUploadMsgWhenPaused) {
            mUploadView.onPause();
        }
    }

    @Override
    public boolean isUploading() {
        return mUploadView.isUploading();
    }

    @Override
    public void cancelUpload() {
        mUploadPresenter.cancelUpload();
    }

    @Override
    public boolean onUserBackPressed() {
        return mUploadView.onBackPressed();
    }
}
