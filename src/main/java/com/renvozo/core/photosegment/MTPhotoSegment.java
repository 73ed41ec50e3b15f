/*
 * Wraps one native instance, created from a model path and flags, whose handle lives in
 * mNativeInstance. The static initializer loads the native libraries. Each constructor calls
 * nativeCreate, and if that throws UnsatisfiedLinkError it loads the libraries again and retries
 * once, letting a second failure propagate. The Run overloads and FiltFaceMask pass the handle to
 * static native methods, and release frees it through finalizer, which finalize also calls.
 * Separate static helpers set up and tear down an EGL display and probe GL3 support.
 */
package com.renvozo.core.photosegment;

import android.content.res.AssetManager;
import android.graphics.Bitmap;

import com.getkeepsafe.relinker.ReLinker;
import com.renvozo.core.MteApplication;
import com.renvozo.core.types.NDebug;
import com.renvozo.core.types.NativeBitmap;

public class MTPhotoSegment
{
	/**
	 * Handle returned by nativeCreate. 0 means there is no instance or it was already released,
	 * and it is still passed as-is to the native calls.
	 */
	public long mNativeInstance = 0L;


	/**
	 * The id, not the ordinal, is what reaches nativeCreate. Constructors without a precision pass
	 * 0, the same id as GL_SHADER_MEDIUM_PRECISION.
	 */
	public static enum ShaderPrecisionType
	{
		GL_SHADER_MEDIUM_PRECISION(0),
		GL_SHADER_HIGH_PRECISION(1);

		public final int id;

		private ShaderPrecisionType(int id)
		{
			this.id = id;
		}
	}

	static public boolean EglInit()
	{
		return nativeEglInitDisplay();
	}

	static public void EglUninit()
	{
		nativeEglTermDisplay();
	}

	static public boolean checkGL3Support()
	{
		// Short-circuit: nativeCheckGLSupport runs only after nativegl3stubInit has returned true.
		return nativegl3stubInit() && nativeCheckGLSupport();
	}

	private static native boolean nativegl3stubInit();

	private static native boolean nativeCheckGLSupport();

	private static native boolean nativeEglInitDisplay();

	private static native void nativeEglTermDisplay();

    /**
     * Routes ReLinker's loading messages to NDebug under the tag relinker.
     */
    public static ReLinker.Logger logger = new ReLinker.Logger(){
    	@Override
    	public void log(String s){
    		NDebug.d("relinker", s);
    	}
    };

	/**
	 * Uses ReLinker with the app context when one exists, otherwise plain System.loadLibrary.
	 * Both branches load mtnn before mtphotosegment.
	 */
	private static void loadSegmentLibrary(){
    	if (MteApplication.getInstance().getContext() != null) {
	    	ReLinker.log(logger).loadLibrary(MteApplication.getInstance().getContext(), "mtnn"); 
	    	ReLinker.log(logger).loadLibrary(MteApplication.getInstance().getContext(), "mtphotosegment"); 
    	} else {
			System.loadLibrary("mtnn");
			System.loadLibrary("mtphotosegment");
    	}
	}

    static
    {
		loadSegmentLibrary();
    }

	public static AssetManager getAssetManager(){
		return MteApplication.getInstance().getContext().getAssets();
	}
    public MTPhotoSegment(String model_path, int flag)
	{
		mNativeInstance = 0;
		// The retry call sits outside the try, so a second UnsatisfiedLinkError reaches the caller
		// with mNativeInstance still 0.
		try {
			mNativeInstance = nativeCreate(model_path, flag, null, 0, null);
		} catch (UnsatisfiedLinkError e){
			loadSegmentLibrary();
			mNativeInstance = nativeCreate(model_path, flag, null, 0, null);
		}
	}

	public MTPhotoSegment(String model_path, int flag, AssetManager mgr)
	{
		mNativeInstance = 0;
		try {
			mNativeInstance = nativeCreate(model_path, flag, mgr, 0, null);
		} catch (UnsatisfiedLinkError e){
			loadSegmentLibrary();
			mNativeInstance = nativeCreate(model_path, flag, mgr, 0, null);
		}
	}

	public MTPhotoSegment(String model_path, int flag, AssetManager mgr, ShaderPrecisionType gpu_precise, String extra)
	{
		mNativeInstance = 0;
		try {
			// A null gpu_precise throws NullPointerException here, before nativeCreate runs.
			mNativeInstance = nativeCreate(model_path, flag, mgr, gpu_precise.id, extra);
		} catch (UnsatisfiedLinkError e){
			loadSegmentLibrary();
			mNativeInstance = nativeCreate(model_path, flag, mgr, gpu_precise.id, extra);
		}
	}

	public MTPhotoSegment(String model_path, int flag, ShaderPrecisionType gpu_precise, String extra)
	{
		mNativeInstance = 0;
		try {
			mNativeInstance = nativeCreate(model_path, flag, null, gpu_precise.id, extra);
		} catch (UnsatisfiedLinkError e){
			loadSegmentLibrary();
			mNativeInstance = nativeCreate(model_path, flag, null, gpu_precise.id, extra);
		}
	}
    
	
	private native static long nativeCreate(String model_path, int flag, AssetManager mgr, int gpu_precise, String extra);
	
    public Bitmap Run(Bitmap bitmap, int minKeepPixels, boolean autoCrop) {
    	return nativeRun(mNativeInstance, bitmap, minKeepPixels, autoCrop);
    }

	private native static Bitmap nativeRun(long nativeobj, Bitmap bitmap, int minKeepPixels, boolean autoCrop);

	public Bitmap FiltFaceMask(Bitmap bitmap, int flag) {
		return nativeFiltFaceMask(mNativeInstance, bitmap, flag);
	}

	private native static Bitmap nativeFiltFaceMask(long nativeobj, Bitmap bitmap, int flag);

	public void Run(int i, int j, int attr, int normal_flag, float face_offset) {
		nativeRun_GpuSp(mNativeInstance, i, j, attr, normal_flag, face_offset);
	}

	private native static void nativeRun_GpuSp(long nativeobj, int i, int j, int attr, int normal_flag, float face_offset);
    
    public boolean Run(NativeBitmap src, NativeBitmap output, int minKeepPixels, boolean autoCrop) {
        // A null src or output is sent to native code as handle 0.
        long nativeSrc = 0, nativeOutput = 0;
        if (output != null) {
            nativeOutput = output.nativeInstance();
        }
        if (src != null) {
            nativeSrc = src.nativeInstance();
        }
    	return nativeRun_NativeBitmap(mNativeInstance, nativeSrc, nativeOutput, minKeepPixels, autoCrop);
    }
	
	private native static boolean nativeRun_NativeBitmap(long nativeobj, long src, long output, int minKeepPixels, boolean autoCrop);

	private native static void finalizer(long nativeobj);
	
	@Override
    protected void finalize() throws Throwable {
        try {
            release();
        } finally {
            super.finalize();
        }
    }
	
	public void release()
	{
		// Zeroing the handle after finalizer means a second release, or finalize after release,
		// does not free the same handle again.
		if(mNativeInstance != 0) {
			finalizer(mNativeInstance);
			mNativeInstance = 0;
		}
	}

}
