package com.renvozo.libmtsns.framwork.platform;

/**
 * 平台基础配置。由 ConfigParser 从配置文件中按属性名反射赋值，每个属性都要有同名字段和 set 方法。
 */
public class PlatformConfig {
	/** 配置类名（配置文件中的 Name 属性） */
	private String name;
	/** 平台分配的 App Key / App Id */
	private String appKey;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAppKey() {
		return appKey;
	}

	public void setAppKey(String appKey) {
		this.appKey = appKey;
	}
}
