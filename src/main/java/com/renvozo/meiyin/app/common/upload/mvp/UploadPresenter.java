/*
 * Runs an image upload. startUploadImage wraps each image and checks the network, then either
 * reports success at once, when every image already has an upload URL, or shows the view's dialog
 * and starts an ImageUploader on the pending ones. Progress and errors arrive later as sticky
 * EventBus events on the main thread; each handler removes its sticky event, recomputes which
 * wrappers still lack a URL, and pushes weighted progress to the view. Success is reported at most
 * once per start, and subscribers only receive events while the view keeps the bus registered.
 */
package com.renvozo.meiyin.app.common.upload.mvp;

import android.os.Handler;
import android.text.TextUtils;

import com.renvozo.library.util.network.NetworkUtils;
import com.renvozo.meiyin.MeiYin;
import com.renvozo.meiyin.R;
import com.renvozo.meiyin.app.common.mvp.presenter.BasePresenter;
import com.renvozo.meiyin.app.common.upload.event.ImageProcessOrUploadErrorEvent;
import com.renvozo.meiyin.app.common.upload.event.UploadProgressChangeEvent;
import com.renvozo.meiyin.app.common.upload.utils.ImageUploader;
import com.renvozo.meiyin.bean.ImageBean;
import com.renvozo.meiyin.util.TraceLog;
import com.renvozo.meiyin.widget.toast.CustomToast;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class UploadPresenter<IMAGE extends IUploadBean> extends BasePresenter<UploadContract.View<IMAGE>> implements UploadContract.Presenter<IMAGE> {
    private static final String TAG = "UploadPresenter";
    private static final boolean DEBUG = MeiYin.isDebug();

    private ImageUploader mImageUploader;
    private List<MeiYinUploadBean<IMAGE>> mUploadBeanList;
    private int mEditType;
    /**
     * Share of the progress bar given to uploading; the rest, 1 - weight, is shown as already
     * done. With the default 1, the bar is just the fraction of images finished.
     */
    private float mUploadProgressWeight = 1f;
    /**
     * When true, success is delivered after a delay instead of at once.
     */
    private boolean mIsDelayCallback = true;
    /**
     * Set once success is reported for the current upload: progress events queued on the main
     * thread after the last upload finished would otherwise report it again.
     */
    private boolean mSuccessReported;

    public UploadPresenter(UploadContract.View<IMAGE> iUploadView) {
        super(iUploadView);
    }

    /**
     * An image counts as pending while its upload URL is null or empty; a null list gives an empty
     * result rather than failing.
     */
    private List<MeiYinUploadBean> getNeedUploadImageList(List<MeiYinUploadBean<IMAGE>> list) {
        if (list == null) {
            return new ArrayList(0);
        }
        List<MeiYinUploadBean> result = new ArrayList(list.size());
        for (MeiYinUploadBean<IMAGE> md : list) {
            if (TextUtils.isEmpty(md.getUploadUrl())) {
                result.add(md);
            }
        }
        return result;
    }

    /**
     * True only when every bean has a preview upload URL, and also true for an empty list. Each
     * bean is cast to ImageBean, so this path requires IMAGE to be one.
     */
    private boolean isPreviewUploaded(List<MeiYinUploadBean<IMAGE>> list) {
        for (MeiYinUploadBean<IMAGE> bean : list) {
            if (!TextUtils.isEmpty(((ImageBean) bean.getImageBean()).getPreviewUploadUrl())) {
                continue;
            }
            return false;
        }
        return true;
    }

    private void startUploadImageImpl() {
        List<MeiYinUploadBean> needUploadImageList = getNeedUploadImageList(mUploadBeanList);
        // Success needs no pending images and, for the custom photo edit type, also a preview URL
        // on every image. Otherwise the dialog is shown, and the uploader starts only if the view
        // agreed to show it.
        if (needUploadImageList.isEmpty() && (mEditType != ImageUploader.TYPE_PHOTO_CUSTOM || isPreviewUploaded(mUploadBeanList))) {
            uploadSuccess(mUploadBeanList);
        } else if (getView().showUploadDialog(null)) {
            mImageUploader.start(needUploadImageList);
            // Sets the starting value, e.g. 1 of 4 already uploaded with weight 1 gives 0.25.
            updateProgress(needUploadImageList);
        }
    }

    private void uploadSuccess(List<MeiYinUploadBean<IMAGE>> list) {
        List languageFeatureTypeList = new ArrayList();
        if (list == null || mSuccessReported) {
            return;
        }
        mSuccessReported = true;
        for (MeiYinUploadBean md : list) {
            languageFeatureTypeList.add(md.getImageBean());
        }
        if (this.mIsDelayCallback) {
            // The Handler binds to the calling thread's Looper, so this must run on a thread that
            // has one, such as the main thread the event subscribers use.
            new Handler().postDelayed(() -> {
                if (DEBUG) {
                    TraceLog.d(TAG, "uploadSuccess,delay 300 ms");
                }
                getView().onUploadSuccess(languageFeatureTypeList);
                getView().dismissUploadDialog();
            }, 600);
            return;
        }
        getView().onUploadSuccess(languageFeatureTypeList);
        getView().dismissUploadDialog();
    }

    @Override
    public void cancelUpload() {
        getView().dismissUploadDialog();
        if (this.mImageUploader != null) {
            // Clearing the sticky error keeps a failure from the cancelled run from being
            // delivered on the next registration.
            EventBus.getDefault().removeStickyEvent(ImageProcessOrUploadErrorEvent.class);
            this.mImageUploader.cancel();
        }
    }

    @Override
    public int getUploadImageListCount() {
        if (mUploadBeanList == null) {
            return 0;
        }
        return mUploadBeanList.size();
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onImageProcessOrUploadError(ImageProcessOrUploadErrorEvent imageProcessOrUploadErrorEvent) {
        // Removing the sticky copy first stops the same error from being delivered again when the
        // bus is re-registered on resume.
        EventBus.getDefault().removeStickyEvent(ImageProcessOrUploadErrorEvent.class);
        getView().onUploadFailed(imageProcessOrUploadErrorEvent.errorStrId);
        if (this.mImageUploader != null) {
            this.mImageUploader.cancel();
        }
        getView().dismissUploadDialog();
        // The retry dialog appears only for the failed dialog type, and only when the view has no
        // custom error string to toast instead.
        if (imageProcessOrUploadErrorEvent.mDialogType == ImageProcessOrUploadErrorEvent.TYPE_DIALOG_FAILED && getView().showErrorDialog()) {
            getView().showUploadErrorDialog();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onUploadProgressChange(UploadProgressChangeEvent uploadProgressChangeEvent) {
        EventBus.getDefault().removeStickyEvent(UploadProgressChangeEvent.class);
        // A null list means no wrappers were built yet, for instance after the network check
        // failed, so the event is ignored.
        if (mUploadBeanList == null) {
            return;
        }
        if (mUploadBeanList.size() == 0) {
            getView().dismissUploadDialog();
            return;
        }
        List<MeiYinUploadBean> needUploadImageList = getNeedUploadImageList(mUploadBeanList);
        updateProgress(needUploadImageList);
        // Success is reported only once no wrapper is pending, with the same preview rule for the
        // custom photo type as at start.
        if (mUploadBeanList.size() != 0 && needUploadImageList.size() == 0) {
            Iterator<MeiYinUploadBean<IMAGE>> it = this.mUploadBeanList.iterator();
            while (it.hasNext()) {
                if (TextUtils.isEmpty(it.next().getUploadUrl())) {
                    return;
                }
            }
            if (this.mEditType != ImageUploader.TYPE_PHOTO_CUSTOM || isPreviewUploaded(mUploadBeanList)) {
                uploadSuccess(mUploadBeanList);
            }
        }
    }

    @Override
    public void retryUpload() {
        startUploadImageImpl();
    }

    @Override
    public void setDelayCallback(boolean isDelayCallback) {
        this.mIsDelayCallback = isDelayCallback;
    }

    @Override
    public void setUploadProgressWeight(float weight) {
        mUploadProgressWeight = weight;
    }

    @Override
    public void startUploadImage(List<IMAGE> list, int editType) {
        this.mEditType = editType;
        this.mSuccessReported = false;
        this.mImageUploader = new ImageUploader(editType);
        // Without a network the run ends before any wrapper is built. -1 carries no message, so
        // the view toasts only its own error string, if set.
        if (!NetworkUtils.isNetworkAvailable(MeiYin.getApplication())) {
            CustomToast.getInstance().show(R.string.meiyin_error_network_toast);
            getView().dismissUploadDialog();
            getView().onUploadFailed(-1);
            return;
        }
        this.mUploadBeanList = new ArrayList(list.size());
        for (IMAGE image : list) {
            this.mUploadBeanList.add(new MeiYinUploadBean(image));
        }
        startUploadImageImpl();
    }

    protected int updateProgress(List<MeiYinUploadBean> notUploadBeanList) {
        int totalSize = this.mUploadBeanList.size();
        int remainingSize = notUploadBeanList.size();
        int finishSize = totalSize - remainingSize;
        // The finished fraction is scaled into [1 - weight, 1]: with weight 0.5 and 1 of 4 done,
        // 0.5 + 0.5 * 0.25 = 0.625. The shown callers skip this for an empty list, so totalSize is
        // not zero here.
        getView().updateUploadProgress(1 - mUploadProgressWeight + mUploadProgressWeight * (finishSize / 1f / totalSize), finishSize);
        if (DEBUG) {
            TraceLog.d(TAG, "总共：" + totalSize + "，需要上传的：" + remainingSize + "，上传完成：" + finishSize);
        }
        return finishSize;
    }
}
