package com.renvozo.makeup.core;

import com.getkeepsafe.relinker.ReLinker;
import com.renvozo.core.MteApplication;

public class NativeBaseClass {
    static {
        // Runs once, when this class is initialized.
        loadMakeup2xLibrary();
    }

    private static void loadMakeup2xLibrary() {
        // Loads through ReLinker.loadLibrary when an application context exists, and through System.loadLibrary
        // otherwise. The order is the same in both paths.
        if (MteApplication.getInstance().getContext() != null) {
            ReLinker.loadLibrary(MteApplication.getInstance().getContext(), "mttypes");
            ReLinker.loadLibrary(MteApplication.getInstance().getContext(), "mtimageloader");
            ReLinker.loadLibrary(MteApplication.getInstance().getContext(), "fftw3");
            ReLinker.loadLibrary(MteApplication.getInstance().getContext(), "mtmakeup");
            return;
        }
        System.loadLibrary("mttypes");
        System.loadLibrary("mtimageloader");
        System.loadLibrary("fftw3");
        System.loadLibrary("mtmakeup");
    }

    // Retries the call once after reloading the native libraries if they were not linked yet.
    public static void tryRunSyncNativeMethod(Runnable runnable) {
        try {
            // On a link failure the libraries are reloaded and the runnable runs again from the
            // start, so any work it did before the error is repeated. A second
            // UnsatisfiedLinkError reaches the caller.
            runnable.run();
        } catch (UnsatisfiedLinkError e) {
            loadMakeup2xLibrary();
            runnable.run();
        }
    }
}
