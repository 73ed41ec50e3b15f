/*
 * Stand-in for libMTLabFace, the closed face-landmark model library that the face detector loads before mtfacedetect (no JNI of its own; the mtfacedetect stand-in has no model).
 * It only has to exist so that the Java side's System.loadLibrary / ReLinker call succeeds.
 */
#include <jni.h>

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    return JNI_VERSION_1_6;
}
