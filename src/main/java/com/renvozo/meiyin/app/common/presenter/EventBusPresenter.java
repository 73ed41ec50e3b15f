/*
 * Registers and unregisters this presenter with the default EventBus; subclasses supply the
 * @Subscribe methods that receive events.
 */
package com.renvozo.meiyin.app.common.presenter;

import org.greenrobot.eventbus.EventBus;

public class EventBusPresenter implements IEventBusPresenter{

    @Override
    public void registerEventBus() {
        EventBus.getDefault().register(this);
    }

    @Override
    public void unregisterEventBus() {
        EventBus.getDefault().unregister(this);
    }
}
