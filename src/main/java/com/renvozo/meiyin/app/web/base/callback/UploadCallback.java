/*
 * Receives upload events forwarded by UploadDelegateView. getUploadProgressTextType is expected to
 * return one of the two constants, percent or count.
 */
package com.renvozo.meiyin.app.web.base.callback;

import com.renvozo.meiyin.bean.ImageBean;

import java.util.List;

public interface UploadCallback {

    int TYPE_PROGRESS_TEXT_PERCENT = 1;
    int TYPE_PROGRESS_TEXT_COUNT = 2;

    int getUploadProgressTextType();

    void onUploadSuccess(List<ImageBean> result);

    void onShowUploadDialog();

    void onDismissUploadDialog();

    void onUploadFailed();
}
