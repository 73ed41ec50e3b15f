package com.renvozo.diy.app.skin.action;

import android.view.View;

import com.renvozo.diy.app.skin.SkinProperty;

/**
 * 抽象键值更换组件
 * 
 */
public abstract class BaseSkinAction implements SkinAction {

	protected View view;

	/**
	 * Subclasses switch on this value, so a null target throws NullPointerException when the
	 * action runs.
	 */
	protected SkinProperty target;

	/**
	 * 键值更换的抽象构造函数
	 * 
	 * @param v
	 *            键值需要更换的控件
	 * @param p
	 *            键值值，详情参照{@link SkinProperty}
	 */
	public BaseSkinAction(View v, SkinProperty p) {

		this.view = v;

		this.target = p;

	}

}
