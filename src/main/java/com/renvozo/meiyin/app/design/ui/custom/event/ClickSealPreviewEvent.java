/*
 * Immutable holder of one long timestamp, fixed when it is constructed.
 */
package com.renvozo.meiyin.app.design.ui.custom.event;

/**
 * 印章预览
 */
public class ClickSealPreviewEvent {
    public final long startTime;

    public ClickSealPreviewEvent(long startTime) {
        this.startTime = startTime;
    }
}
