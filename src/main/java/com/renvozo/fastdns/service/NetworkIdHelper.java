/*
 * Holds a process-wide network id: the hash code of the active network's key, or 0 when there is
 * no key. It is recomputed only by refreshNetworkId and otherwise returned as cached.
 */
package com.renvozo.fastdns.service;

import android.text.TextUtils;

import com.renvozo.fastdns.log.Logger;
import com.renvozo.fastdns.util.ActiveNetwork;

public class NetworkIdHelper {
    /**
     * Volatile so a refresh on a background thread is seen by lookup threads; stays 0 until the
     * first refresh.
     */
    private static volatile int networkId = 0;

    public static int getNetworkId() {
        return networkId;
    }

    public static int refreshNetworkId() {
        Logger.debug("Refresh network id...");
        networkId = computeNetworkId();
        return getNetworkId();
    }

    private static int computeNetworkId() {
        String networkKey = ActiveNetwork.getNetworkKey();
        if (TextUtils.isEmpty(networkKey)) {
            return 0;
        } else {
            // Distinct keys can share a hash code, so equal ids do not prove the same network.
            return networkKey.hashCode();
        }
    }

}
