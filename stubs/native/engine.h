/*
 * Stand-in for the native image engine's shared types (the closed libraries mttypes, effect_core,
 * mtmakeup, mstyle, mtfacedetect, ... that no package provides). Every stand-in library includes
 * this header: the handles that cross to Java (NativeBitmap, FaceData, InterPoint) are pointers to
 * the structs below, so one library may read what another made. Pixels are ARGB ints, as Android's
 * Bitmap.getPixels/setPixels hand them.
 */
#ifndef STANDIN_ENGINE_H
#define STANDIN_ENGINE_H

#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define NB_MAGIC 0x4e42u
#define FD_MAGIC 0x4644u
#define MAX_FACES 16

/* A native image: width x height ARGB pixels, row by row. */
typedef struct {
    unsigned magic;
    int width, height;
    jint *pixels;
} nbitmap;

/* A face detection result: the faces' rectangles (left, top, right, bottom) in an image of
 * detect_width x detect_height. */
typedef struct {
    unsigned magic;
    int count;
    int detect_width, detect_height;
    int rects[MAX_FACES][4];
} nfacedata;

/* A handle that only needs to exist (detectors, renderers, processors), with a few values the
 * Java side may ask back. */
typedef struct {
    int ivalue[8];
    float fvalue[8];
    int flag;
} nhandle;

static inline nbitmap *nb_of(jlong h) {
    nbitmap *b = (nbitmap *) (intptr_t) h;
    return (b != NULL && b->magic == NB_MAGIC) ? b : NULL;
}

static inline nfacedata *fd_of(jlong h) {
    nfacedata *f = (nfacedata *) (intptr_t) h;
    return (f != NULL && f->magic == FD_MAGIC) ? f : NULL;
}

static inline jlong handle_new(void) {
    return (jlong) (intptr_t) calloc(1, sizeof(nhandle));
}

static inline nhandle *handle_of(jlong h) {
    return (nhandle *) (intptr_t) h;
}

static inline void handle_free(jlong h) {
    free((void *) (intptr_t) h);
}

/* Resizes b to w x h, all pixels transparent; 0 x 0 frees the pixels. */
static inline int nb_set_size(nbitmap *b, int w, int h) {
    if (b == NULL || w < 0 || h < 0) {
        return 0;
    }
    jint *p = NULL;
    if (w > 0 && h > 0) {
        p = (jint *) calloc((size_t) w * (size_t) h, sizeof(jint));
        if (p == NULL) {
            return 0;
        }
    }
    free(b->pixels);
    b->pixels = p;
    b->width = p ? w : 0;
    b->height = p ? h : 0;
    return 1;
}

/* Draws the whole of src scaled (nearest pixel) onto the whole of dst. */
static inline int nb_draw_scaled(const nbitmap *src, nbitmap *dst) {
    if (src == NULL || dst == NULL || src->pixels == NULL || dst->pixels == NULL) {
        return 0;
    }
    for (int y = 0; y < dst->height; y++) {
        int sy = (int) ((int64_t) y * src->height / dst->height);
        for (int x = 0; x < dst->width; x++) {
            int sx = (int) ((int64_t) x * src->width / dst->width);
            dst->pixels[(size_t) y * dst->width + x] = src->pixels[(size_t) sy * src->width + sx];
        }
    }
    return 1;
}

/* Makes dst an exact copy of src. */
static inline int nb_copy(const nbitmap *src, nbitmap *dst) {
    if (src == NULL || dst == NULL || src == dst) {
        return src != NULL && src == dst;
    }
    if (!nb_set_size(dst, src->width, src->height)) {
        return 0;
    }
    if (src->pixels != NULL) {
        memcpy(dst->pixels, src->pixels, (size_t) src->width * src->height * sizeof(jint));
    }
    return 1;
}

/* ---- android.graphics.Bitmap, reached through its Java methods ---- */

static inline int jb_size(JNIEnv *env, jobject bitmap, int *w, int *h) {
    if (bitmap == NULL) {
        return 0;
    }
    jclass c = (*env)->GetObjectClass(env, bitmap);
    *w = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, c, "getWidth", "()I"));
    *h = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, c, "getHeight", "()I"));
    (*env)->DeleteLocalRef(env, c);
    return !(*env)->ExceptionCheck(env) && *w > 0 && *h > 0;
}

/* The Bitmap's ARGB pixels in a new malloc'd array (NULL on failure). */
static inline jint *jb_get_pixels(JNIEnv *env, jobject bitmap, int *w, int *h) {
    if (!jb_size(env, bitmap, w, h)) {
        return NULL;
    }
    jsize n = (*w) * (*h);
    jintArray arr = (*env)->NewIntArray(env, n);
    if (arr == NULL) {
        return NULL;
    }
    jclass c = (*env)->GetObjectClass(env, bitmap);
    (*env)->CallVoidMethod(env, bitmap, (*env)->GetMethodID(env, c, "getPixels", "([IIIIIII)V"),
                           arr, 0, *w, 0, 0, *w, *h);
    (*env)->DeleteLocalRef(env, c);
    jint *p = NULL;
    if (!(*env)->ExceptionCheck(env)) {
        p = (jint *) malloc((size_t) n * sizeof(jint));
        if (p != NULL) {
            (*env)->GetIntArrayRegion(env, arr, 0, n, p);
        }
    }
    (*env)->DeleteLocalRef(env, arr);
    return p;
}

