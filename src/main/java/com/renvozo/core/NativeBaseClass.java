/*
 * Base for classes with native methods: its static initializer loads the native library set when
 * the class is initialized, and subclasses reuse loadImageEffectsLibrary to retry after
 * UnsatisfiedLinkError. Loading uses ReLinker with the MteApplication context when one exists and
 * System.loadLibrary otherwise.
 */
package com.renvozo.core;

import com.getkeepsafe.relinker.ReLinker;
import com.renvozo.core.types.NDebug;

public class NativeBaseClass {

    @SuppressWarnings("unused")
    public static ReLinker.Logger logger = new ReLinker.Logger() {
        @Override
        public void log(String message) {
            NDebug.d("relinker", message);
        }
    };

    /**
     * Loads in a fixed order. HairDrawing ignores any Throwable; fftw3 ignores only Exception, so
     * a link error from it still escapes. Failures of mttypes, mtimageloader and effect_core
     * propagate.
     */
    protected static void loadImageEffectsLibrary() {
        if (MteApplication.getInstance().getContext() != null) {
            try {
                ReLinker.log(logger).loadLibrary(MteApplication.getInstance().getContext(), "fftw3");
            } catch (Exception ignore) {
            }
            ReLinker.log(logger).loadLibrary(MteApplication.getInstance().getContext(), "mttypes");
            try {
                ReLinker.log(logger).loadLibrary(MteApplication.getInstance().getContext(), "HairDrawing");
            } catch (Throwable ignore) {
            }
            ReLinker.log(logger).loadLibrary(MteApplication.getInstance().getContext(), "mtimageloader");
            ReLinker.log(logger).loadLibrary(MteApplication.getInstance().getContext(), "effect_core");
        } else {
            try {
                System.loadLibrary("fftw3");
            } catch (Exception ignore) {
            }
            System.loadLibrary("mttypes");
            try {
                System.loadLibrary("HairDrawing");
            } catch (Throwable ignore) {
            }
            System.loadLibrary("mtimageloader");
            System.loadLibrary("effect_core");
        }
    }

    /**
     * After a link error the libraries are reloaded and the task runs once more; a second link
     * error propagates, and effects of the first partial run stay in place.
     */
    public static void trySyncRunNativeMethod(Runnable run) {
        try {
            run.run();
        } catch (UnsatisfiedLinkError e) {
            NativeBaseClass.loadImageEffectsLibrary();
            run.run();
        }
    }

    static {
        loadImageEffectsLibrary();
    }
}
