/*
 * Holds focus and effect settings for one native effect object. Each instance creates its own
 * native counterpart when built and releases it when finalized. Every setter forwards its value to
 * that counterpart and also keeps a Java copy. Every getter reads only that copy, so it reports 0
 * or null for anything not yet set through this class.
 */
package com.renvozo.makeup.core;

public class EffectPart {

	private String FocusStyle;
	private int mOpenFocusBlur = 0;
	private int mNeedFocusFaceMask = 0;
	private float mFocusNumber = 0;
	private int EffectType = 0;
	
	/**
	 * Handle returned by the native side when the object is built; each native call below passes
	 * it so the value lands on this instance's counterpart.
	 */
	protected final int nativeInstance = nativeCreate();
	
	
	private static native int nativeCreate();

	private static native void nsetOpenFocusBlur(int nativeInstance,int openFocusBlur);
	private static native void nsetNeedFocusFaceMask(int nativeInstance,int needFocusFaceMask);
	private static native void nsetFocusNumber(int nativeInstance,float focusNumber);
	private static native void nsetEffectType(int nativeInstance,int effectType);
	private static native void nsetFocusStyle(int nativeInstance,String focusStylePath);
	private static native void finalizer(int NativeInstance);
	
	/**
	 * Hands the handle back to the native side when the object is collected, and still runs the
	 * superclass finalizer if that native call throws.
	 */
	@Override
	protected void finalize() throws Throwable {
		try {
			finalizer(nativeInstance);
		} finally {
			super.finalize();
		}
	}
	
	
	public int getEffectType() {
		return EffectType;
	}
	public String getFocusStyle() {
		return FocusStyle;
	}

	public float getmFocusNumber() {
		return mFocusNumber;
	}
	public int getmNeedFocusFaceMask() {
		return mNeedFocusFaceMask;
	}
	public int ismOpenFocusBlur() {
		return mOpenFocusBlur;
	}
	public void setEffectType(int effectType) {
		nsetEffectType(nativeInstance,effectType);
		EffectType = effectType;
	}
	/**
	 * Focus style path, passed on to the native side.
	 * @param FocusStylePath
	 */
	public void setFocusStyle(String FocusStylePath) {
		this.FocusStyle = FocusStylePath;
		nsetFocusStyle(nativeInstance, FocusStylePath);
	}

	public void setmFocusNumber(float mFocusNumber) {
		this.mFocusNumber = mFocusNumber;
		nsetFocusNumber(nativeInstance,mFocusNumber);
	}

	public void setmNeedFocusFaceMask(int mNeedFocusFaceMask) {
		this.mNeedFocusFaceMask = mNeedFocusFaceMask;
		nsetNeedFocusFaceMask(nativeInstance,mNeedFocusFaceMask);
	}

	public void setmOpenFocusBlur(int mOpenFocusBlur) {
		this.mOpenFocusBlur = mOpenFocusBlur;
		nsetOpenFocusBlur(nativeInstance,mOpenFocusBlur);
	}



	

	
	
	
}
