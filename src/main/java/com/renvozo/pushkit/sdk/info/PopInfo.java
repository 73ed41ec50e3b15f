package com.renvozo.pushkit.sdk.info;

import java.io.Serializable;

/**
 * The in-app dialog of a push ("pop"): title, text and button labels.
 */
public class PopInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	public String title;
	public String desc;
	public String[] buttons;
}
