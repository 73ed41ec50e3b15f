/*
 * Small helpers for package names, installed-app checks, string resources looked up by name, and
 * bitmap usability.
 */
package com.renvozo.libmtsns.framwork.parser;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;

import com.renvozo.libmtsns.SnsResources;

/**
 * 包名、资源与应用安装状态相关的工具方法。
 */
public class PackageNames {

	/** 各平台类所在的根包名，平台配置类的全名由它、配置文件中的标签名和 Name 属性拼成 */
	private static final String PACKAGE_PATH = SnsResources.class.getPackage().getName();

	public static String getPackagePath() {
		return PACKAGE_PATH;
	}

	/**
	 * 检查应用是否已安装
	 *
	 * @return 1 已安装；0 未安装；-1 参数错误
	 */
	public static int checkInstalled(Context context, String packageName) {
		if (context == null || packageName == null || packageName.length() == 0) return -1;
		try {
			// The lookup throws NameNotFoundException for an app that is not installed, which maps
			// to 0.
			context.getPackageManager().getPackageInfo(packageName, 0);
			return 1;
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}

	public static String getPackageName(Context context) {
		return context == null ? null : context.getPackageName();
	}

	/** 按资源名读取当前应用的字符串，找不到时返回空串 */
	public static String getStringResource(Context context, String name) {
		if (context == null) return "";
		// getIdentifier returns 0 when the app has no string of that name, so the method falls
		// back to the empty string instead of throwing.
		int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
		return id == 0 ? "" : context.getString(id);
	}

	public static boolean isBitmapValid(Bitmap bitmap) {
		return bitmap != null && !bitmap.isRecycled();
	}
}
