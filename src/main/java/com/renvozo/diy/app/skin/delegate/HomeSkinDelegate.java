/*
 * Prepares one image change for a single ImageView from a stored skin and applies it later through
 * apply. The local or the remote store is chosen at construction. The constructor resolves the key
 * to a bitmap right away; apply only runs the prepared action.
 */
package com.renvozo.diy.app.skin.delegate;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.renvozo.diy.app.skin.SkinManager;
import com.renvozo.diy.app.skin.SkinPreferences;
import com.renvozo.diy.app.skin.SkinProperty;
import com.renvozo.diy.app.skin.action.SkinChangeAction;
import com.renvozo.meiyin.util.Debug;
import com.renvozo.meiyin.util.TraceLog;

/**
 * 首页顶部皮肤代理
 *
 */
public class HomeSkinDelegate {

	private static final boolean debug = Debug.DEG;
	private ImageView view;

	/**
	 * Stays null when the chosen store reports its skin not ready, which turns apply into a no-op.
	 */
	private SkinChangeAction action;

	/**
	 * @param view
	 *            首页顶部图片控件
	 * @param useLocal
	 *            是否使用本地皮肤
	 */
	public HomeSkinDelegate(ImageView view, boolean useLocal) {

		// Assigned before the branch because both apply methods pass this view to the action.
		this.view = view;
		// 本地皮肤
		if (useLocal) {
			applyLocalSkin();
		} else {
			applyRemoteSkin();
		}

	}

	/**
	 * 加载本地皮肤
	 */
	private void applyLocalSkin() {
		// The local and remote paths read the same key from different stores: getLocalUrl with
		// getLocalBitmap here, getPreferenceValue with getCacheBitmap below.
		if (!SkinPreferences.getInstance().isLocalSkinReady()) {
			return;
		}
		SkinPreferences skinPreferences = SkinPreferences.getInstance();
		SkinManager skinManager = SkinManager.getInstance();
		String source = skinPreferences.getLocalUrl("key_main_top");
		if (debug)
			TraceLog.d("HomeSkinDelegate", "[HomeSkinDelegate] initLocalDrawable(): source = "
					+ source);
		// Wraps the bitmap returned for the stored value and targets SOURCE, so the view's image,
		// not its background, is replaced.
		BitmapDrawable sourceDrawable = new BitmapDrawable(skinManager.getLocalBitmap(source));
		action = new SkinChangeAction(view, SkinProperty.SOURCE, sourceDrawable);
	}

	/**
	 * 加载远程皮肤
	 */
	private void applyRemoteSkin() {
		if (!SkinPreferences.getInstance().isSkinReady()) {
			return;
		}
		SkinPreferences skinPreferences = SkinPreferences.getInstance();
		SkinManager skinManager = SkinManager.getInstance();
		String source = skinPreferences.getPreferenceValue("key_main_top");
		if (debug)
			TraceLog.d("HomeSkinDelegate", "[HomeSkinDelegate] initDrawable(): source = " + source);
		BitmapDrawable sourceDrawable = new BitmapDrawable(skinManager.getCacheBitmap(source));
		action = new SkinChangeAction(view, SkinProperty.SOURCE, sourceDrawable);

	}

	/**
	 * Can be called repeatedly; each call sets the same drawable again.
	 */
	public void apply() {
		if (action != null)
			action.execute();
	}

}
