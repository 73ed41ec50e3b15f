/*
 * Holds three credential strings for an app on the APM server; they are set once in the
 * constructor, cannot change afterwards and are read back through getters.
 */
package com.renvozo.library.optimus.apm;

/**
 * Credentials of an app on the APM server.
 */
public class ApmConfig {

    private final String appKey;
    private final String publicKey;
    private final String secret;

    public ApmConfig(String appKey, String publicKey, String secret) {
        this.appKey = appKey;
        this.publicKey = publicKey;
        this.secret = secret;
    }

    public String getAppKey() {
        return appKey;
    }

    public String getPublicKey() {
        return publicKey;
    }

    public String getSecret() {
        return secret;
    }
}
