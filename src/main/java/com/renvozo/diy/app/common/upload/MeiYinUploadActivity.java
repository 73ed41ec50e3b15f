/*
 * Abstract activity base that sends upload work and lifecycle events to a single
 * WebUploadDelegate, created in onCreate with this activity passed as both callbacks. Activity
 * onResume, onPause and onDestroy each run the super call first and then the matching onWeb
 * method, which forwards to the delegate. A back press goes to the delegate first and falls
 * through to the default handling only when the delegate returns false. Upload requests pass
 * straight through to the delegate, and the progress, success and failure callbacks are empty
 * hooks for subclasses.
 */
package com.renvozo.diy.app.common.upload;

import android.os.Bundle;
import android.support.annotation.StringRes;

import com.renvozo.diy.app.common.activity.MeiYinBaseActivity;
import com.renvozo.diy.app.web.upload.callback.WebLifecycleCallback;
import com.renvozo.diy.app.web.upload.callback.WebUploadCallback;
import com.renvozo.diy.app.web.upload.delegate.WebUploadDelegate;
import com.renvozo.diy.bean.PhotoItem;

import java.util.List;

/**
 * 统一处理上传功能的Activity
 */

public abstract class MeiYinUploadActivity extends MeiYinBaseActivity implements WebLifecycleCallback, WebUploadCallback {
    /**
     * Assigned in onCreate, so every method that uses it must run after onCreate; calling one
     * earlier throws a NullPointerException.
     */
    private WebUploadDelegate uploadDelegate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity fills both arguments because it implements both callback interfaces.
        uploadDelegate = WebUploadDelegate.create(this, this);
    }

    public void setDelegateEnabled(boolean enabled) {
        uploadDelegate.setEnabled(enabled);
    }

    @Override
    protected void onResume() {
        super.onResume();
        onWebResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        onWebPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        onWebDestroy();
    }

    @Override
    public void onBackPressed() {
        // The delegate sees the back press first; a true result consumes it and skips the default
        // back handling.
        if (!onWebBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onWebResume() {
        uploadDelegate.onResume();
    }

    @Override
    public void onWebPause() {
        uploadDelegate.onPause();
    }

    @Override
    public void onWebDestroy() {
        uploadDelegate.onDestroy();
    }

    @Override
    public boolean onWebBackPressed() {
        return uploadDelegate.onBackPressed();
    }

    public boolean isUploadInProgress() {
        return uploadDelegate.isUploading();
    }

    @Override
    public void upload(List<PhotoItem> photos, int siteId) {
        uploadDelegate.upload(photos, siteId);
    }

    public void uploadWithMessages(List<PhotoItem> photos, int siteId, boolean autoSave, @StringRes int successMessage, @StringRes int errorMessage) {
        // Same as uploadWithMessagesAndFlag with the last flag fixed to true.
        uploadDelegate.upload(photos, siteId, autoSave, successMessage, errorMessage, true);
    }

    public void uploadWithMessagesAndFlag(List<PhotoItem> photos, int siteId, boolean autoSave, @StringRes int successMessage, @StringRes int errorMessage, boolean flag) {
        uploadDelegate.upload(photos, siteId, autoSave, successMessage, errorMessage, flag);
    }

    public void dismissUpload() {
        uploadDelegate.dismiss();
    }

    /**
     * Empty hooks that subclasses override when they need them.
     */
    @Override
    public void onUploadProgress() {

    }

    @Override
    public void onUploadSuccess() {

    }

    @Override
    public void onUploadFailure() {

    }
}
