/*
 * Token set for one client: access and refresh tokens with their expiry values, held in plain
 * fields with a getter and setter each.
 */
package com.renvozo.library.account.bean;

/**
 * 登录结果中 module_client_token 下某个客户端的令牌。
 */
public class AccountModuleClientBean {
    /**
     * Field names are snake_case like the keys in the login result. A name-based JSON mapper
     * matches them only while they stay unchanged.
     */
    private String client_id;
    private String access_token;
    private String refresh_token;
    /**
     * Both expiry values stay 0 when nothing sets them.
     */
    private long expires_at;
    private long refresh_expires_at;

    public String getClient_id() {
        return client_id;
    }

    public void setClient_id(String client_id) {
        this.client_id = client_id;
    }

    public String getAccess_token() {
        return access_token;
    }

    public void setAccess_token(String access_token) {
        this.access_token = access_token;
    }

    public String getRefresh_token() {
        return refresh_token;
    }

    public void setRefresh_token(String refresh_token) {
        this.refresh_token = refresh_token;
    }

    public long getExpires_at() {
        return expires_at;
    }

    public void setExpires_at(long expires_at) {
        this.expires_at = expires_at;
    }

    public long getRefresh_expires_at() {
        return refresh_expires_at;
    }

    public void setRefresh_expires_at(long refresh_expires_at) {
        this.refresh_expires_at = refresh_expires_at;
    }
}