/* Writes w x h ARGB pixels into the Bitmap (which must be mutable and that size). */
static inline int jb_set_pixels(JNIEnv *env, jobject bitmap, const jint *p, int w, int h) {
    int bw, bh;
    if (p == NULL || !jb_size(env, bitmap, &bw, &bh) || bw != w || bh != h) {
        return 0;
    }
    jintArray arr = (*env)->NewIntArray(env, w * h);
    if (arr == NULL) {
        return 0;
    }
    (*env)->SetIntArrayRegion(env, arr, 0, w * h, p);
    jclass c = (*env)->GetObjectClass(env, bitmap);
    (*env)->CallVoidMethod(env, bitmap, (*env)->GetMethodID(env, c, "setPixels", "([IIIIIII)V"),
                           arr, 0, w, 0, 0, w, h);
    (*env)->DeleteLocalRef(env, c);
    (*env)->DeleteLocalRef(env, arr);
    if ((*env)->ExceptionCheck(env)) {
        return 0;
    }
    return 1;
}

/* A new mutable ARGB_8888 Bitmap holding w x h pixels. */
static inline jobject jb_create(JNIEnv *env, const jint *p, int w, int h) {
    if (w <= 0 || h <= 0) {
        return NULL;
    }
    jclass bc = (*env)->FindClass(env, "android/graphics/Bitmap");
    jclass cc = (*env)->FindClass(env, "android/graphics/Bitmap$Config");
    if (bc == NULL || cc == NULL) {
        return NULL;
    }
    jobject config = (*env)->GetStaticObjectField(env, cc,
            (*env)->GetStaticFieldID(env, cc, "ARGB_8888", "Landroid/graphics/Bitmap$Config;"));
    jobject bitmap = (*env)->CallStaticObjectMethod(env, bc,
            (*env)->GetStaticMethodID(env, bc, "createBitmap",
                                      "(IILandroid/graphics/Bitmap$Config;)Landroid/graphics/Bitmap;"),
            w, h, config);
    if ((*env)->ExceptionCheck(env) || bitmap == NULL) {
        return NULL;
    }
    if (p != NULL) {
        jb_set_pixels(env, bitmap, p, w, h);
    }
    return bitmap;
}

/* Copies the pixels of one Bitmap into another of the same size (the image left unchanged). */
static inline int jb_copy(JNIEnv *env, jobject src, jobject dst) {
    int w, h;
    jint *p = jb_get_pixels(env, src, &w, &h);
    if (p == NULL) {
        return 0;
    }
    int ok = jb_set_pixels(env, dst, p, w, h);
    free(p);
    return ok;
}

/* The native image's pixels into a Bitmap of the same size. */
static inline int nb_to_jb(JNIEnv *env, const nbitmap *b, jobject bitmap) {
    return b != NULL && b->pixels != NULL && jb_set_pixels(env, bitmap, b->pixels, b->width, b->height);
}

/* A Bitmap's pixels into the native image (resized to it). */
static inline int jb_to_nb(JNIEnv *env, jobject bitmap, nbitmap *b) {
    int w, h;
    if (b == NULL) {
        return 0;
    }
    jint *p = jb_get_pixels(env, bitmap, &w, &h);
    if (p == NULL) {
        return 0;
    }
    free(b->pixels);
    b->pixels = p;
    b->width = w;
    b->height = h;
    return 1;
}

/* A mask of the image's size in which nothing is selected (opaque black). */
static inline int nb_empty_mask(const nbitmap *like, nbitmap *mask) {
    if (like == NULL || mask == NULL || like->width <= 0 || !nb_set_size(mask, like->width, like->height)) {
        return 0;
    }
    for (size_t i = 0; i < (size_t) like->width * like->height; i++) {
        mask->pixels[i] = (jint) 0xFF000000u;
    }
    return 1;
}

static inline jintArray new_int_array(JNIEnv *env, const jint *v, int n) {
    jintArray a = (*env)->NewIntArray(env, n);
    if (a != NULL && n > 0) {
        (*env)->SetIntArrayRegion(env, a, 0, n, v);
    }
    return a;
}

static inline jfloatArray new_float_array(JNIEnv *env, const jfloat *v, int n) {
    jfloatArray a = (*env)->NewFloatArray(env, n);
    if (a != NULL && n > 0) {
        (*env)->SetFloatArrayRegion(env, a, 0, n, v);
    }
    return a;
}

#endif
