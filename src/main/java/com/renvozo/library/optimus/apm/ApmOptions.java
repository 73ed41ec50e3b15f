/*
 * Mutable report settings: the test flag, sid, channel and Wi-Fi-only flag. Every field is
 * volatile, so a value set on one thread is seen by readers on other threads. The channel is never
 * null, because it starts as "" and the setter stores "" in place of null.
 */
package com.renvozo.library.optimus.apm;

/**
 * Values sent with every APM report; {@code test} selects the test server.
 */
public class ApmOptions {

    private volatile boolean test;
    private volatile int sid;
    private volatile String channel = "";
    private volatile boolean uploadOnlyOnWifi;

    public boolean isTest() {
        return test;
    }

    public void setTest(boolean test) {
        this.test = test;
    }

    public int getSid() {
        return sid;
    }

    public void setSid(int sid) {
        this.sid = sid;
    }

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        // A null channel is stored as "", so getChannel never returns null.
        this.channel = channel == null ? "" : channel;
    }

    public boolean isUploadOnlyOnWifi() {
        return uploadOnlyOnWifi;
    }

    public void setUploadOnlyOnWifi(boolean uploadOnlyOnWifi) {
        this.uploadOnlyOnWifi = uploadOnlyOnWifi;
    }
}
