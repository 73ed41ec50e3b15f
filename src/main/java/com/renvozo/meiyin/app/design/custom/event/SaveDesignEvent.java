/*
 * Immutable save request; the no-argument constructor means a normal save rather than a cancel.
 */
package com.renvozo.meiyin.app.design.custom.event;

/**
 * 保存自定义区域数据
 */

public class SaveDesignEvent {

    public final boolean isCancel; // 是否是取消保存

    public SaveDesignEvent() {
        this.isCancel = false;
    }

    public SaveDesignEvent(boolean isCancel) {
        this.isCancel = isCancel;
    }
}
