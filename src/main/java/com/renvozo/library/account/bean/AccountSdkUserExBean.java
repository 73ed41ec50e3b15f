/*
 * Profile of the current account: numeric id, display name, avatar, phone with country code,
 * email, gender and birthday, as plain fields with a getter and setter each.
 */
package com.renvozo.library.account.bean;

/**
 * 当前账号的用户资料（ACCOUNT_TABLE 中 PREFERENCES_KEY_USER 保存的 JSON）。
 */
public class AccountSdkUserExBean {
    /**
     * A long here, while AccountSdkUserHistoryBean keeps uid as a String. Moving between the two
     * needs String.valueOf or Long.parseLong.
     */
    private long id;
    private String screen_name;
    private String avatar;
    private String phone_cc;
    private String phone;
    private String email;
    /**
     * Gender and birthday are kept as strings, and no format is checked here.
     */
    private String gender;
    private String birthday;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getScreen_name() {
        return screen_name;
    }

    public void setScreen_name(String screen_name) {
        this.screen_name = screen_name;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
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

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getBirthday() {
        return birthday;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }
}
