package com.renvozo.pushkit.sdk.info;

import java.util.List;
import java.util.Map;

/**
 * Answer of the push channel strategy request (&lt;appId&gt;/push/strategy/channel.json).
 */
public class StrategyBean {
	/** 1 = success */
	public int code;
	/** channel ids in preference order; the first is used */
	public int[] channels;
	/** true: MT_PUSH combined with the first channel */
	public boolean combine;
	/** push API host to use from now on */
	public String host;
	/** apps to wake, and how */
	public List<WakeBean> listWakes;
	/** delay before waking, ms */
	public long t_then_wake;
	/** monitored packages: package name -> app id */
	public Map<String, String> map;
}
