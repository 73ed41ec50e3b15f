/*
 * Immutable event that carries the time at which a seal preview was started.
 */
package com.renvozo.meiyin.app.design.custom.event;

/**
 * 印章预览
 */
public class ClickSealPreviewEvent {

    // 启动预览的时间
    public final long startTime;

    public ClickSealPreviewEvent(long startTime) {
        this.startTime = startTime;
    }

}
