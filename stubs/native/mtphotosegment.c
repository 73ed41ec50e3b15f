/*
 * Stand-in for libmtphotosegment, the closed photo segmentation (body, skin, hair masks) behind
 * com.renvozo.core.photosegment.MTPhotoSegment. No package provides it, nor its models or GL.
 * There is no GL ES 3 here; a run finds nothing: the mask it hands back is the input's size with
 * nothing selected (opaque black), which the sketch effects treat as an empty mask.
 */
#include "engine.h"

#define PS(name) Java_com_renvozo_core_photosegment_MTPhotoSegment_##name

JNIEXPORT jboolean JNICALL PS(nativegl3stubInit)(JNIEnv *env, jclass c) { return JNI_FALSE; }
JNIEXPORT jboolean JNICALL PS(nativeCheckGLSupport)(JNIEnv *env, jclass c) { return JNI_FALSE; }
JNIEXPORT jboolean JNICALL PS(nativeEglInitDisplay)(JNIEnv *env, jclass c) { return JNI_FALSE; }
JNIEXPORT void JNICALL PS(nativeEglTermDisplay)(JNIEnv *env, jclass c) {}

JNIEXPORT jlong JNICALL PS(nativeCreate)(JNIEnv *env, jclass c, jstring model, jint flag, jobject am, jint precise, jstring extra) {
    return handle_new();
}

JNIEXPORT void JNICALL PS(finalizer)(JNIEnv *env, jclass c, jlong h) {
    handle_free(h);
}

static jobject empty_mask_bitmap(JNIEnv *env, jobject like) {
    int w, h;
    if (!jb_size(env, like, &w, &h)) {
        return NULL;
    }
    jint *p = (jint *) malloc((size_t) w * h * sizeof(jint));
    if (p == NULL) {
        return NULL;
    }
    for (size_t i = 0; i < (size_t) w * h; i++) p[i] = (jint) 0xFF000000u;
    jobject out = jb_create(env, p, w, h);
    free(p);
    return out;
}

JNIEXPORT jobject JNICALL PS(nativeRun)(JNIEnv *env, jclass c, jlong h, jobject bitmap, jint keep, jboolean crop) {
    return h != 0 ? empty_mask_bitmap(env, bitmap) : NULL;
}

JNIEXPORT jobject JNICALL PS(nativeFiltFaceMask)(JNIEnv *env, jclass c, jlong h, jobject bitmap, jint flag) {
    return h != 0 ? empty_mask_bitmap(env, bitmap) : NULL;
}

JNIEXPORT void JNICALL PS(nativeRun_1GpuSp)(JNIEnv *env, jclass c, jlong h, jint i, jint j, jint attr, jint normal, jfloat offset) {
}

JNIEXPORT jboolean JNICALL PS(nativeRun_1NativeBitmap)(JNIEnv *env, jclass c, jlong h, jlong src, jlong out, jint keep, jboolean crop) {
    return (jboolean) (h != 0 && nb_empty_mask(nb_of(src), nb_of(out)));
}
