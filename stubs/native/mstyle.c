/*
 * Stand-in for libmstyle, the closed art-style (style transfer) engine behind
 * test.meitu.com.mtstyle.MteStyleDetector. No package provides it, nor its models. The device
 * counts as supported; a style run hands back the input image unchanged (copied into the output
 * bitmap), keeps the stop flag it is given and frees its memory at once.
 */
#include "engine.h"

#define MS(name) Java_test_meitu_com_mtstyle_MteStyleDetector_##name

/* handle: ivalue[0] model set, ivalue[1] stop flag, ivalue[2] running, ivalue[3..4] params */

JNIEXPORT jlong JNICALL MS(nativeCreate)(JNIEnv *env, jclass c) {
    return handle_new();
}

JNIEXPORT void JNICALL MS(finalizer)(JNIEnv *env, jclass c, jlong h) {
    handle_free(h);
}

JNIEXPORT jboolean JNICALL MS(nativeInit__JLjava_lang_String_2Z)(JNIEnv *env, jclass c, jlong h, jstring model, jboolean decrypt) {
    if (handle_of(h) == NULL || model == NULL) {
        return JNI_FALSE;
    }
    handle_of(h)->ivalue[0] = 1;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL MS(nativeInit__JLjava_lang_String_2Ljava_lang_String_2)(JNIEnv *env, jclass c, jlong h, jstring model, jstring tmp) {
    if (handle_of(h) == NULL || model == NULL) {
        return JNI_FALSE;
    }
    handle_of(h)->ivalue[0] = 1;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL MS(nativeSetParam)(JNIEnv *env, jclass c, jlong h, jlong param, jlong reserved) {
    if (handle_of(h) == NULL) {
        return JNI_FALSE;
    }
    handle_of(h)->ivalue[3] = (int) param;
    handle_of(h)->ivalue[4] = (int) reserved;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL MS(nativeStyleRun)(JNIEnv *env, jclass c, jlong h, jobject src, jobject dst, jlong person, jlong filter,
        jlong front_back, jdouble ratio) {
    nhandle *d = handle_of(h);
    if (d == NULL || !d->ivalue[0] || d->ivalue[1]) {
        return JNI_FALSE;
    }
    d->ivalue[2] = 1;
    int ok = jb_copy(env, src, dst);
    d->ivalue[2] = 0;
    return (jboolean) ok;
}

JNIEXPORT jboolean JNICALL MS(nativeIsSupport)(JNIEnv *env, jclass c, jlong h) {
    return (jboolean) (handle_of(h) != NULL);
}

JNIEXPORT jboolean JNICALL MS(nativeRunStopFlag)(JNIEnv *env, jclass c, jlong h) {
    return (jboolean) (handle_of(h) != NULL && handle_of(h)->ivalue[1]);
}

JNIEXPORT jboolean JNICALL MS(nativeMemFreeOk)(JNIEnv *env, jclass c, jlong h) {
    return (jboolean) (handle_of(h) != NULL && !handle_of(h)->ivalue[2]);
}

JNIEXPORT jboolean JNICALL MS(nativeSetRunStopFlag)(JNIEnv *env, jclass c, jlong h, jboolean stop) {
    if (handle_of(h) == NULL) {
        return JNI_FALSE;
    }
    handle_of(h)->ivalue[1] = stop;
    return JNI_TRUE;
}

/* The memory a run needs: the output image's bytes (length pixels, 4 bytes each). */
JNIEXPORT jlong JNICALL MS(nativeCalMaxMemSize)(JNIEnv *env, jclass c, jlong template_type, jlong direction, jlong length) {
    return length > 0 ? length * 4 : 0;
}
