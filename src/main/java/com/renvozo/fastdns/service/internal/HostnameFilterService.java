/*
 * Rejects hostnames by regular expression before they reach the rest of the service chain. A
 * blacklist match or a whitelist miss returns a failure, and anything else is passed on unchanged.
 */
package com.renvozo.fastdns.service.internal;

import android.text.TextUtils;

import com.renvozo.fastdns.Fastdns;
import com.renvozo.fastdns.log.Logger;
import com.renvozo.fastdns.service.BaseDnsService;
import com.renvozo.fastdns.service.DnsProfile;
import com.renvozo.fastdns.service.ServiceChain;

import java.util.regex.Pattern;

public class HostnameFilterService extends BaseDnsService {
    private Pattern whitelistPattern;
    private Pattern blacklistPattern;

    public HostnameFilterService(String whiteListedRegex,
                                 String blackListedRegex) {
        Logger.debug("hostname whiteListed: %s, blackListed: %s",
                whiteListedRegex, blackListedRegex);

        // A null or empty regex, or one that fails to compile, leaves that list's pattern null,
        // which turns that check off.
        if (!TextUtils.isEmpty(whiteListedRegex)) {
            try {
                whitelistPattern = Pattern.compile(whiteListedRegex);
            } catch (Throwable e) {
                whitelistPattern = null;
                Logger.error(e);
            }
        }

        if (!TextUtils.isEmpty(blackListedRegex)) {
            try {
                blacklistPattern = Pattern.compile(blackListedRegex);
            } catch (Throwable e) {
                blacklistPattern = null;
                Logger.error(e);
            }
        }
    }

    @Override
    public Fastdns.DnsResult lookup(String rawHostname, int netId, int serviceIndex, ServiceChain serviceChain,
                                    DnsProfile profile) {
        // The blacklist is tested first, so a hostname matching both patterns is reported as
        // blacklisted. matches() needs the pattern to cover the whole hostname, not just part of
        // it.
        if (blacklistPattern != null && blacklistPattern.matcher(rawHostname).matches()) {

            return Fastdns.DnsResult.failure(
                    "Hostname in blackListed!", "HostnameFilterService");
        } else if (whitelistPattern != null && !whitelistPattern.matcher(rawHostname).matches()) {
            return Fastdns.DnsResult.failure("Hostname not in whitList!", "HostnameFilterService");
        } else {

            return serviceChain.lookup(rawHostname, netId, serviceIndex, profile);
        }
    }
}
