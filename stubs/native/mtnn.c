/*
 * Stand-in for libmtnn, the closed neural-network runtime that the face detector and photo segmentation load before their own libraries (no JNI of its own; the stand-ins run no network).
 * It only has to exist so that the Java side's System.loadLibrary / ReLinker call succeeds.
 */
#include <jni.h>

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    return JNI_VERSION_1_6;
}
