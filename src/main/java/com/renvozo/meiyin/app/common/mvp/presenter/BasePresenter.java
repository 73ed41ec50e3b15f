/*
 * Abstract presenter that keeps the view given at construction and registers itself on the default
 * EventBus. registerEventBus unregisters first, so repeated calls leave one registration.
 */
package com.renvozo.meiyin.app.common.mvp.presenter;

import org.greenrobot.eventbus.EventBus;

/**
 * <p>
 * P层抽象基类
 */

public abstract class BasePresenter<VIEW> implements IBasePresenter<VIEW> {
    private VIEW mView;

    protected BasePresenter(VIEW view) {
        this.mView = view;
    }

    @Override
    public VIEW getView() {
        return mView;
    }

    @Override
    public void registerEventBus() {
        unregisterEventBus();
        EventBus.getDefault().register(this);
    }

    @Override
    public void unregisterEventBus() {
        EventBus.getDefault().unregister(this);
    }
}
