/*
 * Pairs a channel with a device token. It gives value equality on both fields and a change test
 * used to decide whether a new token matters.
 */
package com.renvozo.pushkit.sdk.info;

import android.text.TextUtils;

public class TokenInfo {
	public final PushChannel pushChannel;
	public final String deviceToken;

	public TokenInfo(PushChannel pushChannel, String deviceToken) {
		this.pushChannel = pushChannel;
		this.deviceToken = deviceToken;
	}

	/**
	 * The result is true only for a valid channel with a non-empty token that either has no
	 * predecessor or differs in its token string. Channels are not compared: old (2,"a") and new
	 * (6,"a") give false.
	 */
	public static boolean isDiff(TokenInfo oldToken, TokenInfo newToken) {
		boolean newTokenValid = false;
		if (newToken != null
				&& newToken.pushChannel != null
				&& PushChannel.isValid(newToken.pushChannel.getPushChannelId())
				&& !TextUtils.isEmpty(newToken.deviceToken)) {
			newTokenValid = true;
		}

		if (!newTokenValid) {
			return false;
		}

		if (oldToken == null) {//新token有效，旧token为空
			return true;
		}

		return newToken.deviceToken != null && !newToken.deviceToken.equals(oldToken.deviceToken);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}

		TokenInfo other = (TokenInfo) o;

		// Enum constants are singletons, so identity comparison is enough.
		if (pushChannel != other.pushChannel) {
			return false;
		}

		return deviceToken != null ? deviceToken.equals(other.deviceToken) : other.deviceToken == null;
	}

	@Override
	public int hashCode() {
		// The hash combines the same two fields that equals compares, so equal values hash
		// equally.
		int result = pushChannel != null ? pushChannel.hashCode() : 0;
		result = 31 * result + (deviceToken != null ? deviceToken.hashCode() : 0);
		return result;
	}

	@Override
	public String toString() {
		return "TokenInfo{" +
				"pushChannel=" + pushChannel +
				", deviceToken='" + deviceToken + '\'' +
				'}';
	}
}
