/*
 * Immutable result of a platform operation, pairing a result code with a message. create fills the
 * message from the library's string resources for the framework codes it knows.
 */
package com.renvozo.libmtsns.framwork.response;

import android.content.Context;

import com.renvozo.libmtsns.SnsResources;

/**
 * 平台操作的结果：结果码与提示信息。0 表示成功，-1001 表示开始执行，其余负数为框架定义的错误，
 * 正数为平台接口返回的错误码。
 */
public class PlatformResponse {
	private final int code;
	private final String message;

	public PlatformResponse(int code, String message) {
		this.code = code;
		this.message = message;
	}

	/**
	 * 按框架定义的结果码生成结果，提示信息取自资源；未定义的结果码使用未知错误的提示并附上结果码。
	 */
	public static PlatformResponse create(Context context, int code) {
		int stringRes;
		switch (code) {
			case 0:
				return new PlatformResponse(0, "");
			case -1002:
				stringRes = SnsResources.Strings.sns_authorize_need;
				break;
			case -1003:
				stringRes = SnsResources.Strings.login_first;
				break;
			case -1004:
				stringRes = SnsResources.Strings.share_error_params;
				break;
			case -1005:
				stringRes = SnsResources.Strings.share_error_connect;
				break;
			case -1011:
				stringRes = SnsResources.Strings.share_fail;
				break;
			case -1006:
				stringRes = SnsResources.Strings.share_error_unknow;
				break;
			default:
				// Any other code, positive ones included, gets the unknown-error text followed by
				// the code. For example, 401 gives that text plus "(401)", or just "(401)" with a
				// null context.
				return new PlatformResponse(code, context == null ? "(" + code + ")"
						: context.getString(SnsResources.Strings.share_error_unknow) + "(" + code + ")");
		}
		// For a listed code, a null context yields an empty message.
		return new PlatformResponse(code, context == null ? "" : context.getString(stringRes));
	}

	public int getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}
}
