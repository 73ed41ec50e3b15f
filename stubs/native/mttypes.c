/*
 * Stand-in for libmttypes, the image engine's closed base library (its image, face-data, canvas,
 * cache and material-decryption natives). No package provides it. This one holds images as plain
 * ARGB pixels, face results as rectangles, draws and crops, and writes/reads its own cache files.
 * Encrypted material files are not decrypted: those calls answer null, which the Java side handles.
 */
#include "engine.h"

#define NB(name) Java_com_renvozo_core_types_NativeBitmap_##name
#define FD(name) Java_com_renvozo_core_types_FaceData_##name
#define CU(name) Java_com_renvozo_core_util_CacheUtil_##name
#define CR(name) Java_com_renvozo_core_util_CryptUtil_##name

/* ---- NativeBitmap ---- */

JNIEXPORT jlong JNICALL NB(nativeCreate)(JNIEnv *env, jclass c) {
    nbitmap *b = (nbitmap *) calloc(1, sizeof(nbitmap));
    if (b != NULL) {
        b->magic = NB_MAGIC;
    }
    return (jlong) (intptr_t) b;
}

JNIEXPORT void JNICALL NB(nativeRelease)(JNIEnv *env, jclass c, jlong h) {
    nbitmap *b = nb_of(h);
    if (b != NULL) {
        free(b->pixels);
        b->magic = 0;
        free(b);
    }
}

JNIEXPORT jboolean JNICALL NB(nativeSetSize)(JNIEnv *env, jclass c, jlong h, jint w, jint hh) {
    return (jboolean) nb_set_size(nb_of(h), w, hh);
}

JNIEXPORT jint JNICALL NB(nativeGetWidth)(JNIEnv *env, jclass c, jlong h) {
    nbitmap *b = nb_of(h);
    return b ? b->width : 0;
}

JNIEXPORT jint JNICALL NB(nativeGetHeight)(JNIEnv *env, jclass c, jlong h) {
    nbitmap *b = nb_of(h);
    return b ? b->height : 0;
}

JNIEXPORT jboolean JNICALL NB(nativeSetPixels)(JNIEnv *env, jclass c, jlong h, jintArray argb, jint w, jint hh) {
    nbitmap *b = nb_of(h);
    if (b == NULL || argb == NULL || w <= 0 || hh <= 0 || (*env)->GetArrayLength(env, argb) < w * hh) {
        return JNI_FALSE;
    }
    if (!nb_set_size(b, w, hh)) {
        return JNI_FALSE;
    }
    (*env)->GetIntArrayRegion(env, argb, 0, w * hh, b->pixels);
    return JNI_TRUE;
}

JNIEXPORT jintArray JNICALL NB(nativeGetPixels)(JNIEnv *env, jclass c, jlong h) {
    nbitmap *b = nb_of(h);
    if (b == NULL || b->pixels == NULL) {
        return NULL;
    }
    return new_int_array(env, b->pixels, b->width * b->height);
}

JNIEXPORT jboolean JNICALL NB(nativeCopyTo)(JNIEnv *env, jclass c, jlong src, jlong dst) {
    return (jboolean) nb_copy(nb_of(src), nb_of(dst));
}

JNIEXPORT jboolean JNICALL NB(nativeDrawScaled)(JNIEnv *env, jclass c, jlong src, jlong dst) {
    return (jboolean) nb_draw_scaled(nb_of(src), nb_of(dst));
}

JNIEXPORT void JNICALL NB(nativeInvalidate)(JNIEnv *env, jclass c, jlong h) {
    /* Nothing is derived from the pixels here, so there is nothing to drop. */
}

/* ---- NativeCanvas ---- */

JNIEXPORT jboolean JNICALL Java_com_renvozo_core_types_NativeCanvas_nativeDrawBitmap(JNIEnv *env, jclass c,
        jlong src, jlong dst, jint sl, jint st, jint sr, jint sb, jint dl, jint dt, jint dr, jint db) {
    nbitmap *s = nb_of(src), *d = nb_of(dst);
    if (s == NULL || d == NULL || s->pixels == NULL || d->pixels == NULL || sr <= sl || sb <= st || dr <= dl || db <= dt) {
        return JNI_FALSE;
    }
    for (int y = dt; y < db; y++) {
        if (y < 0 || y >= d->height) continue;
        int sy = st + (int) ((int64_t) (y - dt) * (sb - st) / (db - dt));
        if (sy < 0 || sy >= s->height) continue;
        for (int x = dl; x < dr; x++) {
            if (x < 0 || x >= d->width) continue;
            int sx = sl + (int) ((int64_t) (x - dl) * (sr - sl) / (dr - dl));
            if (sx < 0 || sx >= s->width) continue;
            uint32_t p = (uint32_t) s->pixels[(size_t) sy * s->width + sx];
            uint32_t a = p >> 24;
            if (a == 255) {
                d->pixels[(size_t) y * d->width + x] = (jint) p;
            } else if (a > 0) {
                /* source-over */
                uint32_t q = (uint32_t) d->pixels[(size_t) y * d->width + x];
                uint32_t out = 0;
                for (int sh = 0; sh < 24; sh += 8) {
                    uint32_t cs = (p >> sh) & 255, cd = (q >> sh) & 255;
                    out |= ((cs * a + cd * (255 - a)) / 255) << sh;
                }
                uint32_t ad = q >> 24;
                out |= (a + ad * (255 - a) / 255) << 24;
                d->pixels[(size_t) y * d->width + x] = (jint) out;
            }
        }
    }
    return JNI_TRUE;
}

