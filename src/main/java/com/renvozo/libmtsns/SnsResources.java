/*
 * Re-exports the library's Android resource ids as constants grouped by kind: strings, view ids,
 * layouts and styles. Platform code can then refer to them through one class. Each constant copies
 * the matching field of the R class in this package, so its value follows whatever id the resource
 * build assigns, and nothing is hard-coded here.
 */
package com.renvozo.libmtsns;

/**
 * LibSNS的资源文件
 *
 */
public final class SnsResources {
	/**
	 * String resource ids for error, login, logout, progress and share messages. The Chinese doc
	 * comments give the displayed text where one is present.
	 */
	public static final class Strings {
		public static final int share_error_connect_server_timeout = R.string.share_error_connect_server_timeout;
		/** loading image失败 */
		public static final int share_error_loadPic = R.string.share_error_loadPic;
		/** 参数错误 */
		public static final int share_error_params = R.string.share_error_params;
		/** properties配置错误 */
		public static final int share_error_properties = R.string.share_error_properties;
		/** 未知错误 */
		public static final int share_error_unknow = R.string.share_error_unknow;
		/** 您已经授权，不需要重复授权。 */
		public static final int login_again = R.string.login_again;
		/** 您还没有进行授权！ */
		public static final int login_first = R.string.login_first;
		/** 登录成功 */
		public static final int login_success = R.string.login_success;
		/** 无法连接到网络 */
		public static final int share_error_connect = R.string.share_error_connect;
		/** App_Key未配置 */
		public static final int share_error_appid_nofound = R.string.share_error_appid_nofound;
		/** 分享取消 */
		public static final int share_cancel = R.string.share_cancel;
		/** 分享成功 */
		public static final int share_success = R.string.share_success;
		/** 分享失败 */
		public static final int share_fail = R.string.share_fail;
		/** 登录失败 */
		public static final int login_fail = R.string.login_fail;
		/** 登录取消 */
		public static final int login_cancel = R.string.login_cancel;
		/**
		 * Constants without a doc comment take their text only from the string resource itself.
		 */
		public static final int logout_success = R.string.logout_success;
		/** 分享正在处理,请稍候... */
		public static final int share_processing = R.string.share_processing;
		public static final int share_sending = R.string.share_sending;
		/** 正在加载网页,请稍候... */
		public static final int sns_loadWebPage = R.string.sns_loadWebPage;
		public static final int sns_authorize_need = R.string.sns_authorize_need;
		public static final int sns_loginFailed_tryAgain = R.string.sns_loginFailed_tryAgain;
		/** 登录失败,请检查网络是否连接 */
		public static final int sns_loginFailed_checkNetwork = R.string.sns_loginFailed_checkNetwork;

		public static final int sns_repeat_same_msg_tips = R.string.sns_repeat_same_msg_tips;
		public static final int app_name = R.string.app_name;
		public static final int sns_waitamoment = R.string.sns_waitamoment;

	}

	/**
	 * View ids, copied from R like the strings.
	 */
	public static final class Ids {
		public static final int sns_webview = R.id.sns_webview;
		public static final int progeress = R.id.progeress;
		public static final int txt_progress = R.id.txt_progress;
	}

	/**
	 * Layout resource ids; renaming a layout file changes the R field these constants point to.
	 */
	public static final class Layout {
		public static final int webview_content = R.layout.webview_content;
		public static final int lib_sns_progress_dialog = R.layout.lib_sns_progress_dialog;
	}

	/**
	 * Style resource ids. As with every group here, a resource removed from the project makes the
	 * matching R reference fail to compile.
	 */
	public static final class Style {
		public static final int sns_theme = R.style.sns_theme;
		public static final int sns_webview = R.style.sns_webview;
		public static final int sns_translucent = R.style.sns_translucent;
		public static final int sns_progressdialog = R.style.sns_progressdialog;
	}
}
