/*
 * Immutable profile of one Weixin user, built by AuthStore.parseUserInfo from the sns/userinfo
 * JSON. Empty strings and sex 0 there stand for fields the JSON lacked, and openId is then
 * non-empty.
 */
package com.renvozo.libmtsns.Weixin.model;

/**
 * 微信用户资料（sns/userinfo 接口的返回）。
 */
public class UserInfo {
	private final String openId;
	private final String unionId;
	private final String nickname;
	private final String headImageUrl;
	private final int sex;

	public UserInfo(String openId, String unionId, String nickname, String headImageUrl, int sex) {
		this.openId = openId;
		this.unionId = unionId;
		this.nickname = nickname;
		this.headImageUrl = headImageUrl;
		this.sex = sex;
	}

	public String getOpenId() {
		return openId;
	}

	public String getUnionId() {
		return unionId;
	}

	public String getNickname() {
		return nickname;
	}

	public String getHeadImageUrl() {
		return headImageUrl;
	}

	public int getSex() {
		return sex;
	}
}