/* ---- FaceData ---- */

JNIEXPORT jlong JNICALL FD(nativeCreate)(JNIEnv *env, jclass c) {
    nfacedata *f = (nfacedata *) calloc(1, sizeof(nfacedata));
    if (f != NULL) {
        f->magic = FD_MAGIC;
    }
    return (jlong) (intptr_t) f;
}

JNIEXPORT void JNICALL FD(nativeRelease)(JNIEnv *env, jclass c, jlong h) {
    nfacedata *f = fd_of(h);
    if (f != NULL) {
        f->magic = 0;
        free(f);
    }
}

JNIEXPORT jint JNICALL FD(nativeGetFaceCount)(JNIEnv *env, jclass c, jlong h) {
    nfacedata *f = fd_of(h);
    return f ? f->count : 0;
}

JNIEXPORT jint JNICALL FD(nativeGetDetectWidth)(JNIEnv *env, jclass c, jlong h) {
    nfacedata *f = fd_of(h);
    return f ? f->detect_width : 0;
}

JNIEXPORT jint JNICALL FD(nativeGetDetectHeight)(JNIEnv *env, jclass c, jlong h) {
    nfacedata *f = fd_of(h);
    return f ? f->detect_height : 0;
}

JNIEXPORT jintArray JNICALL FD(nativeGetFaceRect)(JNIEnv *env, jclass c, jlong h, jint index) {
    nfacedata *f = fd_of(h);
    if (f == NULL || index < 0 || index >= f->count) {
        return NULL;
    }
    return new_int_array(env, f->rects[index], 4);
}

JNIEXPORT jfloatArray JNICALL FD(nativeGetFaceLandmark)(JNIEnv *env, jclass c, jlong h, jint index, jint type, jint w, jint hh) {
    /* No landmark model: a face here is only its rectangle. */
    return NULL;
}

/* ---- CacheUtil: the stand-in's own cache files ---- */

static const char IMAGE_TAG[4] = {'N', 'B', 'C', '1'};
static const char FACE_TAG[4] = {'F', 'D', 'C', '1'};

static int write_image(const char *path, const jint *p, int w, int h) {
    FILE *f = fopen(path, "wb");
    if (f == NULL) {
        return 0;
    }
    int32_t size[2] = {w, h};
    int ok = fwrite(IMAGE_TAG, 4, 1, f) == 1 && fwrite(size, sizeof(size), 1, f) == 1
             && fwrite(p, sizeof(jint), (size_t) w * h, f) == (size_t) w * h;
    return fclose(f) == 0 && ok;
}

/* Reads a cached image; *pixels is malloc'd. */
static int read_image(const char *path, jint **pixels, int *w, int *h) {
    FILE *f = fopen(path, "rb");
    if (f == NULL) {
        return 0;
    }
    char tag[4];
    int32_t size[2];
    int ok = fread(tag, 4, 1, f) == 1 && memcmp(tag, IMAGE_TAG, 4) == 0 && fread(size, sizeof(size), 1, f) == 1
             && size[0] > 0 && size[1] > 0 && size[0] <= 30000 && size[1] <= 30000;
    jint *p = NULL;
    if (ok) {
        p = (jint *) malloc((size_t) size[0] * size[1] * sizeof(jint));
        ok = p != NULL && fread(p, sizeof(jint), (size_t) size[0] * size[1], f) == (size_t) size[0] * size[1];
    }
    fclose(f);
    if (!ok) {
        free(p);
        return 0;
    }
    *pixels = p;
    *w = size[0];
    *h = size[1];
    return 1;
}

static const char *utf(JNIEnv *env, jstring s) {
    return s == NULL ? NULL : (*env)->GetStringUTFChars(env, s, NULL);
}

