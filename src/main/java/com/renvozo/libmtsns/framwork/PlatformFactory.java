/*
 * Keeps one instance per platform class in a map guarded by the class lock. The instance is
 * created reflectively on the first request from an Activity and rebound to whichever Activity
 * asks later. Configurations are parsed once and matched to a platform by package. removeActivity
 * clears and drops instances bound to a destroyed page, and the Intent and activity-result entry
 * points route callbacks to the live instances.
 */
package com.renvozo.libmtsns.framwork;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.renvozo.libmtsns.framwork.parser.ConfigParser;
import com.renvozo.libmtsns.framwork.parser.Logger;
import com.renvozo.libmtsns.framwork.platform.Platform;
import com.renvozo.libmtsns.framwork.platform.PlatformConfig;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 平台工厂：按平台类创建并缓存平台实例（每个平台类一个实例，随当前 Activity 重新绑定），
 * 并提供从配置文件读出的平台配置。
 */
public class PlatformFactory {
	/**
	 * Insertion order is kept, so onActivityResult reaches platforms in the order they were
	 * created.
	 */
	private static final Map<Class<?>, Platform> platforms = new LinkedHashMap<Class<?>, Platform>();
	private static List<PlatformConfig> configs;

	/**
	 * 取得平台实例。context 为 Activity 时，没有实例就创建，已有实例则绑定到该 Activity；
	 * 不是 Activity 时只返回已有实例，没有则返回 null。
	 */
	@SuppressWarnings("unchecked")
	public static synchronized <T extends Platform> T getPlatform(Context context, Class<T> cls) {
		Platform platform = platforms.get(cls);
		if (!(context instanceof Activity)) {
			return (T) platform;
		}
		Activity activity = (Activity) context;
		if (platform == null) {
			platform = create(activity, cls);
			// A failed creation is not cached, so the next call from an Activity tries again.
			if (platform != null) platforms.put(cls, platform);
		} else if (platform.getActivity() != activity) {
			platform.setActivity(activity);
		}
		return (T) platform;
	}

	/** 取得已创建的平台实例，没有则返回 null */
	@SuppressWarnings("unchecked")
	public static synchronized <T extends Platform> T getPlatform(Class<T> cls) {
		return (T) platforms.get(cls);
	}

	/** 新建一个平台实例（不缓存），平台类需有 (Activity) 构造器 */
	public static Platform create(Activity activity, Class<?> cls) {
		try {
			// getConstructor finds only a public constructor taking exactly Activity. A missing
			// one, or one that throws, lands in the catch.
			Constructor<?> constructor = cls.getConstructor(Activity.class);
			return (Platform) constructor.newInstance(activity);
		} catch (Exception e) {
			Logger.error("create platform " + cls + " failed: " + e);
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 平台配置：配置文件中与平台类同一个包的配置。配置文件只读一次。
	 */
	public static PlatformConfig getConfig(Context context, Class<?> platformClass) {
		List<PlatformConfig> list;
		synchronized (PlatformFactory.class) {
			// With no context and nothing loaded yet, null is returned and loading is tried again
			// on a later call.
			if (configs == null && context != null) {
				configs = new ArrayList<PlatformConfig>(ConfigParser.loadPlatformConfigs(context.getApplicationContext()));
			}
			list = configs;
		}
		if (list == null) return null;
		Package pkg = platformClass.getPackage();
		for (PlatformConfig config : list) {
			// Example: PlatformWeixinConfig and PlatformWeixin share the
			// com.renvozo.libmtsns.Weixin package, so Weixin's lookup gets that config; the first
			// match wins.
			if (config.getClass().getPackage() == pkg) return config;
		}
		Logger.error("no config for " + platformClass.getName());
		return null;
	}

	/** Activity 销毁时释放绑定在它上面的平台 */
	public static synchronized void removeActivity(Activity activity) {
		// Keys are removed after the loop because removing from the map while iterating its entry
		// set would throw ConcurrentModificationException.
		List<Class<?>> removed = new ArrayList<Class<?>>();
		for (Map.Entry<Class<?>, Platform> entry : platforms.entrySet()) {
			Platform platform = entry.getValue();
			Activity bound = platform.getActivity();
			if (bound == null || bound == activity) {
				platform.clearSession();
				removed.add(entry.getKey());
			}
		}
		for (Class<?> cls : removed) {
			platforms.remove(cls);
		}
	}

	/** 把第三方客户端带回的 Intent 交给该 Activity 上对应的平台 */
	public static void handleIntent(Activity activity, Class<? extends Platform> cls, Intent intent) {
		Platform platform = getPlatform(cls);
		if (platform != null && platform.getActivity() == activity) {
			platform.handleIntent(intent);
		}
	}

	/** 把 onActivityResult 分发给所有平台 */
	public static void onActivityResult(int requestCode, int resultCode, Intent data) {
		List<Platform> list;
		synchronized (PlatformFactory.class) {
			// Dispatching over a copy lets platforms run outside the lock and keeps changes to the
			// map from disturbing the loop.
			list = new ArrayList<Platform>(platforms.values());
		}
		for (Platform platform : list) {
			platform.onActivityResult(requestCode, resultCode, data);
		}
	}
}
