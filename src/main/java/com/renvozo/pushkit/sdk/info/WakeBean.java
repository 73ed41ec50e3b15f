/*
 * Describes a wake task with a target package, class, action and interval. Tasks can be filtered
 * out by launch method.
 */
package com.renvozo.pushkit.sdk.info;

import java.util.LinkedList;
import java.util.List;

public class WakeBean {
	public final static int SERVICE = 1;
	public final static int ACTIVITY = 2;
	public String pkg;
	public String clazz;
	public String action;
	/**
	 * Holds the values of the SERVICE or ACTIVITY constants above.
	 */
	public int method;// 1:Service 2:Activity
	public long interval;
	public int min_version;

	/**
	 * Returns a new list without the tasks whose method equals the argument, leaving the input
	 * unchanged. Null or empty input gives an empty list.
	 */
	public static List<WakeBean> clearExceptionTask(List<WakeBean> wakeTaskList, int method) {
		List<WakeBean> wakeTasksCop = new LinkedList<>();
		if (wakeTaskList != null) {
			if (wakeTaskList.size() == 0) {
				return wakeTasksCop;
			}

			for (WakeBean tmp : wakeTaskList) {
				if (tmp.method != method) {
					wakeTasksCop.add(tmp);
				}
			}
		}
		return wakeTasksCop;
	}
}
