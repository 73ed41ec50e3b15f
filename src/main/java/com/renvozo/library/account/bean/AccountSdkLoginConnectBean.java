/*
 * Holds a login result: access and refresh tokens with their expiries, the platform, per-client
 * tokens, and three string fields set by client code. Every field is plain state with a getter and
 * setter, and nothing is validated or derived here.
 */
package com.renvozo.library.account.bean;

import java.util.ArrayList;

/**
 * 账号登录结果（账号页面 accountLoginConnect / accountRefreshAccessToken 的 data，
 * 或登录接口的 response）。expires_at 为令牌过期的时间戳（秒）；*_ex 字段由客户端从
 * user / suggested_info 节点提取后保存。
 */
public class AccountSdkLoginConnectBean {
    private String access_token;
    /**
     * Stays 0 when nothing sets it, so 0 means no value rather than a real time.
     */
    private long expires_at;
    private String refresh_token;
    private long refresh_expires_at;
    private String platform;
    /**
     * The three *_ex strings stay null until code outside this class sets them.
     */
    private String id_ex;
    private String user_ex;
    private String suggested_info_ex;
    /**
     * Unlike the other fields, it does not use a snake_case name. It stays null, not an empty
     * list, until a list is set.
     */
    private ArrayList<AccountModuleClientBean> moduleClients;

    public String getAccess_token() {
        return access_token;
    }

    public void setAccess_token(String access_token) {
        this.access_token = access_token;
    }

    public long getExpires_at() {
        return expires_at;
    }

    public void setExpires_at(long expires_at) {
        this.expires_at = expires_at;
    }

    public String getRefresh_token() {
        return refresh_token;
    }

    public void setRefresh_token(String refresh_token) {
        this.refresh_token = refresh_token;
    }

    public long getRefresh_expires_at() {
        return refresh_expires_at;
    }

    public void setRefresh_expires_at(long refresh_expires_at) {
        this.refresh_expires_at = refresh_expires_at;
    }

    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public String getId_ex() {
        return id_ex;
    }

    public void setId_ex(String id_ex) {
        this.id_ex = id_ex;
    }

    public String getUser_ex() {
        return user_ex;
    }

    public void setUser_ex(String user_ex) {
        this.user_ex = user_ex;
    }

    public String getSuggested_info_ex() {
        return suggested_info_ex;
    }

    public void setSuggested_info_ex(String suggested_info_ex) {
        this.suggested_info_ex = suggested_info_ex;
    }

    public ArrayList<AccountModuleClientBean> getModuleClients() {
        return moduleClients;
    }

    public void setModuleClients(ArrayList<AccountModuleClientBean> moduleClients) {
        this.moduleClients = moduleClients;
    }
}
