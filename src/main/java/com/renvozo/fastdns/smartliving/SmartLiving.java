/*
 * Contract for smart living: start, stop, report bad addresses and adjust per-host DNS profiles.
 */
package com.renvozo.fastdns.smartliving;

import com.renvozo.fastdns.service.DnsProfile;

public interface SmartLiving {

    void fbBadInetAddress(String inetAddress);

    void startSmartLiving();

    void stopSmartLiving();

    DnsProfile adjustDnsProfile(String hostname, DnsProfile dnsProfile);
}
