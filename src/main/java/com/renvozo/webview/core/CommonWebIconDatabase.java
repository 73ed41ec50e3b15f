/*
 * Wraps the Tencent X5 SDK's WebIconDatabase singleton behind a lazily created singleton of its
 * own, passing open, close, icon removal and per-URL retain and release calls straight through.
 * Icon requests turn the SDK callback into the local IconListener interface, so callers receive
 * results without SDK types.
 */
package com.renvozo.webview.core;

import android.content.ContentResolver;
import android.graphics.Bitmap;

import com.tencent.smtt.sdk.WebIconDatabase;

/**
 * 介绍：WebIconDatabase代理类
 */
public class CommonWebIconDatabase {

	private static CommonWebIconDatabase sWebIconDatabase;
	private WebIconDatabase mTbsWebIconDatabase;

	/**
	 * Synchronized so concurrent first calls build only one instance; the SDK instance is fetched
	 * once in the constructor and reused after that.
	 */
	public static synchronized CommonWebIconDatabase getInstance() {
		if (sWebIconDatabase == null) {
			sWebIconDatabase = new CommonWebIconDatabase();
		}
		return sWebIconDatabase;
	}

	private CommonWebIconDatabase() {
		mTbsWebIconDatabase = WebIconDatabase.getInstance();
	}

	public void open(String path) {
		mTbsWebIconDatabase.open(path);
	}

	public void close() {
		mTbsWebIconDatabase.close();
	}

	public void removeAllIcons() {
		mTbsWebIconDatabase.removeAllIcons();
	}

	public void requestIconForPageUrl(String url, final IconListener iconListener) {
		// The adapter drops results when iconListener is null, so passing null still issues the
		// request but discards the icon.
		mTbsWebIconDatabase.requestIconForPageUrl(url, new WebIconDatabase.a() {
			@Override
			public void a(String s, Bitmap bitmap) {
				if (iconListener != null) {
					iconListener.onReceivedIcon(s, bitmap);
				}
			}
		});
	}

	public void bulkRequestIconForPageUrl(ContentResolver cr, String filename, final IconListener iconListener) {
		mTbsWebIconDatabase.bulkRequestIconForPageUrl(cr, filename, new WebIconDatabase.a() {
			@Override
			public void a(String s, Bitmap bitmap) {
				if (iconListener != null) {
					iconListener.onReceivedIcon(s, bitmap);
				}
			}
		});

	}

	public void retainIconForPageUrl(String url) {
		mTbsWebIconDatabase.retainIconForPageUrl(url);
	}

	public void releaseIconForPageUrl(String url) {
		mTbsWebIconDatabase.releaseIconForPageUrl(url);
	}

	public interface IconListener {
		void onReceivedIcon(String s, Bitmap bitmap);
	}

}
