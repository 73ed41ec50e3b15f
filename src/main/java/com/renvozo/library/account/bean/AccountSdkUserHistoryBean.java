/*
 * One account that has signed in on this device: uid, avatar, screen name, phone with country
 * code, email and platform, as plain fields with a getter and setter each.
 */
package com.renvozo.library.account.bean;

/**
 * 本机登录过的账号（用于登录页的历史账号和宿主读取头像、昵称）。
 */
public class AccountSdkUserHistoryBean {
    /**
     * Text here, unlike the long id in AccountSdkUserExBean.
     */
    private String uid;
    private String avatar;
    private String screen_name;
    private String phone_cc;
    private String phone;
    private String email;
    /**
     * A plain string. Nothing in this class ties it to AccountSdkPlatform.
     */
    private String platform;

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getScreen_name() {
        return screen_name;
    }

    public void setScreen_name(String screen_name) {
        this.screen_name = screen_name;
    }

    public String getPhone_cc() {
        return phone_cc;
    }

    public void setPhone_cc(String phone_cc) {
        this.phone_cc = phone_cc;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }
}
