/*
 * Declares joining and leaving an event bus, meant as a pair.
 */
package com.renvozo.meiyin.app.common.presenter;

public interface IEventBusPresenter {

    void registerEventBus();

    void unregisterEventBus();

}
