/*
 * Stand-in for libmtimageloader, the image engine's closed decoding back end that the effect and makeup libraries load (no JNI of its own here; MteSkiaImageLoader's natives are in the android-skia stand-in).
 * It only has to exist so that the Java side's System.loadLibrary / ReLinker call succeeds.
 */
#include <jni.h>

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    return JNI_VERSION_1_6;
}
