package test.meitu.com.mtstyle;

import com.b.a.c_2;
import com.renvozo.core.MteApplication;
import com.renvozo.core.types.NDebug;

public class NativeLibLoader {

    public static c_2.d_2 relinkerLogger = new c_2.d_2() {
        @Override
        public void log(String msg) {
            NDebug.d("relinker", msg);
        }
    };

	static {
		// init: load native library
		loadNativeLibraries();
	}
	
	/**
	 * Uses the context-based loader when a context exists, otherwise System.loadLibrary; on both
	 * paths mttypes loads before mstyle.
	 */
	private static void loadNativeLibraries() {
        if (MteApplication.getInstance().getContext() != null) {
            c_2.a(relinkerLogger).a(MteApplication.getInstance().getContext(), "mttypes");
            c_2.a(relinkerLogger).a(MteApplication.getInstance().getContext(), "mstyle");
        } else {
            System.loadLibrary("mttypes");
            System.loadLibrary("mstyle");
        }

	}

    /**
     * Reloads the libraries once and reruns the runnable, which must tolerate a second run; a
     * second UnsatisfiedLinkError propagates.
     */
    public static void runWithLibraryRetry(Runnable runnable) {
        try {
            runnable.run();
        } catch (UnsatisfiedLinkError e) {
            loadNativeLibraries();
            runnable.run();
        }
    }
}
