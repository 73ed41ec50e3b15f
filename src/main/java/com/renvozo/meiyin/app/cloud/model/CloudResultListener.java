/*
 * Routes the cloud request's outcome to MeiYinCloudResultActivity: failures and unusable successes
 * call onError, and a usable success calls loadPicture. Both callbacks do nothing when isValid()
 * returns false.
 */
package com.renvozo.meiyin.app.cloud.model;

import android.text.TextUtils;

import com.renvozo.meiyin.R;
import com.renvozo.meiyin.app.cloud.MeiYinCloudResultActivity;
import com.renvozo.meiyin.network.api.SimpleActivityChangeListener;

public class CloudResultListener extends SimpleActivityChangeListener<CloudResultEntity, MeiYinCloudResultActivity> {

    public CloudResultListener(MeiYinCloudResultActivity target) {
        super(target);
    }

    @Override
    public void onFailure(int errorCode, String errorMsg) {
        if (!isValid()) {
            return;
        }

        // A null or empty server message is replaced by the generic cloud-beauty error string.
        getTarget().onError(TextUtils.isEmpty(errorMsg) ?
            getTarget().getResources().getString(R.string.meiyin_cloud_beauty_exception) :
            errorMsg);
    }


    @Override
    public void onSuccess(CloudResultEntity response) {
        if (!isValid()) {
            return;
        }

        // A response counts as usable only with a non-empty recommendList; picUrl is not checked
        // here.
        boolean isDataCorrect = response != null
            && response.recommendList != null
            && response.recommendList.size() != 0;

        if (!isDataCorrect) {
            getTarget().onError(getTarget().getResources().getString(R.string.meiyin_cloud_beauty_exception));

        } else {
            getTarget().loadPicture(response);
        }
    }
}
