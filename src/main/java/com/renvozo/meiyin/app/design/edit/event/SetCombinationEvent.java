/*
 * Carries a CombinationBean and a checkPhoto flag, both public and mutable; the one-argument
 * constructor keeps checkPhoto at its default of true.
 */
package com.renvozo.meiyin.app.design.edit.event;

import com.renvozo.meiyin.bean.CombinationBean;

public class SetCombinationEvent {
    public CombinationBean combinationBean;
    public boolean checkPhoto = true;

    public SetCombinationEvent(CombinationBean combinationBean) {
        this.combinationBean = combinationBean;
    }

    public SetCombinationEvent(CombinationBean combinationBean, boolean checkPhoto) {
        this.combinationBean = combinationBean;
        this.checkPhoto = checkPhoto;
    }
}
