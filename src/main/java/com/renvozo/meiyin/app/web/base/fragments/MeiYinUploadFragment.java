/*
 * Abstract fragment that forwards its upload calls and view lifecycle events to an IUpload
 * delegate. The delegate comes from UploadDelegate in onAttach, with this fragment passed as the
 * UploadCallback. Pause, resume and destroy are mirrored into it through the onView* methods.
 * Subclasses supply the view, the success handling and the progress text type, while the dialog
 * and failure hooks default to doing nothing. After onDetach the field is replaced by a
 * NullUploadDelegate, so later calls still find an object to call.
 */
package com.renvozo.meiyin.app.web.base.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renvozo.meiyin.app.common.fragment.MeiYinBaseFragment;
import com.renvozo.meiyin.app.web.base.callback.IUpload;
import com.renvozo.meiyin.app.web.base.callback.UploadCallback;
import com.renvozo.meiyin.app.web.base.delegate.NullUploadDelegate;
import com.renvozo.meiyin.app.web.base.delegate.UploadDelegate;
import com.renvozo.meiyin.bean.ImageBean;

import java.util.List;

/**
 * <p>
 * 上传相关逻辑转移至{@link IUpload}
 * </p>
 *
 * @see UploadDelegate
 */
public abstract class MeiYinUploadFragment extends MeiYinBaseFragment implements IUpload, UploadCallback {

    /**
     * Stays null until onAttach runs, so upload methods must not be called before the fragment is
     * attached.
     */
    private IUpload mUploadDelegate;

    @Override
    public abstract View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // This fragment is handed over as the callback, so the delegate holds a reference to it
        // until detach swaps the field.
        mUploadDelegate = UploadDelegate.getInstance(activity, this);
    }

    @Override
    public void onPause() {
        super.onPause();
        onViewPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        onViewResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        onViewDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // onDestroy has already forwarded onViewDestroy, so in the usual destroy-then-detach order
        // the delegate receives it twice.
        onViewDestroy();
        // 防止出现空指针
        mUploadDelegate = NullUploadDelegate.getInstance();
    }

    @Override
    public boolean onUserBackPressed() {
        return mUploadDelegate.onUserBackPressed();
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

    @Override
    public boolean onBackPressed() {
        // This inverts the delegate's answer. When the delegate consumes the back press and
        // returns true, this returns false; otherwise it returns true.
        return !onUserBackPressed();
    }

    @Override
    public void onShowUploadDialog() {

    }

    @Override
    public void onDismissUploadDialog() {

    }

    @Override
    public abstract void onUploadSuccess(List<ImageBean> images);

    @Override
    public void onUploadFailed() {

    }

    @Override
    public abstract int getUploadProgressTextType();

    @Override
    public void startUploadImage(List<ImageBean> images, int uploadType) {
        mUploadDelegate.startUploadImage(images, uploadType);
    }

    @Override
    public void startUploadImage(List<ImageBean> images, int uploadType, boolean isUgc, int price, int count) {
        mUploadDelegate.startUploadImage(images, uploadType, isUgc, price, count);
    }

    @Override
    public void startUploadImage(List<ImageBean> images, int uploadType, boolean isUgc, int price, int count, boolean needWatermark) {
        mUploadDelegate.startUploadImage(images, uploadType, isUgc, price, count, needWatermark);
    }

    @Override
    public boolean isUploading() {
        return mUploadDelegate.isUploading();
    }

    @Override
    public void cancelUpload() {
        mUploadDelegate.cancelUpload();
    }
}
