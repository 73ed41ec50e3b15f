/*
 * Presenter contract: expose the view and manage EventBus registration.
 */
package com.renvozo.meiyin.app.common.mvp.presenter;

/**
 * <p>
 * P层接口作基类，规定基本通用行为和方法
 */

public interface IBasePresenter<VIEW> {
    VIEW getView();

    void registerEventBus();

    void unregisterEventBus();
}
