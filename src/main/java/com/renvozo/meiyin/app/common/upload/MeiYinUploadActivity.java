/*
 * Gives upload-capable screens one base activity that forwards every upload call and lifecycle
 * event to an UploadDelegate created in onCreate. Pause, resume and destroy first run the
 * framework method, then reach the delegate through onViewPause, onViewResume and onViewDestroy,
 * and the back key is offered to the delegate before default handling. The dialog and failure
 * callbacks are empty so subclasses override only what they need.
 */
package com.renvozo.meiyin.app.common.upload;

import android.os.Bundle;
import android.support.annotation.StringRes;

import com.renvozo.meiyin.app.common.activity.MeiYinBaseActivity;
import com.renvozo.meiyin.app.web.base.callback.IUpload;
import com.renvozo.meiyin.app.web.base.callback.UploadCallback;
import com.renvozo.meiyin.app.web.base.delegate.UploadDelegate;
import com.renvozo.meiyin.bean.ImageBean;

import java.util.List;

/**
 * 统一处理上传的公共Activity
 */
public abstract class MeiYinUploadActivity extends MeiYinBaseActivity implements IUpload, UploadCallback {

    /**
     * Set in onCreate; every method that uses it needs onCreate to have run first.
     */
    private UploadDelegate mUploadDelegate;

    @Override
    public boolean isUploading() {
        return mUploadDelegate.isUploading();
    }

    @Override
    public void startUploadImage(List<ImageBean> pictureList, int templateId) {
        mUploadDelegate.startUploadImage(pictureList, templateId);
    }

    @Override
    public void startUploadImage(List<ImageBean> pictureList, int templateId, boolean clearDownloadRelative, @StringRes int showTitleId, @StringRes int showMsgId) {
        // This overload always passes cancelable as true.
        mUploadDelegate.startUploadImage(pictureList, templateId, clearDownloadRelative, showTitleId, showMsgId, true);
    }

    @Override
    public void startUploadImage(List<ImageBean> pictureList, int templateId, boolean clearDownloadRelative, @StringRes int showTitleId, @StringRes int showMsgId, boolean cancelable) {
        mUploadDelegate.startUploadImage(pictureList, templateId, clearDownloadRelative, showTitleId, showMsgId, cancelable);
    }

    @Override
    public void onShowUploadDialog() {
    }

    @Override
    public void onDismissUploadDialog() {
    }

    @Override
    public void onUploadFailed() {
    }

    @Override
    public void cancelUpload() {
        mUploadDelegate.cancelUpload();
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        mUploadDelegate = UploadDelegate.getInstance(this, this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        onViewPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        onViewResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        onViewDestroy();
    }

    @Override
    public void onBackPressed() {
        // When the delegate returns true it has handled the key, so the default handler does not
        // run and the activity stays open.
        if (!onUserBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onUserBackPressed() {
        return mUploadDelegate.onUserBackPressed();
    }

    /**
     * Passes the flag straight to the delegate, which decides whether upload messages still reach
     * this screen while paused.
     */
    public void setReceiveUploadMsgWhenPaused(boolean receiveMsg) {
        mUploadDelegate.setReceiveUploadMsgWhenPaused(receiveMsg);
    }

    @Override
    public void onViewPause() {
        mUploadDelegate.onViewPause();
    }

    @Override
    public void onViewResume() {
        mUploadDelegate.onViewResume();
    }

    @Override
    public void onViewDestroy() {
        mUploadDelegate.onViewDestroy();
    }
}
