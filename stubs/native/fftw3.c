/*
 * Stand-in for libfftw3, the Fourier transform library the image engine's effects link against (no JNI of its own; the effect libraries load it first). The stand-in effects need no transform.
 * It only has to exist so that the Java side's System.loadLibrary / ReLinker call succeeds.
 */
#include <jni.h>

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    return JNI_VERSION_1_6;
}
