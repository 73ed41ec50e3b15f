/*
 * Receives a device id and its version from ChangeNotifier when either changes.
 */
package com.renvozo.library.analytics;

/**
 * 当前设备ID变化监听
 */

public interface IdCallback {
    void onValueChanged(String did, int version);
}
