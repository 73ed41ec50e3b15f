/*
 * A Fastdns that forwards each call except destroy to the delegate it was built with. It also
 * keeps the context and the DnsStrategy it was built from, so callers can reach the strategy and
 * its test mode. FastdnsManager.buildInstance creates it.
 */
package com.renvozo.dns;

import android.content.Context;

import com.renvozo.fastdns.Fastdns;
import com.renvozo.fastdns.MTFastdns;
import com.renvozo.fastdns.service.DnsProfile;

public class FastdnsWrapper implements Fastdns {
    private final Fastdns delegate;
    private final DnsStrategy strategy;
    private final Context context;

    /**
     * The context is the one given to FastdnsManager.createInstance, kept as passed rather than as
     * its application context.
     */
    protected FastdnsWrapper(Context context, Fastdns delegate, DnsStrategy strategy) {
        this.delegate = delegate;
        this.strategy = strategy;
        this.context = context;
    }

    @Override
    public Fastdns.InjectResult startWork() {
        return delegate.startWork();
    }

    @Override
    public boolean injectLibrary(String libraryName) {
        return delegate.injectLibrary(libraryName);
    }

    @Override
    public Fastdns.InjectResult getCurrentStatus() {
        return delegate.getCurrentStatus();
    }

    @Override
    public void stopWork() {
        delegate.stopWork();
    }

    @Override
    public boolean onWebViewLoaded() {
        return delegate.onWebViewLoaded();
    }

    @Override
    public void setOnlyLocalDns(boolean value) {
        delegate.setOnlyLocalDns(value);
    }

    @Override
    public boolean isFastdnsWorking() {
        return delegate.isFastdnsWorking();
    }

    @Override
    public String[] getAddressByHost(String host) {
        return delegate.getAddressByHost(host);
    }

    @Override
    public DnsRecord[] getAllByHost(String host) {
        return delegate.getAllByHost(host);
    }

    @Override
    public DnsResult getAnswerByHost(String host) {
        return delegate.getAnswerByHost(host);
    }

    @Override
    public Fastdns.DnsResult getAnswerByHost(String host, DnsProfile profile) {
        return delegate.getAnswerByHost(host, profile);
    }

    @Override
    public Fastdns.DnsResult getCachedAnswerByHost(String host) {
        return delegate.getCachedAnswerByHost(host);
    }

    @Override
    public void fbBadInetAddress(String ip) {
        delegate.fbBadInetAddress(ip);
    }

    @Override
    public void preInitHosts(String[] hosts) {
        delegate.preInitHosts(hosts);
    }

    @Override
    public void destroy() {
        // Tears down through the static MTFastdns.destroyInstance instead of forwarding to the
        // delegate.
        MTFastdns.destroyInstance();
    }

    public Context getContext() {
        return context;
    }

    public DnsStrategy getStrategy() {
        return strategy;
    }

    /**
     * Reads the strategy's test mode on each call, so later setTestMode calls show up here.
     */
    public boolean isTest() {
        return strategy.isTestMode();
    }
}
