/*
 * Adapts the generic UploadView to an UploadCallback. Success and the progress text type are
 * passed straight through. Dialog display, dismissal and failure run the base behaviour first and
 * then notify the callback.
 */
package com.renvozo.meiyin.app.web.base.delegate;

import android.app.Activity;
import android.content.DialogInterface;

import com.renvozo.meiyin.app.common.upload.mvp.UploadView;
import com.renvozo.meiyin.app.web.base.callback.UploadCallback;
import com.renvozo.meiyin.bean.ImageBean;

import java.util.List;

class UploadDelegateView extends UploadView<ImageBean> {

    final UploadDelegate delegate;
    final UploadCallback uploadCallback;

    UploadDelegateView(UploadDelegate delegate, Activity activity, UploadCallback callback) {
        super(activity);
        this.delegate = delegate;
        this.uploadCallback = callback;
    }

    @Override
    public void onUploadSuccess(List<ImageBean> result) {
        uploadCallback.onUploadSuccess(result);
    }

    @Override
    public boolean showUploadDialog(DialogInterface.OnCancelListener cancelListener) {
        // The callback hears about the dialog only when the base class reports that it was
        // actually shown.
        boolean show = super.showUploadDialog(cancelListener);
        if (show){
            uploadCallback.onShowUploadDialog();
        }
        return show;
    }

    @Override
    public void dismissUploadDialog() {
        // Base dismissal runs before the callback is notified.
        super.dismissUploadDialog();
        uploadCallback.onDismissUploadDialog();
    }

    @Override
    public int getUploadProgressTextType() {
        return uploadCallback.getUploadProgressTextType();
    }

    @Override
    public void onUploadFailed(int requestCode) {
        // The base failure handling runs first. The request code is not passed on to the callback.
        super.onUploadFailed(requestCode);
        uploadCallback.onUploadFailed();
    }
}
