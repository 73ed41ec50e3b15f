/*
 * Stand-in for libmlabsegment, the closed body and real-time segmentation engine behind
 * com.renvozo.core.segment.*. No package provides it, nor its models or GL. Detectors exist and
 * load "models" whose file is there; a detection finds no body: the mask is the input's size with
 * nothing selected (opaque black) and the body rectangle is empty. Real-time (camera) detection
 * has no frames here and does nothing.
 */
#include "engine.h"
#include <unistd.h>

#define BD(name) Java_com_renvozo_core_segment_MteBodyDetector_##name
#define OF(name) Java_com_renvozo_core_segment_MteOpticalFlowSegmentRealtimeDetector_##name
#define OC(name) Java_com_renvozo_core_segment_MteOpticalFlowSegmentRealtimeCPUDetector_##name
#define PC(name) Java_com_renvozo_core_segment_MtePhotoSegmentCPU_##name
#define RT(name) Java_com_renvozo_core_segment_MteSegmentRealtimeDetector_##name

static int file_exists(JNIEnv *env, jstring path) {
    if (path == NULL) {
        return 0;
    }
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    int ok = access(p, R_OK) == 0;
    (*env)->ReleaseStringUTFChars(env, path, p);
    return ok;
}

static jobject empty_mask_bitmap(JNIEnv *env, int w, int h) {
    jint *p = (jint *) malloc((size_t) w * h * sizeof(jint));
    if (p == NULL) {
        return NULL;
    }
    for (size_t i = 0; i < (size_t) w * h; i++) p[i] = (jint) 0xFF000000u;
    jobject out = jb_create(env, p, w, h);
    free(p);
    return out;
}

static void empty_rect(JNIEnv *env, jfloatArray rect) {
    if (rect != NULL) {
        jsize n = (*env)->GetArrayLength(env, rect);
        jfloat zero[4] = {0, 0, 0, 0};
        (*env)->SetFloatArrayRegion(env, rect, 0, n < 4 ? n : 4, zero);
    }
}

/* ---- MteBodyDetector ---- */

JNIEXPORT jlong JNICALL BD(nativeCreate)(JNIEnv *env, jclass c, jstring model, jstring xml) { return handle_new(); }
JNIEXPORT void JNICALL BD(finalizer)(JNIEnv *env, jclass c, jlong h) { handle_free(h); }

JNIEXPORT jobject JNICALL BD(nativeBodyDetect)(JNIEnv *env, jclass c, jlong h, jlong face, jobject bitmap, jfloatArray rect, jboolean mirror) {
    int w, hh;
    empty_rect(env, rect);
    return h != 0 && jb_size(env, bitmap, &w, &hh) ? empty_mask_bitmap(env, w, hh) : NULL;
}

JNIEXPORT jobject JNICALL BD(nativeBitmapBodyDetect)(JNIEnv *env, jclass c, jlong h, jlong face, jlong bitmap, jfloatArray rect, jboolean mirror) {
    nbitmap *b = nb_of(bitmap);
    empty_rect(env, rect);
    return h != 0 && b != NULL && b->width > 0 ? empty_mask_bitmap(env, b->width, b->height) : NULL;
}

JNIEXPORT jboolean JNICALL BD(nativeGetBitmapBodyDetect)(JNIEnv *env, jclass c, jlong h, jlong mask, jlong face, jlong bitmap,
        jfloatArray rect, jboolean mirror) {
    empty_rect(env, rect);
    return (jboolean) (h != 0 && nb_empty_mask(nb_of(bitmap), nb_of(mask)));
}

/* ---- MtePhotoSegmentCPU: ivalue[0] model loaded ---- */

JNIEXPORT jlong JNICALL PC(nativeCreate)(JNIEnv *env, jclass c) { return handle_new(); }
JNIEXPORT void JNICALL PC(finalizer)(JNIEnv *env, jclass c, jlong h) { handle_free(h); }

JNIEXPORT jboolean JNICALL PC(nativeLoadModel)(JNIEnv *env, jclass c, jlong h, jstring prefix) {
    if (handle_of(h) == NULL || prefix == NULL) {
        return JNI_FALSE;
    }
    handle_of(h)->ivalue[0] = 1;
    return JNI_TRUE;
}

JNIEXPORT jobject JNICALL PC(nativeBodyDetect)(JNIEnv *env, jclass c, jlong h, jobject bitmap) {
    int w, hh;
    return handle_of(h) != NULL && handle_of(h)->ivalue[0] && jb_size(env, bitmap, &w, &hh) ? empty_mask_bitmap(env, w, hh) : NULL;
}

JNIEXPORT jobject JNICALL PC(nativeBitmapBodyDetect)(JNIEnv *env, jclass c, jlong h, jlong bitmap) {
    nbitmap *b = nb_of(bitmap);
    return handle_of(h) != NULL && handle_of(h)->ivalue[0] && b != NULL && b->width > 0 ? empty_mask_bitmap(env, b->width, b->height) : NULL;
}

