/*
 * Keeps one shared Toast and a weak reference to the last Context so that repeated calls reuse the
 * toast. The toast itself is built from the application context.
 */
package com.renvozo.libmtsns.framwork.ui;

import android.content.Context;
import android.widget.Toast;

import java.lang.ref.WeakReference;

/**
 * Toast助手。通过弱引用持有上下文，防止内存泄露。
 * 
 */
public class ToastHelper {
	private static Toast toast;
	private static WeakReference<Context> contextRef;

	public static int loadingCount = 0;
	public static int mode = 1;

	/**
	 * 让Toast对象同Activity对象引用，用于防止内存泄露
	 * @param context
	 */
	public static void setContext(Context context) {
		Context ctx = null;
		if (contextRef != null) {
			ctx = contextRef.get();
		}
		// Rebuilds the toast only when the context changes or none exists yet; context must be
		// non-null, since getApplicationContext is called on it.
		if (ctx != context || toast == null) {
			contextRef = new WeakReference<Context>(context);
			toast = Toast.makeText(context.getApplicationContext(), "", Toast.LENGTH_SHORT);
		}
	}

}
