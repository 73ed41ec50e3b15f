package com.renvozo.libmtsns.Tencent;

import com.renvozo.libmtsns.framwork.platform.PlatformConfig;

/**
 * QQ 平台配置（配置文件中的 Tencent 节点），AppKey 为 QQ 互联的 App Id。
 */
public class PlatformTencentConfig extends PlatformConfig {
	/** 授权范围 */
	private String scope = "all";

	public String getScope() {
		return scope;
	}

	public void setScope(String scope) {
		this.scope = scope;
	}
}
