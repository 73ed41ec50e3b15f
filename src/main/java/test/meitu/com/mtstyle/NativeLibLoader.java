/*
 * Loads the two native libraries that subclasses' native methods need. Loading happens once when
 * the class is first initialized, and again on demand through ensureNativeLibraries or after a
 * link failure in runWithLibraryRetry.
 */
package test.meitu.com.mtstyle;

import com.getkeepsafe.relinker.ReLinker;
import com.renvozo.core.MteApplication;
import com.renvozo.core.types.NDebug;

public class NativeLibLoader {

    public static ReLinker.Logger relinkerLogger = new ReLinker.Logger() {
        @Override
        public void log(String msg) {
            NDebug.d("relinker", msg);
        }
    };

	static {
		// init: load native library
		ensureNativeLibraries();
	}
	
	private static void loadNativeLibraries() {
        // With an application context, ReLinker loads the libraries; without one,
        // System.loadLibrary is used. On both paths mttypes is loaded before mstyle.
        if (MteApplication.getInstance().getContext() != null) {
            ReLinker.log(relinkerLogger).loadLibrary(MteApplication.getInstance().getContext(), "mttypes");
            ReLinker.log(relinkerLogger).loadLibrary(MteApplication.getInstance().getContext(), "mstyle");
        } else {
            System.loadLibrary("mttypes");
            System.loadLibrary("mstyle");
        }

	}

    /**
     * Loads the libraries (again); false when they cannot be loaded.
     */
    protected static boolean ensureNativeLibraries() {
        try {
            loadNativeLibraries();
            return true;
        } catch (Throwable t) {
            NDebug.e("relinker", "load mstyle failed: " + t);
            return false;
        }
    }

    public static void runWithLibraryRetry(Runnable runnable) {
        try {
            runnable.run();
        } catch (UnsatisfiedLinkError e) {
            loadNativeLibraries();
            runnable.run();
        }
    }
}
