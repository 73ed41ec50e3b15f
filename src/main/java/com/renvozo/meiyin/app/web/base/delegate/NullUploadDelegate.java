/*
 * IUpload that does nothing. It starts no upload and ignores lifecycle and cancel calls.
 * isUploading and onUserBackPressed both return false, so callers can use it in place of a real
 * upload helper without null checks. Like NullWebWindowAware, getInstance returns a new object on
 * each call.
 */
package com.renvozo.meiyin.app.web.base.delegate;

import android.support.annotation.StringRes;

import com.renvozo.meiyin.app.web.base.callback.IUpload;
import com.renvozo.meiyin.bean.ImageBean;

import java.util.List;

public class NullUploadDelegate implements IUpload {

    /**
     * Private so that getInstance is the only way to obtain one.
     */
    private NullUploadDelegate() {

    }

    public static NullUploadDelegate getInstance() {
        return new NullUploadDelegate();
    }

    @Override
    public void startUploadImage(List<ImageBean> images, int orderId) {

    }

    @Override
    public void startUploadImage(List<ImageBean> images, int orderId, boolean allow, @StringRes int progressTextResId, @StringRes int onFailureTextId) {

    }

    @Override
    public void startUploadImage(List<ImageBean> images, int orderId, boolean allow, @StringRes int progressTextResId, @StringRes int onFailureTextId, boolean dismissDialogOnUploadSuccess) {

    }

    @Override
    public void onViewDestroy() {

    }

    @Override
    public void onViewResume() {

    }

    @Override
    public void onViewPause() {

    }

    @Override
    public boolean isUploading() {
        return false;
    }

    @Override
    public void cancelUpload() {

    }

    @Override
    public boolean onUserBackPressed() {
        return false;
    }
}
