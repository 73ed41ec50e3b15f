/*
 * Immutable holder for a Weibo user's id, screen name, avatar url, gender and description, as
 * AccountStore.parseUserInfo extracts them.
 */
package com.renvozo.libmtsns.SinaWeibo.model;

/**
 * 微博用户资料（users/show 接口的返回）。
 */
public class UserInfo {
	private final String id;
	private final String screenName;
	private final String avatar;
	private final String gender;
	private final String description;

	public UserInfo(String id, String screenName, String avatar, String gender, String description) {
		this.id = id;
		this.screenName = screenName;
		this.avatar = avatar;
		this.gender = gender;
		this.description = description;
	}

	public String getId() {
		return id;
	}

	public String getScreenName() {
		return screenName;
	}

	public String getAvatar() {
		return avatar;
	}

	public String getGender() {
		return gender;
	}

	public String getDescription() {
		return description;
	}
}
