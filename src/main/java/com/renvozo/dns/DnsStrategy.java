/*
 * Supplies the DNS settings used to build the resolver: upstream services; direct, excluded and
 * pre-resolved host sets; and enabled, local-only and test-mode switches.
 */
package com.renvozo.dns;

import com.renvozo.fastdns.Fastdns;

import java.util.Set;

public interface DnsStrategy {
    Fastdns.DnsService[] getDnsServices();
    Set<String> getDirectHosts();
    Set<String> getExcludeHosts();
    Set<String> getPreInitHosts();

    boolean isTestMode();
    void setTestMode(boolean testMode);

    boolean isOnlyLocalDns();
    boolean isEnabled();
    void loadTestJson(String string);
}
