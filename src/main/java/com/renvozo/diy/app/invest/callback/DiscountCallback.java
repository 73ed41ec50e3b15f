/*
 * Delivers the result of a discount lookup to a survey result fragment. onSuccess casts the
 * response to DiscountInfo and passes it on to open the coupon dialog. onFailure forwards the
 * error code and message. Both do nothing when isValid() is false.
 */
package com.renvozo.diy.app.invest.callback;

import com.renvozo.diy.app.invest.model.DiscountInfo;
import com.renvozo.diy.app.invest.survey.SurveyResultFragment;
import com.renvozo.meiyin.network.api.SimpleFragmentChangeListener;

public class DiscountCallback extends SimpleFragmentChangeListener {
    public DiscountCallback(SurveyResultFragment targetActivity) {
        super(targetActivity);
    }


    public void notifyDiscount(DiscountInfo data) {
        if (!isValid()) {
            return;
        }
        SurveyResultFragment targetFragment = (SurveyResultFragment) getTarget();
        targetFragment.showCouponDialog(data);
    }


    @Override
    public void onFailure(int code, String msg) {
        if (!isValid()) {
            return;
        }
        SurveyResultFragment targetFragment = (SurveyResultFragment) getTarget();
        targetFragment.onRequestFailed(code, msg);

    }

    @Override
    public void onSuccess(Object obj) {
        notifyDiscount((DiscountInfo) obj);
    }
}
