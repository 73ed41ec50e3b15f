package com.renvozo.mtuploader.model;

import java.io.Serializable;

/**
 * Upload target of one cloud from the upload policy: host url, object key and upload token.
 */
public class ServerConfig implements Serializable {

    private String url;
    private String key;
    private String token;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
