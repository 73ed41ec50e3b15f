/*
 * Pairs a download id with its font model, so later progress updates keyed by that id reach the
 * model.
 */
package com.renvozo.meiyin.app.design.ui.text.event;

import com.renvozo.meiyin.app.design.ui.custom.model.MaterialModel;

public class AddDownLoadFontEvent {

    public final int downloadId;
    public final MaterialModel material;

    public AddDownLoadFontEvent(int downloadId, MaterialModel material) {
        this.downloadId = downloadId;
        this.material = material;
    }
}
