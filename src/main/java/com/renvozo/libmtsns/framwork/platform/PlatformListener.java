package com.renvozo.libmtsns.framwork.platform;

import com.renvozo.libmtsns.framwork.response.PlatformResponse;

/**
 * 针对平台的SNS操作的监听器
 *
 */
public abstract class PlatformListener {

	/**
	 * 操作进度监听。此方法用于回调某些操作的执行进度。
	 * 
	 * @param platform
	 *            操作当前监听器的对象
	 * @param action
	 *            进度的操作动作
	 * @param progress
	 *            进度的值
	 */
	public void onActionProgress(Platform platform, int action, final int progress) { }
	
	
	/**
	 * 操作监听。此方法用于回调某些操作的执行事件。
	 * 
	 * @param platform
	 *            操作当前监听器的对象
	 * @param action
	 *            事件的操作动作
	 * @param data
	 *            数据对象，该参数在不同动作下有区别
	 * @param objects
	 */
	public abstract void onStatus(Platform platform, int action, PlatformResponse data, Object... objects);
	
	/**
	 * 取消监听。
	 * 
	 * @param action
	 *      当前的操作动作
	 */
	public void onCancel(Platform platform, int action){ };
}
