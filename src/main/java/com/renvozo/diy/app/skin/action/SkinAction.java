/*
 * Common contract for one deferred skin change, run by execute.
 */
package com.renvozo.diy.app.skin.action;

/**
 * 更换组件
 * 
 */
public interface SkinAction {

	public abstract void execute();

}
