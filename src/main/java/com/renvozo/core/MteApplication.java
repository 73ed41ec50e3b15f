/*
 * Holds a process-wide Context for the native libraries. getInstance creates the singleton and its
 * lock in a synchronized factory. When init has not supplied a context, getContext tries to obtain
 * one through reflection from a static getApplication method, logging an error if that fails. The
 * static initializer loads mttypes through ReLinker when a context exists, otherwise through
 * System.loadLibrary.
 */
package com.renvozo.core;

import android.app.Application;
import android.content.Context;
import android.support.annotation.Keep;

import com.getkeepsafe.relinker.ReLinker;
import com.renvozo.core.types.NDebug;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

@Keep
public class MteApplication {
	private static MteApplication application = null;
	private static boolean needPrintfError = true;
	private Context context = null;

	/**
	 * Created with the singleton in newInstance; init and getContext lock on it, so getInstance
	 * must have run before either.
	 */
	private static Object mSyncLock = null;

	/**
	 * Any Throwable during creation is printed and turned into a null return, so chained
	 * getContext() calls can throw NullPointerException.
	 */
	public static MteApplication getInstance() {
		try {
			if (MteApplication.application == null) {
				newInstance();
			}
		} catch (Throwable e) {
			e.printStackTrace();
			return null;
		}

		return MteApplication.application;
	}

	@SuppressWarnings("unused")
	public Context getContext() {
		if (context == null) {
			try {
				// Each reflective failure (missing class, missing method, access or invocation
				// error) is swallowed, leaving context null for the log check below.
				Class AppDev = Class
						.forName("com.renvozo.library.application.BaseApplication");
				if (AppDev != null) {
					try {
						Method getApplication = AppDev
								.getMethod("getApplication");
						if (getApplication != null) {
							Application app;
							try {
								app = (Application) getApplication.invoke(null);
								if (app != null) {
									synchronized (mSyncLock) {
										// Stores the application's base context, not the
										// Application object itself.
										context = app.getBaseContext();
									}
								}
							} catch (IllegalAccessException
									| InvocationTargetException e) {

							}
						}
					} catch (NoSuchMethodException e) {

					}
				}
			} catch (ClassNotFoundException e) {

			}
		}
		if ((context == null) && (needPrintfError)) {
			NDebug.e("ERROR: please setContext for MteApplication.");
		}
		return context;
	}

	private static synchronized MteApplication newInstance() {
		if (application == null) {
			application = new MteApplication();
			mSyncLock = new Object();
		}
		return application;
	}

	public void init(Context context) {
		synchronized (mSyncLock) {
			// Writes the singleton's field; this is the same object once getInstance has created
			// it.
			application.context = context;
		}
	}

	static {
		// Runs when the class is initialized and itself calls getInstance, so the singleton and
		// lock exist before any outside call.
		if (MteApplication.getInstance().getContext() != null) {
			ReLinker.loadLibrary(MteApplication.getInstance().getContext(),
					"mttypes");
		} else {
			System.loadLibrary("mttypes");
		}
	}
}
