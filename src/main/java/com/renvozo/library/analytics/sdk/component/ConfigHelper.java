package com.renvozo.library.analytics.sdk.component;

import com.renvozo.library.analytics.sdk.context.AnalyticsSdk;
import com.renvozo.library.analytics.sdk.data.DeviceIdWatcher;

/**
 * Parts of the SDK configuration that the client supplies through the builder.
 */
public final class ConfigHelper {
    private ConfigHelper() {
    }

    /**
     * Gives the device id (gid) of this install.
     */
    public interface LoggerConfig {
        /**
         * Returns the stored id and version (id null when none is known yet). With refresh set,
         * a missing or stale id is also requested from the gid server in the background.
         */
        DeviceIdWatcher.ChangeInfo getDeviceInfo(AnalyticsSdk sdk, boolean refresh);
    }
}
