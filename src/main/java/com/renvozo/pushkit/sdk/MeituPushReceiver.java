/*
 * Routes push broadcasts to subclass callbacks by the int "key_action" extra. Before dispatching,
 * it requires a non-zero MeituPush.smallIcon, an initialized PushKitManager, a non-null extras
 * bundle, a combine state other than -1 and a known channel. Payload actions are parsed into a
 * PushInfo, filtered by id and counted for arrival. They then go either to light-push handling or
 * to onPush/onClickedPush. Token actions upload the token and may call onReceiveToken. Result
 * actions unpack the extras into TokenInfo values for no-op hooks that subclasses may override;
 * only the three abstract methods must be implemented.
 */
package com.renvozo.pushkit.sdk;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.renvozo.pushkit.PushConfig;
import com.renvozo.pushkit.PushKitHelper;
import com.renvozo.pushkit.PushKitManager;
import com.renvozo.pushkit.PushRequests;
import com.renvozo.pushkit.sdk.info.PushChannel;
import com.renvozo.pushkit.sdk.info.PushInfo;
import com.renvozo.pushkit.sdk.info.TokenInfo;

public abstract class MeituPushReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// The application context is used so that the Application check below can pass and init
		// receives a context that outlives this broadcast.
		context = context.getApplicationContext();
		// While smallIcon is 0 every broadcast is dropped, and manager init is not attempted
		// either.
		if (MeituPush.smallIcon == 0) {
			PushKitHelper.getLogger().warn("MeituPushReceiver return, smallIcon=0");
			return;
		} else if (PushKitManager.getAppContext() == null && context instanceof Application) {
			PushKitManager.init(context);
		}

		if (PushKitManager.getAppContext() == null) {
			PushKitHelper.getLogger().warn("MeituPushReceiver return, initContext failed.");
			return; // 防止出现Manager中context为空的问题
		}

		Bundle bundle = intent.getExtras();
		if (bundle == null) {
			return;
		}

		// A value of -1 stops every action. Of the other values, only 1 (combined) and 0 (single
		// channel) change behaviour, in the token case below.
		int combineType = MeituPush.isCombine();
		if (combineType == -1) {// 渠道合并异常时
			return;
		}

		// Bundle.getInt yields 0 for a missing key. A missing action therefore falls to the
		// default branch, and a missing channel maps to NONE and returns below.
		int cmd = bundle.getInt("key_action");
		int channelId = bundle.getInt("key_channel");
		PushChannel curChannel = PushChannel.getPushChannel(channelId);// 渠道
		PushKitHelper.getLogger().info("Dispatch cmd=" + cmd + " channel=" + curChannel.name() + " combine=" + combineType);

		if (curChannel == PushChannel.NONE) {
			return;
		}

		PushChannel curPushChannel = PushChannel.NONE;
		// curPushChannel is the channel of the saved or pending token for this channel id. When
		// neither exists it stays NONE, so every unclicked payload from a real channel fails the
		// channel check in case 10000.
		TokenInfo curToken = PushConfig.getInstance().loadTokenInfo(channelId);// 尚无已保存的tokenInfo时取待处理的tokenInfo
		if (curToken == null) {
			curToken = PushConfig.getInstance().getPendingTokenInfo(channelId);
			PushKitHelper.getLogger().info("receiver get pending tokenInfo");
		}
		if (curToken != null) {
			curPushChannel = curToken.pushChannel;
		}

		switch (cmd) {
			case 10000: {// 获取推送消息
				String strPayload = bundle.getString("key_payload");
				boolean isClicked = bundle.getBoolean("key_clicked", false);
				// When the sender omits this extra, arrival is counted by default.
				boolean arrivalStatistic = bundle.getBoolean("key_arrivalStatistic", true);
				PushKitHelper.getLogger().info("payload from:" + curChannel + " curPushChannel=" + curPushChannel
						+ " clicked=" + isClicked + " arrivalStat=" + arrivalStatistic + " payload=" + strPayload);
				// Clicked messages skip the channel match, so a click is handled even if it came
				// from a channel other than the one holding the token.
				if (!isClicked) {
					if (curPushChannel != curChannel) {// 未点击的消息只处理当前渠道的
						return;
					}
				}

				// An unparsable or null payload reaches onEmptyPush and nothing else.
				final PushInfo push = PushRequests.parsePushInfo(strPayload);
				if (push == null) {
					PushKitHelper.getLogger().warn("GET_PAYLOAD is not PushKit Schema");
					onEmptyPush();
					return;
				}

				// Processing continues only when isFiltered returns true for this id.
				if (!PushKitManager.getInstance().isFiltered(push.id)) {// 重复消息不处理
					PushKitHelper.getLogger().warn("push.id=" + push.id + " is Duplicate");
					return;
				}

				PushKitHelper.getLogger().info("GET_PAYLOAD push.id=" + push.id);
				// Arrival is reported only for unclicked messages with the flag on and a non-empty
				// id. A clicked message or an id of "" is never reported.
				if (!isClicked && arrivalStatistic && !TextUtils.isEmpty(push.id)) {// 到达统计
					PushKitManager.getInstance().notifyMessageReceived(push);
				}
				PushKitHelper.getLogger().info("MeituPushReceiver channel=" + channelId + " clicked=" + isClicked
						+ " push.id=" + push.id);

				// A light push is handed to the device manager whether or not it was clicked, and
				// neither onPush nor onClickedPush runs for it.
				if (push.isLightPush()) {
					// 应用间推送
					PushKitManager.getInstance().getDeviceManager().handleLightPush(push, curChannel);

				} else {
					// 通知栏点击
					if (isClicked) {
						onClickedPush(context, push, curChannel);
					} else {
						onPush(context, push, curChannel);
					}
				}
				break;
			}
			case 10001: {// 获取token
				String token = bundle.getString("key_token");
				PushKitHelper.getLogger().info(
						"getToken from " + curChannel + " combine=" + combineType + " curPushChannel=" + curPushChannel
								+ " token=" + token);
				// An empty or missing token stops here, before the upload and before the subclass
				// is told.
				if (TextUtils.isEmpty(token)) {
					return;
				}
				TokenInfo tokenInfo = new TokenInfo(curChannel, token);
				// The upload happens for every non-empty token. Forwarding then depends on combine
				// mode: with 1 only MT_PUSH tokens reach onReceiveToken; with 0 tokens from any
				// channel do; any other value forwards none.
				PushKitManager.getInstance().notifyUploadToken(tokenInfo);

				int isCombine = MeituPush.isCombine();
				if (isCombine == 1) {// 渠道合并
					if (curChannel.getPushChannelId() == PushChannel.MT_PUSH.getPushChannelId()) {
						onReceiveToken(context, token, curChannel);
					}
				} else if (isCombine == 0) {// 单渠道
					onReceiveToken(context, token, curChannel);
				}
				break;
			}
			case 10002: { // token上传云后台结果
				String token = bundle.getString("key_token");
				boolean isSuc = bundle.getBoolean("key_result", false);
				String msg = bundle.getString("key_msg");

				// The token may be null here because this case does not check it before building
				// the TokenInfo.
				TokenInfo tokenInfo = new TokenInfo(curChannel, token);
				onTokenUpload(tokenInfo, isSuc, bundle.getString("key_app_lang"),
						bundle.getString("key_country"),
						msg);
				break;
			}
			case 10003: { // token合并上传云后台结果
				String token = bundle.getString("key_token");
				boolean isSuc = bundle.getBoolean("key_result", false);
				String msg = bundle.getString("key_msg");

				TokenInfo meituInfo = new TokenInfo(curChannel, token);

				String manuToken = bundle.getString("key_token_manu");
				int channelId_m = bundle.getInt("key_channel_manu");
				// The second token's channel comes from its own extra. A missing extra gives id 0
				// and so NONE.
				TokenInfo manuInfo = new TokenInfo(PushChannel.getPushChannel(channelId_m), manuToken);

				onTokenCombine(meituInfo, manuInfo, isSuc, bundle.getString("key_app_lang"),
						bundle.getString("key_country"),
						msg);
				break;
			}
			case 10100: { // 别名绑定上传云后台结果
				String token = bundle.getString("key_token");
				boolean isSuc = bundle.getBoolean("key_result", false);

				String imei = bundle.getString("key_imei");
				String gid = bundle.getString("key_gid");
				// A uid of 0, the default for a missing extra, means no uid was bound. Each
				// non-empty alias gets its own callback, so one broadcast can fire up to three
				// hooks that share isSuc and msg.
				long uid = bundle.getLong("key_uid", 0);
				String msg = bundle.getString("key_msg");

				TokenInfo tokenInfo = new TokenInfo(curChannel, token);
				if (!TextUtils.isEmpty(imei)) {
					onBindIMEI(tokenInfo, imei, isSuc, msg);
				}

				if (!TextUtils.isEmpty(gid)) {
					onBindGID(tokenInfo, gid, isSuc, msg);
				}

				if (uid != 0) {
					onBindUID(tokenInfo, uid, isSuc, msg);
				}
				break;
			}
			case 10101: { // 别名解绑上传云后台结果
				String token = bundle.getString("key_token");
				boolean isSuc = bundle.getBoolean("key_result", false);

				String imei = bundle.getString("key_imei");
				String gid = bundle.getString("key_gid");
				// Same defaults as the bind case: uid 0 and empty strings skip their unbind
				// callbacks.
				long uid = bundle.getLong("key_uid", 0);

				String msg = bundle.getString("key_msg");

				TokenInfo tokenInfo = new TokenInfo(curChannel, token);
				if (!TextUtils.isEmpty(imei)) {
					onUnbindIMEI(tokenInfo, imei, isSuc, msg);
				}

				if (!TextUtils.isEmpty(gid)) {
					onUnbindGID(tokenInfo, gid, isSuc, msg);
				}

				if (uid != 0) {
					onUnbindUID(tokenInfo, uid, isSuc, msg);
				}
				break;
			}
			default: {
				break;
			}
		}
	}

	/**
	 * Called for unclicked, non-light payloads whose channel matches the stored token's channel.
	 */
	protected abstract void onPush(Context context, PushInfo push, PushChannel channel);

	/**
	 * Called for clicked, non-light payloads, whatever channel the stored token is on.
	 */
	protected abstract void onClickedPush(Context context, PushInfo push, PushChannel channel);

	protected abstract void onReceiveToken(Context context, String token, PushChannel channel);

	/**
	 * Called when the payload does not parse into a PushInfo; the default does nothing.
	 */
	public void onEmptyPush() {

	}

	public void onBindIMEI(TokenInfo tokenInfo, String alias, boolean isSuc, String msg) {
	}

	public void onBindUID(TokenInfo tokenInfo, long alias, boolean isSuc, String msg) {
	}

	public void onBindGID(TokenInfo tokenInfo, String alias, boolean isSuc, String msg) {
	}

	public void onUnbindIMEI(TokenInfo tokenInfo, String alias, boolean isSuc, String msg) {
	}

	public void onUnbindUID(TokenInfo tokenInfo, long alias, boolean isSuc, String msg) {
	}

	public void onUnbindGID(TokenInfo tokenInfo, String alias, boolean isSuc, String msg) {
	}

	/**
	 * lang and country are read straight from the extras and may be null.
	 */
	public void onTokenUpload(TokenInfo token, boolean isSuc, String lang, String country, String msg) {
	}

	/**
	 * Receives the MT_PUSH-side token built from "key_channel" and the manufacturer token built
	 * from "key_channel_manu", with one shared result.
	 */
	public void onTokenCombine(TokenInfo meituToken, TokenInfo manuToken, boolean isSuc, String lang, String country,
			String msg) {
	}

}
