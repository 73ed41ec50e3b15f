/*
 * Loads the mttypes and mlabsegment native libraries when the class is first initialized. It uses
 * ReLinker with the application Context when one exists and System.loadLibrary otherwise. It also
 * offers a helper that retries a native call once after reloading.
 */
package com.renvozo.core.segment;

import android.content.res.AssetManager;

import com.getkeepsafe.relinker.ReLinker;
import com.renvozo.core.MteApplication;
import com.renvozo.core.types.NDebug;

public class MteSegmentNativeBaseClass {
	public static ReLinker.Logger logger = new ReLinker.Logger() {
        @Override
        public void log(String message) {
            NDebug.d("relinker", message);
        }
    };
	static {
		loadSegmentLibrary();	
	}
	
    private static void loadSegmentLibrary() {
        if (MteApplication.getInstance().getContext() != null) {
            ReLinker.log(logger).loadLibrary(MteApplication.getInstance().getContext(), "mttypes");
            ReLinker.log(logger).loadLibrary(MteApplication.getInstance().getContext(), "mlabsegment");
        } else {
            System.loadLibrary("mttypes");
            System.loadLibrary("mlabsegment");
        }
    }

    /**
     * A second UnsatisfiedLinkError propagates to the caller; the runnable may execute twice, so
     * it must tolerate being rerun.
     */
    public static void trySyncRunNativeMethod(Runnable runnable) {
        // 找不到原生方法时重新加载库后再执行一次
        try {
            runnable.run();
        } catch (UnsatisfiedLinkError e) {
            loadSegmentLibrary();
            runnable.run();
        }
    }
    
    /**
     * Unlike loadSegmentLibrary, this needs the application Context to be set.
     */
    public static AssetManager getAssetManager() {
        return MteApplication.getInstance().getContext().getAssets();
    }
    
}
