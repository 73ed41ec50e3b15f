package com.renvozo.dns;

import com.renvozo.fastdns.Fastdns;

public class HijackDnsService implements Fastdns.DnsService {
    @Override
    public Fastdns.DnsResult lookup(String host) {
        Fastdns.DnsRecord[] records = new Fastdns.DnsRecord[] {
                new Fastdns.DnsRecord("1.1.1.1", "MTHijackService", 60, host, "")
        };
        return Fastdns.DnsResult.create("MTHijackService", 0L, records);
    }
}
