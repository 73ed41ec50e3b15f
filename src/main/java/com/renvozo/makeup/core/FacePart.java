/*
 * Describes one makeup layer for the native renderer: filter type, optional filter and mask paths
 * with their on/off flags, a target rectangle, five ORGBA channel values, a makeup type, an order
 * value and a float array of key-point adjustments. Each instance owns a native counterpart
 * created at construction and released on finalization. Setters push the value to that counterpart
 * and keep a Java copy, which the getters return. Each field is set by its own call, so nothing
 * ties the flags to the paths or the four rectangle edges to each other.
 */
package com.renvozo.makeup.core;

public class FacePart {

	private static final String TAG = "FacePart";

	private int FilterType;
	private boolean haveVsco;
	private String VscoPath;

	private boolean haveMask;
	private String MaskPath;

	private int Rectangle_top;
	private int Rectangle_height;
	private int Rectangle_left;
	private int Rectangle_width;

	private int maxAlpah;
	private int minAlpha;

	private int ORGBA_R;
	private int ORGBA_G;
	private int ORGBA_B;
	private int ORGBA_A;
	private int ORGBA_O;
	private int MUType;

	/**
	 * These defaults exist only on the Java side: before any setter runs, the getters return 0 or
	 * null whatever the native object starts with.
	 */
	private int mParameter = 0;
	private float[] mFaceMeshParameter = null;

	/**
	 *  The order of makeup
	 */
	private int MakeupSequence = 0;

	/**
	 * Public native handle, assigned once per object; each native setter passes it to reach this
	 * layer's counterpart.
	 */
	public final int nativeInstance = nativeCreate();

	private static native int nativeCreate();

	private static native void nsetFilterType(int nativeInstance, int filterType);
	private static native void nsetVscoPath(int nativeInstance, String vscotype);
	private static native void nisHaveMaskPath(int nativeInstance, boolean mask);
	private static native void nsetMaskPath(int nativeInstance, String mask);
	private static native void nsetRectangle_top(int nativeInstance, int top);
	private static native void nsetRectangle_height(int nativeInstance, int height);
	private static native void nsetRectangle_left(int nativeInstance, int left);
	private static native void nsetRectangle_width(int nativeInstance, int width);
	private static native void nsetORGBA_R(int nativeInstance, int orgbaR);
	private static native void nsetORGBA_G(int nativeInstance, int orgbaG);
	private static native void nsetORGBA_B(int nativeInstance, int orgbaB);
	private static native void nsetORGBA_A(int nativeInstance, int orgbaA);
	private static native void nsetORGBA_O(int nativeInstance, int orgbaO);
	private static native void nativeSetParameter(int nativeInstance, int parameter);
	private static native void nsetMuType(int nativeInstance, int muType);
	private static native void nisHaveVscoPath(int nativeInstance, boolean isHaveVsco);
	private static native void nativeSetFacemeshparameter(int nativeInstance, float[] FacemParameter);
	private static native void nativeSetmakeupsequence(int nativeInstance, int makeUpsequence);
	private static native void finalizer(int NativeInstance);
	
	/**
	 * Releases the native counterpart when the object is collected; super.finalize still runs if
	 * the native release throws.
	 */
	@Override
	protected void finalize() throws Throwable {
		try {
			finalizer(nativeInstance);
		} finally {
			super.finalize();
		}
	}

	public int getFilterType() {
		return FilterType;
	}

	public int getMUType() {
		return MUType;
	}

	public int getMakeupsSequence() {
		return MakeupSequence;
	}

	public String getMaskPath() {
		return MaskPath;
	}

	public int getMaxAlpah() {
		return maxAlpah;
	}

	public int getMinAlpha() {
		return minAlpha;
	}

	public int getORGBA_A() {
		return ORGBA_A;
	}

	public int getORGBA_B() {
		return ORGBA_B;
	}

	public int getORGBA_G() {
		return ORGBA_G;
	}

	public int getORGBA_O() {
		return ORGBA_O;
	}

	public int getORGBA_R() {
		return ORGBA_R;
	}

	public int getParameter() {
		return mParameter;
	}

	public int getRectangle_height() {
		return Rectangle_height;
	}

	public int getRectangle_left() {
		return Rectangle_left;
	}

	public int getRectangle_top() {
		return Rectangle_top;
	}

	public int getRectangle_width() {
		return Rectangle_width;
	}

	public String getVscoPath() {
		return VscoPath;
	}

	public float[] getmFaceMeshParameter() {
		return mFaceMeshParameter;
	}

	public boolean isHaveMask() {
		return haveMask;
	}

	public boolean isHaveVsco() {
		return haveVsco;
	}

	public void setFilterType(int mfiltertype) {
		// The native call comes first and the cached field second, so if the native call throws,
		// getFilterType keeps returning the old value. Most setters below use this order;
		// setParameter stores first.
		nsetFilterType(nativeInstance, mfiltertype);
		this.FilterType = mfiltertype;
	}

