/*
 * Routes an idea list response to a survey result fragment. onSuccess casts the payload to
 * IdeaListResult and passes it through notifyResult to showResult. onFailure passes the code and
 * message to showError. Each path first checks isValid() and returns without touching the fragment
 * when it fails.
 */
package com.renvozo.diy.app.invest.callback;

import com.renvozo.diy.app.invest.model.IdeaListResult;
import com.renvozo.diy.app.invest.survey.SurveyResultFragment;
import com.renvozo.meiyin.network.api.SimpleFragmentChangeListener;

public class IdeaListCallback extends SimpleFragmentChangeListener {

    public IdeaListCallback(SurveyResultFragment targetActivity) {
        super(targetActivity);
    }

    public void notifyResult(IdeaListResult data) {
        if (!isValid()) {
            return;
        }
        SurveyResultFragment targetFragment = (SurveyResultFragment) getTarget();
        targetFragment.showResult(data);
    }

    @Override
    public void onFailure(int code, String msg) {
        if (!isValid()) {
            return;
        }
        SurveyResultFragment targetFragment = (SurveyResultFragment) getTarget();
        targetFragment.showError(code, msg);
    }

    @Override
    public void onSuccess(Object obj) {
        notifyResult((IdeaListResult) obj);
    }
}
