/*
 * Sets up the native makeup library and wraps its file and configuration calls behind a lazily
 * created shared instance. ndkInit runs the native application check, creates the temp directory
 * and looks up the installed package's source path. It then passes the context, asset manager,
 * that path and the temp directory to native init. setMaterialDir and setMaxFaceCount forward
 * settings, and encryptFile and decryptFile hand file paths to native routines. checkNativeVersion
 * compares the library's reported version with the two constants at the top.
 */
package com.renvozo.makeup.core;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Environment;


import java.io.File;

public class MakeupJNIConfig extends NativeBaseClass {

	public static  final String NATIVE_VERSION = "2.2";
	/**记录当前需要用到的so文件的最小修正版本*/
	public static  final String NATIVE_MIN_REVISION_VERSION = "1";

	private static final String TAG = "MakeupJNIConfig";

	private static MakeupJNIConfig makeupJNIConfig;
	
	boolean bSecurity;

	public static MakeupJNIConfig instance() {
		if (makeupJNIConfig == null)
			makeupJNIConfig = new MakeupJNIConfig();
		return makeupJNIConfig;
	}

	public static boolean isApplicationLegal() {

		return nCheckSecurity();

	}

	private static native boolean nCheckSecurity();

	private static native boolean nCheckDebug(Context context);

	private static native String nDeCryptFile(String filePath);

	private static native boolean nEnCryptFile(String sdk_effectdata_zip, String sdk_effectdata_zip1);

	private static native boolean nInit(Context context, AssetManager assman, String apkSourcePath, String tempDir);

	private static native boolean nSetMaterialDir(String dir);

	private static native boolean nSetMaxFaceCount(int maxFaceCount);

	/**检查本地库与当前java代码要求的版本间的兼容 */
	private static void checkNativeVersion(){
		// The string needs at least three '|'-separated fields, because both the error and the log
		// read index 2; a non-numeric second field makes parseInt throw. Example: "2.2|3|r" passes
		// because 3 >= 1, while a first field of "2.1" throws whatever the revision.
		String ver = nGetNativeVersion();
		String[] verArray = ver.split("\\|");
		
		boolean bVerVaild = verArray[0].equals(NATIVE_VERSION);
		
		boolean bMinRevisionVersion = Integer.parseInt(verArray[1]) >= Integer.parseInt(NATIVE_MIN_REVISION_VERSION);
		
		if (!bVerVaild || !bMinRevisionVersion) {
			throw new RuntimeException("Native Version ERROR:require min version:"+NATIVE_VERSION+"."+NATIVE_MIN_REVISION_VERSION+" ,current is "+verArray[0]+"."+verArray[1]+"["+verArray[2]+"]");
		}
		
		Debug.i(Debug.TAG, "Native Version: "+verArray[0]+"."+verArray[1]+"["+verArray[2]+"]");
	}
	
	private static native String nGetNativeVersion();

	public String decryptFile(String pth) {
		return nDeCryptFile(pth);
	}

	public static boolean encryptFile(String pth, String pthTar) {
		File f = new File(pth);
		// Returns false without a native call when the source file does not exist; the target path
		// is not checked here.
		if (f != null && f.exists()) {
			return nEnCryptFile(pth, pthTar);
		}
		return false;
	}

	public enum EffectModule {
		Makeup, PhotoSticker
	}
	
	/**
	 * Default temp directory; ndkInit replaces it with tempPath.
	 */
	private String mTempDir = Environment.getDataDirectory().getAbsolutePath();
	public String getNativeVersion(){
		return nGetNativeVersion();
	}
	
	/**检查当前应用的合法性并初始化本地库 */
	public boolean ndkInit(Context context, String tempPath) {
		AssetManager am = null;
		// A null context is only logged here. The security check and the tempPath handling still
		// run, and the method returns false after creating the directory.
		if (context == null) {
			Debug.e(TAG, "ndkInit error: context is null");
		} else {
			am = context.getAssets();
		}

		tryRunSyncNativeMethod(new Runnable() {
			
			@Override
			public void run() {
				
				// Written to the field so that ndkInit can read the result once the Runnable has
				// been handed off.
				bSecurity = nCheckSecurity();
				
			}
		});
		
		try {
			// When the check reports false, nCheckDebug is called with the context; anything it
			// throws is logged and ndkInit carries on.
			if(!bSecurity){
				try {
					nCheckDebug(context);
				} catch (Throwable throwable) {
					Debug.e(TAG, "ndkInit error: nCheckDebug");
				}
			}
		} catch (Throwable throwable) {
			try {
				nCheckDebug(context);
			} catch (Throwable throwable1) {
				Debug.e(TAG, "ndkInit error: nCheckSecurity");
			}
		}
		if (tempPath == null) {
			throw new RuntimeException("ndkInit error: tempPath is null");
		} else {
			File file = new File(tempPath);
			if (!file.exists())
				file.mkdirs();
			mTempDir = tempPath;
			if (context == null)
				return false;
			PackageManager pm = context.getPackageManager();
			ApplicationInfo appInfo = null;
			String srcPath = null;
			try {
				appInfo = pm.getApplicationInfo(context.getPackageName(), 0);
				if (appInfo != null)
					srcPath = appInfo.sourceDir;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
				// A missing package entry becomes a RuntimeException, so ndkInit never returns
				// false for that case.
				throw new RuntimeException("Unable to locate assets, aborting...");
			}
			boolean result = nInit(context, am, srcPath, tempPath);
			
			return result;
		}
	}

	public boolean setMaterialDir(String dir) {
		if (dir == null) {
			throw new RuntimeException("ndkInit error: dir is null");
		} else {
			File file = new File(dir);
			if (!file.exists())
				file.mkdirs();
			return nSetMaterialDir(dir);
		}

	}

	public void setMaxFaceCount(int maxFaceCount) {
		nSetMaxFaceCount(maxFaceCount);
	}

}