static void unutf(JNIEnv *env, jstring s, const char *c) {
    if (c != NULL) {
        (*env)->ReleaseStringUTFChars(env, s, c);
    }
}

JNIEXPORT jboolean JNICALL CU(nativeImage2Cache)(JNIEnv *env, jclass c, jlong image, jstring path) {
    nbitmap *b = nb_of(image);
    const char *p = utf(env, path);
    int ok = b != NULL && b->pixels != NULL && p != NULL && write_image(p, b->pixels, b->width, b->height);
    unutf(env, path, p);
    return (jboolean) ok;
}

JNIEXPORT jboolean JNICALL CU(nativeAndroidBtimap2Cache)(JNIEnv *env, jclass c, jobject bitmap, jstring path) {
    int w, h;
    jint *px = jb_get_pixels(env, bitmap, &w, &h);
    const char *p = utf(env, path);
    int ok = px != NULL && p != NULL && write_image(p, px, w, h);
    unutf(env, path, p);
    free(px);
    return (jboolean) ok;
}

JNIEXPORT jboolean JNICALL CU(nativeCache2Image)(JNIEnv *env, jclass c, jstring path, jlong image) {
    nbitmap *b = nb_of(image);
    const char *p = utf(env, path);
    jint *px;
    int w, h;
    int ok = b != NULL && p != NULL && read_image(p, &px, &w, &h);
    unutf(env, path, p);
    if (ok) {
        free(b->pixels);
        b->pixels = px;
        b->width = w;
        b->height = h;
    }
    return (jboolean) ok;
}

JNIEXPORT jobject JNICALL CU(nativeCache2AndroidBtimap)(JNIEnv *env, jclass c, jstring path) {
    const char *p = utf(env, path);
    jint *px;
    int w, h;
    int ok = p != NULL && read_image(p, &px, &w, &h);
    unutf(env, path, p);
    if (!ok) {
        return NULL;
    }
    jobject bitmap = jb_create(env, px, w, h);
    free(px);
    return bitmap;
}

JNIEXPORT jboolean JNICALL CU(nativeFaceData2Cache)(JNIEnv *env, jclass c, jlong face, jstring path) {
    nfacedata *fd = fd_of(face);
    const char *p = utf(env, path);
    FILE *f = (fd != NULL && p != NULL) ? fopen(p, "wb") : NULL;
    unutf(env, path, p);
    if (f == NULL) {
        return JNI_FALSE;
    }
    int ok = fwrite(FACE_TAG, 4, 1, f) == 1 && fwrite(fd, sizeof(nfacedata), 1, f) == 1;
    return (jboolean) (fclose(f) == 0 && ok);
}

JNIEXPORT jboolean JNICALL CU(nativeCache2FaceData)(JNIEnv *env, jclass c, jstring path, jlong face) {
    nfacedata *fd = fd_of(face);
    const char *p = utf(env, path);
    FILE *f = (fd != NULL && p != NULL) ? fopen(p, "rb") : NULL;
    unutf(env, path, p);
    if (f == NULL) {
        return JNI_FALSE;
    }
    char tag[4];
    nfacedata read;
    int ok = fread(tag, 4, 1, f) == 1 && memcmp(tag, FACE_TAG, 4) == 0 && fread(&read, sizeof(read), 1, f) == 1
             && read.count >= 0 && read.count <= MAX_FACES;
    fclose(f);
    if (ok) {
        read.magic = FD_MAGIC;
        *fd = read;
    }
    return (jboolean) ok;
}

/* ---- CryptUtil: encrypted materials stay unread (no decoder here) ---- */

JNIEXPORT jbyteArray JNICALL CR(nativeDeCryptFile2Bytes)(JNIEnv *env, jclass c, jstring path, jboolean v3) {
    return NULL;
}

JNIEXPORT jbyteArray JNICALL CR(nativeDeCryptFile2BytesFromAssets)(JNIEnv *env, jclass c, jstring path, jboolean v3, jobject am) {
    return NULL;
}

JNIEXPORT jstring JNICALL CR(nativeDeCryptFile2String)(JNIEnv *env, jclass c, jstring path, jboolean v3) {
    return NULL;
}

JNIEXPORT jstring JNICALL CR(nativeDeCryptFile2StringFromAssets)(JNIEnv *env, jclass c, jstring path, jboolean v3, jobject am) {
    return NULL;
}

JNIEXPORT jbyteArray JNICALL CR(nativeDeCryptBytes2Bytes)(JNIEnv *env, jclass c, jbyteArray bytes, jboolean v3) {
    return NULL;
}

JNIEXPORT jstring JNICALL CR(nativeDeCryptBytes2String)(JNIEnv *env, jclass c, jbyteArray bytes, jboolean v3) {
    return NULL;
}
