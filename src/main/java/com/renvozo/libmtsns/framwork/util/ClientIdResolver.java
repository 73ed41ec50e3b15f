package com.renvozo.libmtsns.framwork.util;

/**
 * 取得配置在资源中的客户端标识（client id / app key）。
 */
public class ClientIdResolver {

	/**
	 * @param value   资源中配置的值
	 * @param encoded 值是否为加密形式。本构建只接受明文配置，加密的值不在这里还原
	 * @return 明文配置原样返回（去掉首尾空白）
	 */
	public static String resolve(String value, boolean encoded) {
		if (encoded) {
			throw new IllegalArgumentException("encoded client ids are not resolved by this build");
		}
		return value == null ? null : value.trim();
	}
}