JNIEXPORT jboolean JNICALL PC(nativeGetBitmapBodyDetect)(JNIEnv *env, jclass c, jlong h, jlong mask, jlong bitmap) {
    return (jboolean) (handle_of(h) != NULL && handle_of(h)->ivalue[0] && nb_empty_mask(nb_of(bitmap), nb_of(mask)));
}

/* ---- real-time detectors (camera frames) ---- */

JNIEXPORT jlong JNICALL OF(nativeCreate)(JNIEnv *env, jclass c) { return handle_new(); }
JNIEXPORT jboolean JNICALL OF(nativeInit__JLjava_lang_String_2Ljava_lang_String_2I)(JNIEnv *env, jclass c, jlong h, jstring proto,
        jstring model, jint precision) {
    return (jboolean) (h != 0 && file_exists(env, model));
}
JNIEXPORT jboolean JNICALL OF(nativeInit__JLjava_lang_String_2ZLjava_lang_String_2ZII)(JNIEnv *env, jclass c, jlong h, jstring model,
        jboolean artificial, jstring param, jboolean online, jint precision, jint seg) {
    return (jboolean) (h != 0 && file_exists(env, model));
}
JNIEXPORT void JNICALL OF(nativeSegmentRealtimeDetect)(JNIEnv *env, jclass c, jlong h, jint w, jint hh, jint dw, jint dh, jbyteArray data,
        jint a, jint b, jint d, jboolean e, jint f, jfloat g) {}
JNIEXPORT void JNICALL OF(nativeRelease)(JNIEnv *env, jclass c, jlong h) {}
JNIEXPORT void JNICALL OF(finalizer)(JNIEnv *env, jclass c, jlong h) { handle_free(h); }

JNIEXPORT jlong JNICALL OC(nativeCreate)(JNIEnv *env, jclass c) { return handle_new(); }
JNIEXPORT jboolean JNICALL OC(nativeInit__JLjava_lang_String_2Ljava_lang_String_2)(JNIEnv *env, jclass c, jlong h, jstring proto, jstring model) {
    return (jboolean) (h != 0 && file_exists(env, model));
}
JNIEXPORT jboolean JNICALL OC(nativeInit__JLjava_lang_String_2Z)(JNIEnv *env, jclass c, jlong h, jstring model, jboolean artificial) {
    return (jboolean) (h != 0 && file_exists(env, model));
}
JNIEXPORT void JNICALL OC(nativeSegmentRealtimeDetect)(JNIEnv *env, jclass c, jlong h, jint w, jint hh, jint stride, jbyteArray data,
        jint a, jint b, jint d, jboolean e, jint f, jfloat g) {}
JNIEXPORT void JNICALL OC(nativeRelease)(JNIEnv *env, jclass c, jlong h) {}
JNIEXPORT void JNICALL OC(finalizer)(JNIEnv *env, jclass c, jlong h) { handle_free(h); }

JNIEXPORT jlong JNICALL RT(nativeCreate)(JNIEnv *env, jclass c) { return handle_new(); }
JNIEXPORT jboolean JNICALL RT(nativeInit__JLjava_lang_String_2Ljava_lang_String_2)(JNIEnv *env, jclass c, jlong h, jstring proto, jstring model) {
    return (jboolean) (h != 0 && file_exists(env, model));
}
JNIEXPORT jboolean JNICALL RT(nativeInit__JLjava_lang_String_2ZLjava_lang_String_2ZI)(JNIEnv *env, jclass c, jlong h, jstring model,
        jboolean enable, jstring param, jboolean online, jint n) {
    return (jboolean) (h != 0 && file_exists(env, model));
}
/* GL shaders: no GL ES 3 here */
JNIEXPORT jboolean JNICALL RT(nativeLoadShaderPre)(JNIEnv *env, jclass c, jstring model, jboolean enable, jstring param, jint n) {
    return JNI_FALSE;
}
JNIEXPORT void JNICALL RT(nativeSegmentRealtimeDetect)(JNIEnv *env, jclass c, jlong h, jint w, jint hh, jint dw, jint dh, jfloat t) {}
JNIEXPORT void JNICALL RT(nativeRelease)(JNIEnv *env, jclass c, jlong h) {}
JNIEXPORT jboolean JNICALL RT(nativegl3stubInit)(JNIEnv *env, jclass c) { return JNI_FALSE; }
JNIEXPORT jboolean JNICALL RT(nativeCheckGLSupport)(JNIEnv *env, jclass c) { return JNI_FALSE; }
JNIEXPORT void JNICALL RT(finalizer)(JNIEnv *env, jclass c, jlong h) { handle_free(h); }
