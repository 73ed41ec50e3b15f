/*
 * Immutable holder for one CombinationBean, exposed as the public final field material.
 */
package com.renvozo.meiyin.app.design.edit.event;

import com.renvozo.meiyin.bean.CombinationBean;

public class DownloadCombinationEvent {
    public final CombinationBean material;

    public DownloadCombinationEvent(CombinationBean material) {
        this.material = material;
    }
}