	public void setHaveMask(boolean ishaveMask) {
		// Only the flag is sent; MaskPath keeps whatever setMaskPath stored, and no check ties the
		// two together.
		nisHaveMaskPath(nativeInstance, ishaveMask);
		this.haveMask = ishaveMask;

	}

	public void setHaveVsco(boolean ishavevsco) {
		// Like setHaveMask, this changes only the flag, not VscoPath.
		nisHaveVscoPath(nativeInstance, ishavevsco);
		this.haveVsco = ishavevsco;
	}

	public void setMUType(int mUType) {
		nsetMuType(nativeInstance, mUType);
		this.MUType = mUType;
	}

	/**
	 * Makeup sequence.
	 * @param makeupSequence
	 */
	public void setMakeupSequence(int makeupSequence) {
		// Stored and sent as given, with no comparison against other layers' sequence values;
		// getMakeupsSequence returns it.
		nativeSetmakeupsequence(nativeInstance, makeupSequence);
		this.MakeupSequence = makeupSequence;
	}

	/**
	 * Makeup type mask path
	 * @param maskPath
	 */
	public void setMaskPath(String maskPath) {
		nsetMaskPath(nativeInstance, maskPath);
		this.MaskPath = maskPath;
	}

	// Stored on the Java side only, not passed to the native side
	public void setMaxAlpah(int maxAlpah) {
		this.maxAlpah = maxAlpah;
	}

	// Stored on the Java side only, not passed to the native side
	public void setMinAlpha(int minAlpha) {
		this.minAlpha = minAlpha;
	}

	/**
	 *  Makeup ORGBA - A value
	 * @param orgbaA
	 */

	public void setORGBA_A(int orgbaA) {
		// Each of the five channels is a separate native call, so a full colour change takes five
		// setter calls.
		nsetORGBA_A(nativeInstance, orgbaA);
		this.ORGBA_A = orgbaA;
	}

	/**
	 * Makeup ORGBA - B value
	 * @param orgbaB
	 */
	public void setORGBA_B(int orgbaB) {
		nsetORGBA_B(nativeInstance, orgbaB);
		this.ORGBA_B = orgbaB;
	}

	/**
	 * Makeup ORGBA - G value
	 * @param orgbaG
	 */

	public void setORGBA_G(int orgbaG) {
		nsetORGBA_G(nativeInstance, orgbaG);
		this.ORGBA_G = orgbaG;
	}

	/**
	 * Makeup ORGBA - O value
	 * @param orgbaO
	 */

	public void setORGBA_O(int orgbaO) {
		nsetORGBA_O(nativeInstance, orgbaO);
		this.ORGBA_O = orgbaO;
	}

	/**
	 *  Makeup ORGBA - R value
	 * @param orgbaR
	 */

	public void setORGBA_R(int orgbaR) {
		nsetORGBA_R(nativeInstance, orgbaR);
		this.ORGBA_R = orgbaR;
	}

	public void setParameter(int mParameter) {
		// Unlike the other forwarded setters, this writes the Java field before the native call,
		// so the field changes even if that call throws.
		this.mParameter = mParameter;
		nativeSetParameter(nativeInstance, mParameter);
	}

	public void setRectangle_height(int rectangle_height) {
		// Each rectangle edge is sent separately, so a whole rectangle takes four calls (top,
		// left, width, height); nothing checks that width or height is positive.
		nsetRectangle_height(nativeInstance, rectangle_height);
		Rectangle_height = rectangle_height;
	}

	public void setRectangle_left(int rectangle_left) {
		nsetRectangle_left(nativeInstance, rectangle_left);
		Rectangle_left = rectangle_left;
	}

	public void setRectangle_top(int rectangle_top) {
		nsetRectangle_top(nativeInstance, rectangle_top);
		Rectangle_top = rectangle_top;
	}

	public void setRectangle_width(int rectangle_width) {
		nsetRectangle_width(nativeInstance, rectangle_width);
		Rectangle_width = rectangle_width;
	}

	/**
	 * Makeup type path
	 * @param vscopath
	 */
	public void setVscoPath(String vscopath) {
		nsetVscoPath(nativeInstance, vscopath);
		this.VscoPath = vscopath;
	}

	/**
	 * Key point adjust values
	 * @param mFacemeshParameter
	 */
	public void setmFaceMeshParameter(float[] mFacemeshParameter) {
		// The array reference itself is kept, so getmFaceMeshParameter returns the caller's own
		// array and any later edits to it show there; a null is stored and forwarded as is.
		nativeSetFacemeshparameter(nativeInstance, mFacemeshParameter);
		this.mFaceMeshParameter = mFacemeshParameter;
	}

}
