package com.renvozo.library.analytics.sdk.collector;

import com.renvozo.library.analytics.sdk.component.ConfigHelper;
import com.renvozo.library.analytics.sdk.data.DeviceIdWatcher;

/**
 * The device-id source the clients hand to the SDK builder: the gid kept by DeviceIdWatcher,
 * refreshed from the gid server over the network.
 */
public class NetworkConfig extends DeviceIdWatcher implements ConfigHelper.LoggerConfig {
}
