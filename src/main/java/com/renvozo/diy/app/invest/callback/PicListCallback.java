/*
 * Hands a picture list response to a survey detail fragment. onSuccess casts the payload to
 * PicListResult, and notifyPicList passes it to showSurveyList. onFailure sends the code and
 * message to showError. Both paths return early when isValid() is false.
 */
package com.renvozo.diy.app.invest.callback;

import com.renvozo.diy.app.invest.model.PicListResult;
import com.renvozo.diy.app.invest.survey.SurveyDetailFragment;
import com.renvozo.meiyin.network.api.SimpleFragmentChangeListener;

public class PicListCallback extends SimpleFragmentChangeListener {
    public PicListCallback(SurveyDetailFragment targetActivity) {
        super(targetActivity);
    }

    public void notifyPicList(PicListResult data) {
        if (!isValid()) {
            return;
        }
        SurveyDetailFragment targetFragment = (SurveyDetailFragment) getTarget();
        targetFragment.showSurveyList(data);
    }

    @Override
    public void onFailure(int code, String msg) {
        if (!isValid()) {
            return;
        }
        SurveyDetailFragment targetFragment = (SurveyDetailFragment) getTarget();
        targetFragment.showError(code, msg);
    }

    @Override
    public void onSuccess(Object obj) {
        notifyPicList((PicListResult) obj);
    }
}
