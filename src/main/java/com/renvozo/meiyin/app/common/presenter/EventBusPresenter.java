package com.renvozo.meiyin.app.common.presenter;

import org.greenrobot.eventbus.c;

/**
 * Registers this object on the bus. Every registerEventBus needs a matching unregisterEventBus.
 */
public class EventBusPresenter implements IEventBusPresenter{

    @Override
    public void registerEventBus() {
        c.a().a(this);
    }

    @Override
    public void unregisterEventBus() {
        c.a().b(this);
    }
}
