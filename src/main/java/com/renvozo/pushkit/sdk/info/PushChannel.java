/*
 * Maps the integer channel ids used in broadcasts and tokens to constants. It also classifies
 * channels as manufacturer channels, as MT_PUSH, or as valid for token handling.
 */
package com.renvozo.pushkit.sdk.info;

public enum PushChannel {
	NONE(0), GE_TUI(1), XIAO_MI(2), APNS(3), FCM(4), MT_PUSH(5), HUA_WEI(6), MEI_ZU(7), OPPO(8), VIVO(9), PUSH_10(
			10);

	int channelId = 0;

	PushChannel(int channelId) {
		this.channelId = channelId;
	}

	/**
	 * The scan is linear, and unknown ids fall back to NONE; for example getPushChannel(42)
	 * returns NONE.
	 */
	public static PushChannel getPushChannel(int channelId) {
		for (PushChannel value : values()) {
			if (value.channelId == channelId) {
				return value;
			}
		}
		return NONE;
	}

	/**
	 * 判断渠道是否是厂商渠道
	 *
	 * @param channel
	 * @return 是厂商渠道返回true，否则返回false
	 */
	public static boolean isManufactor(PushChannel channel) {
		if (channel == null) {
			return false;
		}

		int tmpChannelId = channel.getPushChannelId();
		// The manufacturer set is ids 2, 6, 7, 8 and 9.
		return tmpChannelId == XIAO_MI.getPushChannelId() || tmpChannelId == HUA_WEI.getPushChannelId()
				|| tmpChannelId == MEI_ZU.getPushChannelId() || tmpChannelId == OPPO.getPushChannelId()
				|| tmpChannelId == VIVO.getPushChannelId();
	}

	/**
	 * 判断渠道是否是厂商渠道
	 *
	 * @param tokenInfo
	 * @return 是厂商渠道返回true，否则返回false
	 */
	public static boolean isManufactor(TokenInfo tokenInfo) {
		if (tokenInfo == null || tokenInfo.pushChannel == null) {
			return false;
		}

		return isManufactor(tokenInfo.pushChannel);
	}

	public static boolean isMeitu(TokenInfo tokenInfo) {
		if (tokenInfo == null || tokenInfo.pushChannel == null) {
			return false;
		}

		if (tokenInfo.pushChannel.getPushChannelId() == MT_PUSH.getPushChannelId()) {
			return true;
		}

		return false;
	}

	public int getPushChannelId() {
		return channelId;
	}

	public static boolean isValid(int channelId) {
		// The valid ids are 1 to 9 with 3 excluded, so isValid(10) and isValid(0) are both false.
		if (channelId <= NONE.getPushChannelId() || channelId > VIVO.getPushChannelId()) {
			return false;
		}
		return channelId != APNS.getPushChannelId(); //APNS 不算有效渠道

	}
}
