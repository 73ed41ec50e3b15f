/*
 * Stand-in for libeffect_core, the image engine's closed effects library (configuration, mixing,
 * interpolated face points, pose estimation and the image processors). No package provides it.
 * The plain pixel work is done for real (crop, alpha mixing, mixing through a mask, cutting out
 * with a mask, mapping points); the beauty, filter, blur, reshaping and GL effects leave the image
 * unchanged and report success, which the Java side handles like a finished effect.
 */
#include "engine.h"
#include <math.h>

#define CFG(name) Java_com_renvozo_core_JNIConfig_##name
#define MIX(name) Java_com_renvozo_core_util_MixingUtil_##name
#define IP(name) Java_com_renvozo_core_face_InterPoint_##name
#define POS(name) Java_com_renvozo_core_algorithm_MtePosEstimator_##name
#define PROC(cls, name) Java_com_renvozo_core_processor_##cls##_##name

/* ---- JNIConfig ---- */

static char material_dir[4096];

JNIEXPORT jboolean JNICALL CFG(nInit)(JNIEnv *env, jclass c, jobject ctx, jobject am, jstring src, jstring tmp) {
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL CFG(nCheckDebug)(JNIEnv *env, jclass c, jobject ctx) {
    return JNI_FALSE;
}

/* the application-legality check: no signature is checked here, so it never passes */
JNIEXPORT jboolean JNICALL CFG(nCheckSecurity)(JNIEnv *env, jclass c) {
    return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL CFG(nCheckLite)(JNIEnv *env, jclass c) {
    return JNI_FALSE;
}

JNIEXPORT jstring JNICALL CFG(nGetNativeVersion)(JNIEnv *env, jclass c) {
    /* "version|revision|build": the interface version this Java side is written for */
    return (*env)->NewStringUTF(env, "1.1|1|stand-in");
}

JNIEXPORT jboolean JNICALL CFG(nSetMaterialDir)(JNIEnv *env, jclass c, jstring dir) {
    if (dir == NULL) {
        return JNI_FALSE;
    }
    const char *d = (*env)->GetStringUTFChars(env, dir, NULL);
    snprintf(material_dir, sizeof(material_dir), "%s", d);
    (*env)->ReleaseStringUTFChars(env, dir, d);
    return JNI_TRUE;
}

/* ---- MixingUtil ---- */

static inline uint32_t mix_px(uint32_t a, uint32_t b, float t) {
    /* a*t + b*(1-t), channel by channel */
    uint32_t out = 0;
    for (int sh = 0; sh < 32; sh += 8) {
        float v = ((a >> sh) & 255) * t + ((b >> sh) & 255) * (1.0f - t);
        out |= ((uint32_t) (v + 0.5f) & 255) << sh;
    }
    return out;
}

static int same_size(const nbitmap *a, const nbitmap *b) {
    return a != NULL && b != NULL && a->pixels != NULL && b->pixels != NULL && a->width == b->width && a->height == b->height;
}

static float clamp01(float f) {
    return f < 0 ? 0 : (f > 1 ? 1 : f);
}

/* The mask's selection at a pixel: its red channel (masks are grey). */
static inline float mask_at(uint32_t m) {
    return ((m >> 16) & 255) / 255.0f;
}

JNIEXPORT jboolean JNICALL MIX(nativeAlphaMix)(JNIEnv *env, jclass c, jlong effect, jlong dst, jfloat alpha) {
    nbitmap *e = nb_of(effect), *d = nb_of(dst);
    if (!same_size(e, d)) {
        return JNI_FALSE;
    }
    float t = clamp01(alpha);
    for (size_t i = 0; i < (size_t) d->width * d->height; i++) {
        d->pixels[i] = (jint) mix_px((uint32_t) e->pixels[i], (uint32_t) d->pixels[i], t);
    }
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL MIX(nativeAlphaMix_1result)(JNIEnv *env, jclass c, jlong result, jlong effect, jlong dst, jfloat alpha) {
    nbitmap *r = nb_of(result), *e = nb_of(effect), *d = nb_of(dst);
    if (r == NULL || !same_size(e, d) || !nb_set_size(r, d->width, d->height)) {
        return JNI_FALSE;
    }
    float t = clamp01(alpha);
    for (size_t i = 0; i < (size_t) d->width * d->height; i++) {
        r->pixels[i] = (jint) mix_px((uint32_t) e->pixels[i], (uint32_t) d->pixels[i], t);
    }
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL MIX(nativeBlendWithAlphaOfEffect)(JNIEnv *env, jclass c, jlong effect, jlong dst) {
    nbitmap *e = nb_of(effect), *d = nb_of(dst);
    if (!same_size(e, d)) {
        return JNI_FALSE;
    }
    for (size_t i = 0; i < (size_t) d->width * d->height; i++) {
        uint32_t p = (uint32_t) e->pixels[i];
        uint32_t q = mix_px(p, (uint32_t) d->pixels[i], (p >> 24) / 255.0f);
        d->pixels[i] = (jint) ((q & 0x00FFFFFFu) | ((uint32_t) d->pixels[i] & 0xFF000000u));
    }
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL MIX(nativeMixWithSkinMask)(JNIEnv *env, jclass c, jlong effect, jlong dst, jlong face) {
    /* No skin model: the skin mask is empty, so dst keeps its pixels. */
    return (jboolean) same_size(nb_of(effect), nb_of(dst));
}

static int mix_with_mask(const nbitmap *s, nbitmap *d, const jint *mask, int mw, int mh, float alpha) {
    if (!same_size(s, d) || mask == NULL || mw <= 0 || mh <= 0) {
        return 0;
    }
    float t = clamp01(alpha);
    for (int y = 0; y < d->height; y++) {
        int my = (int) ((int64_t) y * mh / d->height);
        for (int x = 0; x < d->width; x++) {
            int mx = (int) ((int64_t) x * mw / d->width);
            size_t i = (size_t) y * d->width + x;
            d->pixels[i] = (jint) mix_px((uint32_t) s->pixels[i], (uint32_t) d->pixels[i],
                                         t * mask_at((uint32_t) mask[(size_t) my * mw + mx]));
        }
    }
    return 1;
}

JNIEXPORT jboolean JNICALL MIX(nativeMixingWidthMask)(JNIEnv *env, jclass c, jlong src, jlong dst, jlong mask,
                                                       jfloat alpha, jint window, jint iteration) {
    nbitmap *m = nb_of(mask);
    return (jboolean) (m != NULL && mix_with_mask(nb_of(src), nb_of(dst), m->pixels, m->width, m->height, alpha));
}

JNIEXPORT jboolean JNICALL MIX(nativeMixingWidthMask_1bitmap)(JNIEnv *env, jclass c, jlong src, jlong dst, jobject mask,
                                                               jfloat alpha, jint window) {
    int w, h;
    jint *m = jb_get_pixels(env, mask, &w, &h);
    int ok = mix_with_mask(nb_of(src), nb_of(dst), m, w, h, alpha);
    free(m);
    return (jboolean) ok;
}

/* Sets each pixel's alpha from the mask (scaled to the image). */
static int cutout(jint *p, int w, int h, const jint *mask, int mw, int mh, int use_mask_alpha) {
    if (p == NULL || mask == NULL || mw <= 0 || mh <= 0) {
        return 0;
    }
    for (int y = 0; y < h; y++) {
        int my = (int) ((int64_t) y * mh / h);
        for (int x = 0; x < w; x++) {
            int mx = (int) ((int64_t) x * mw / w);
            uint32_t m = (uint32_t) mask[(size_t) my * mw + mx];
            uint32_t a = use_mask_alpha ? (m >> 24) * ((m >> 16) & 255) / 255 : (m >> 16) & 255;
            size_t i = (size_t) y * w + x;
            p[i] = (jint) (((uint32_t) p[i] & 0x00FFFFFFu) | (a << 24));
        }
    }
    return 1;
}

JNIEXPORT jboolean JNICALL MIX(nativeCutoutWithMask)(JNIEnv *env, jclass c, jlong effect, jobject mask, jboolean use) {
    nbitmap *e = nb_of(effect);
    int w, h;
    jint *m = jb_get_pixels(env, mask, &w, &h);
    int ok = e != NULL && cutout(e->pixels, e->width, e->height, m, w, h, use);
    free(m);
    return (jboolean) ok;
}

JNIEXPORT jboolean JNICALL MIX(nativeCutoutWithMask_1bitmap)(JNIEnv *env, jclass c, jobject effect, jobject mask, jboolean use) {
    int w, h, mw, mh;
    jint *p = jb_get_pixels(env, effect, &w, &h);
    jint *m = jb_get_pixels(env, mask, &mw, &mh);
    int ok = cutout(p, w, h, m, mw, mh, use) && jb_set_pixels(env, effect, p, w, h);
    free(p);
    free(m);
    return (jboolean) ok;
}

/* ---- InterPoint: the dense points follow the face rectangles ---- */

typedef struct {
    int count;
    int rects[MAX_FACES][4];
} ninterpoint;

JNIEXPORT jlong JNICALL IP(nativeCreate)(JNIEnv *env, jclass c) {
    return (jlong) (intptr_t) calloc(1, sizeof(ninterpoint));
}

JNIEXPORT void JNICALL IP(nativeRelease)(JNIEnv *env, jclass c, jlong h) {
    free((void *) (intptr_t) h);
}

JNIEXPORT jboolean JNICALL IP(nativeRun)(JNIEnv *env, jclass c, jlong h, jlong bitmap, jlong face) {
    ninterpoint *ip = (ninterpoint *) (intptr_t) h;
    nfacedata *f = fd_of(face);
    if (ip == NULL || nb_of(bitmap) == NULL || f == NULL) {
        return JNI_FALSE;
    }
    ip->count = f->count;
    memcpy(ip->rects, f->rects, sizeof(ip->rects));
    return f->count > 0;
}

/* ---- MtePosEstimator: a move and uniform scale fitted between the two point sets ---- */

typedef struct {
    int ready;
    float ref_cx, ref_cy, map_cx, map_cy, scale;
} nposest;

JNIEXPORT jlong JNICALL POS(nativeCreate)(JNIEnv *env, jclass c) {
    return (jlong) (intptr_t) calloc(1, sizeof(nposest));
}

JNIEXPORT void JNICALL POS(finalizer)(JNIEnv *env, jclass c, jlong h) {
    free((void *) (intptr_t) h);
}

JNIEXPORT jboolean JNICALL POS(nativeInitMapPoints)(JNIEnv *env, jclass c, jlong h, jfloatArray refer, jfloatArray mapping) {
    nposest *p = (nposest *) (intptr_t) h;
    if (p == NULL || refer == NULL || mapping == NULL) {
        return JNI_FALSE;
    }
    jsize n = (*env)->GetArrayLength(env, refer);
    if (n < 2 || n != (*env)->GetArrayLength(env, mapping)) {
        return JNI_FALSE;
    }
    n -= n % 2;
    jfloat *r = (*env)->GetFloatArrayElements(env, refer, NULL);
    jfloat *m = (*env)->GetFloatArrayElements(env, mapping, NULL);
    float rx = 0, ry = 0, mx = 0, my = 0, rs = 0, ms = 0;
    for (int i = 0; i < n; i += 2) {
        rx += r[i]; ry += r[i + 1]; mx += m[i]; my += m[i + 1];
    }
    int k = n / 2;
    rx /= k; ry /= k; mx /= k; my /= k;
    for (int i = 0; i < n; i += 2) {
        rs += hypotf(r[i] - rx, r[i + 1] - ry);
        ms += hypotf(m[i] - mx, m[i + 1] - my);
    }
    (*env)->ReleaseFloatArrayElements(env, refer, r, JNI_ABORT);
    (*env)->ReleaseFloatArrayElements(env, mapping, m, JNI_ABORT);
    p->ref_cx = rx; p->ref_cy = ry; p->map_cx = mx; p->map_cy = my;
    p->scale = rs > 0 ? ms / rs : 1.0f;
    p->ready = 1;
    return JNI_TRUE;
}

JNIEXPORT jfloatArray JNICALL POS(nativeMappingTransPoints)(JNIEnv *env, jclass c, jlong h, jfloatArray src) {
    nposest *p = (nposest *) (intptr_t) h;
    if (p == NULL || !p->ready || src == NULL) {
        return NULL;
    }
    jsize n = (*env)->GetArrayLength(env, src);
    jfloat *s = (*env)->GetFloatArrayElements(env, src, NULL);
    jfloat *out = (jfloat *) malloc((size_t) (n > 0 ? n : 1) * sizeof(jfloat));
    for (int i = 0; i + 1 < n; i += 2) {
        out[i] = (s[i] - p->ref_cx) * p->scale + p->map_cx;
        out[i + 1] = (s[i + 1] - p->ref_cy) * p->scale + p->map_cy;
    }
    if (n % 2) {
        out[n - 1] = s[n - 1];
    }
    (*env)->ReleaseFloatArrayElements(env, src, s, JNI_ABORT);
    jfloatArray a = new_float_array(env, out, n);
    free(out);
    return a;
}

/* ---- ImageEditProcessor: crop in place ---- */

JNIEXPORT jboolean JNICALL PROC(ImageEditProcessor, nativeCut)(JNIEnv *env, jclass c, jlong h, jint l, jint t, jint r, jint b) {
    nbitmap *bm = nb_of(h);
    if (bm == NULL || bm->pixels == NULL || l < 0 || t < 0 || r > bm->width || b > bm->height || r <= l || b <= t) {
        return JNI_FALSE;
    }
    int w = r - l, hh = b - t;
    jint *p = (jint *) malloc((size_t) w * hh * sizeof(jint));
    if (p == NULL) {
        return JNI_FALSE;
    }
    for (int y = 0; y < hh; y++) {
        memcpy(p + (size_t) y * w, bm->pixels + (size_t) (y + t) * bm->width + l, (size_t) w * sizeof(jint));
    }
    free(bm->pixels);
    bm->pixels = p;
    bm->width = w;
    bm->height = hh;
    return JNI_TRUE;
}

/* ---- effects that leave the image as it is ---- */

static jboolean has_image(jlong h) {
    nbitmap *b = nb_of(h);
    return (jboolean) (b != NULL && b->pixels != NULL);
}

static jboolean has_jbitmap(JNIEnv *env, jobject bitmap) {
    int w, h;
    return (jboolean) jb_size(env, bitmap, &w, &h);
}

JNIEXPORT jboolean JNICALL PROC(AdjustSkinProcessor, nativeAdjustSkin_1bitmap)(JNIEnv *env, jclass c, jobject b, jlong f, jfloat i) {
    return has_jbitmap(env, b);
}

JNIEXPORT jboolean JNICALL PROC(AdjustSkinProcessor, nativeAdjustSkin)(JNIEnv *env, jclass c, jlong b, jlong f, jfloat i) {
    return has_image(b);
}

JNIEXPORT jboolean JNICALL PROC(AdjustSkinProcessor, nativeAdjustSkinByLutBitmapAndMixFace)(JNIEnv *env, jclass c, jlong b,
        jstring lut, jfloat i, jlong mix, jlong clip, jboolean cut) {
    return has_image(b);
}

JNIEXPORT jboolean JNICALL PROC(AdjustSkinProcessor, nativeSkinWhitening_1bitmap)(JNIEnv *env, jclass c, jobject b, jfloat i) {
    return has_jbitmap(env, b);
}

JNIEXPORT jboolean JNICALL PROC(AdjustSkinProcessor, nativeSkinWhitening)(JNIEnv *env, jclass c, jlong b, jfloat i) {
    return has_image(b);
}

JNIEXPORT jlong JNICALL PROC(BeautySubfunctionProcessor, nativeCreateProxyTool)(JNIEnv *env, jclass c) {
    return handle_new();
}

JNIEXPORT void JNICALL PROC(BeautySubfunctionProcessor, nativeReleaseProxyTool)(JNIEnv *env, jclass c, jlong h) {
    handle_free(h);
}

JNIEXPORT jboolean JNICALL PROC(BeautySubfunctionProcessor, nativePreSkinBeauty)(JNIEnv *env, jclass c, jlong tool, jlong b,
        jlong f, jlong mix, jboolean ambient, jint phone, jboolean abroad) {
    /* the answer is "ambient light found": no analysis here, so no */
    return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL PROC(BeautySubfunctionProcessor, nativeSkinBeautyAfterPreBeuaty)(JNIEnv *env, jclass c, jlong tool,
        jlong b, jlong f, jlong mix, jboolean ambient, jfloat i, jboolean abroad) {
    return (jboolean) (tool != 0 && has_image(b));
}

JNIEXPORT jboolean JNICALL PROC(BlurProcessor, nativeFilmFocus)(JNIEnv *env, jclass c, jlong b, jlong f, jfloat a1, jfloat a2,
        jfloat a3, jfloat a4, jfloat a5, jfloat a6, jfloat a7, jboolean circle) {
    return has_image(b);
}

JNIEXPORT jboolean JNICALL PROC(FilterProcessor, nativeRenderBitmapLut)(JNIEnv *env, jclass c, jobject b, jstring lut, jfloat a) {
    return has_jbitmap(env, b);
}

JNIEXPORT jboolean JNICALL PROC(FilterProcessor, nativeRenderNativeBitmapLut)(JNIEnv *env, jclass c, jlong b, jstring lut, jfloat a) {
    return has_image(b);
}

/* 1 is FilterProcessor.STATE_RENDER_OK, 0 STATE_RENDER_FAILED */
JNIEXPORT jint JNICALL PROC(FilterProcessor, nativeRenderBitmap_1online)(JNIEnv *env, jclass c, jobject b, jlong f, jstring path,
        jboolean face, jfloat a, jlong ip, jobject mask, jobject map) {
    return has_jbitmap(env, b) ? 1 : 0;
}

JNIEXPORT jint JNICALL PROC(FilterProcessor, nativeRenderNativeBitmap_1online__JJLjava_lang_String_2ZFJJJ)(JNIEnv *env, jclass c,
        jlong b, jlong f, jstring path, jboolean face, jfloat a, jlong ip, jlong mask, jlong map) {
    return has_image(b) ? 1 : 0;
}

JNIEXPORT jint JNICALL PROC(FilterProcessor, nativeRenderNativeBitmap_1online__JJLjava_lang_String_2ZFJLandroid_graphics_Bitmap_2Landroid_graphics_Bitmap_2)(
        JNIEnv *env, jclass c, jlong b, jlong f, jstring path, jboolean face, jfloat a, jlong ip, jobject mask, jobject map) {
    return has_image(b) ? 1 : 0;
}

JNIEXPORT jboolean JNICALL PROC(FilterProcessor, nativeRenderGrainFilter)(JNIEnv *env, jclass c, jbyteArray o, jbyteArray g, jfloat a) {
    return (jboolean) (o != NULL && g != NULL);
}

JNIEXPORT jboolean JNICALL PROC(ImageBindingProcessor, nativeBindingBitmapScale)(JNIEnv *env, jclass c, jlong b, jobject svg,
        jfloatArray touch, jfloatArray anim, jint seed) {
    return has_image(b);
}

JNIEXPORT jboolean JNICALL PROC(ImageBindingProcessor, nativeBindingBitmapSvg)(JNIEnv *env, jclass c, jlong b, jobject svg,
        jfloatArray touch, jfloatArray anim, jint seed, jint img) {
    return has_image(b);
}

/* ImageDeformationProcessor and MTPoseProcessor / MTuneProcessor draw with GL: no GL here, the
 * handles only keep what they are given. */

JNIEXPORT jlong JNICALL PROC(ImageDeformationProcessor, nCreate)(JNIEnv *env, jclass c) { return handle_new(); }
JNIEXPORT void JNICALL PROC(ImageDeformationProcessor, nInitialize)(JNIEnv *env, jclass c, jlong h) {}
JNIEXPORT void JNICALL PROC(ImageDeformationProcessor, nRelease)(JNIEnv *env, jclass c, jlong h) {}
JNIEXPORT void JNICALL PROC(ImageDeformationProcessor, nCenter)(JNIEnv *env, jclass c, jlong h, jint w, jint hh, jint x, jint y, jint r, jfloat ratio) {}
JNIEXPORT void JNICALL PROC(ImageDeformationProcessor, nHorizontal)(JNIEnv *env, jclass c, jlong h, jint w, jint hh, jint x, jint y, jint r, jfloat ratio) {}
JNIEXPORT void JNICALL PROC(ImageDeformationProcessor, nVertical)(JNIEnv *env, jclass c, jlong h, jint w, jint hh, jint x, jint y, jint r, jfloat ratio) {}
JNIEXPORT void JNICALL PROC(ImageDeformationProcessor, nFinalize)(JNIEnv *env, jclass c, jlong h) { handle_free(h); }
JNIEXPORT void JNICALL PROC(ImageDeformationProcessor, nSetValidRect)(JNIEnv *env, jclass c, jlong h, jfloatArray valid) {}

/* MTPoseProcessor: ivalue[0..1] max texture size, ivalue[2..5] origin and output sizes */
JNIEXPORT jlong JNICALL PROC(MTPoseProcessor, nCreate)(JNIEnv *env, jclass c) { return handle_new(); }
JNIEXPORT void JNICALL PROC(MTPoseProcessor, nInit)(JNIEnv *env, jclass c, jlong h) {}
JNIEXPORT void JNICALL PROC(MTPoseProcessor, nRelease)(JNIEnv *env, jclass c, jlong h) {}
JNIEXPORT void JNICALL PROC(MTPoseProcessor, nReset)(JNIEnv *env, jclass c, jlong h) {}
JNIEXPORT void JNICALL PROC(MTPoseProcessor, nSetParameterValues)(JNIEnv *env, jclass c, jlong h, jint type, jfloatArray v, jint n) {}
JNIEXPORT void JNICALL PROC(MTPoseProcessor, nDrawToTexture)(JNIEnv *env, jclass c, jlong h, jint pose, jint dt, jint df, jint w,
        jint hh, jint st, jint sf, jint mt, jint mf, jint level) {}
JNIEXPORT jfloatArray JNICALL PROC(MTPoseProcessor, nGetOrigEdgePoseLandmarks)(JNIEnv *env, jclass c, jlong h, jint index) { return NULL; }
JNIEXPORT jintArray JNICALL PROC(MTPoseProcessor, nGetPoseEffectCapacity)(JNIEnv *env, jclass c, jlong h, jint pose, jint count) {
    return new_int_array(env, NULL, 0);
}
JNIEXPORT jintArray JNICALL PROC(MTPoseProcessor, nGetRealOutputRect)(JNIEnv *env, jclass c, jlong h) {
    nhandle *p = handle_of(h);
    jint r[4] = {0, 0, p ? p->ivalue[4] : 0, p ? p->ivalue[5] : 0};
    return new_int_array(env, r, 4);
}
JNIEXPORT jintArray JNICALL PROC(MTPoseProcessor, nGetRectForOutputTex)(JNIEnv *env, jclass c, jlong h) {
    nhandle *p = handle_of(h);
    jint r[4] = {0, 0, p ? p->ivalue[4] : 0, p ? p->ivalue[5] : 0};
    return new_int_array(env, r, 4);
}
JNIEXPORT void JNICALL PROC(MTPoseProcessor, nSetBasePoseLandmarks)(JNIEnv *env, jclass c, jlong h, jint t, jint f, jint mt, jint mf,
        jfloatArray lm, jint len, jint count, jint w, jint hh) {}
JNIEXPORT void JNICALL PROC(MTPoseProcessor, nSetDebug)(JNIEnv *env, jclass c, jlong h, jint d) {}
JNIEXPORT void JNICALL PROC(MTPoseProcessor, nSetFaceLandmarks)(JNIEnv *env, jclass c, jlong h, jfloatArray lm, jint pose, jint face) {}
JNIEXPORT void JNICALL PROC(MTPoseProcessor, nSetMaxTexWHInfo)(JNIEnv *env, jclass c, jlong h, jint w, jint hh) {
    nhandle *p = handle_of(h);
    if (p) { p->ivalue[0] = w; p->ivalue[1] = hh; }
}
JNIEXPORT void JNICALL PROC(MTPoseProcessor, nSetOriginWHInfo)(JNIEnv *env, jclass c, jlong h, jint w, jint hh, jint ow, jint oh) {
    nhandle *p = handle_of(h);
    if (p) { p->ivalue[2] = w; p->ivalue[3] = hh; p->ivalue[4] = ow; p->ivalue[5] = oh; }
}
JNIEXPORT void JNICALL PROC(MTPoseProcessor, nSetBackgroundColor)(JNIEnv *env, jclass c, jlong h, jfloat r, jfloat g, jfloat b, jfloat a) {}
JNIEXPORT void JNICALL PROC(MTPoseProcessor, nSetCurveCircleTex)(JNIEnv *env, jclass c, jlong h, jint t) {}
JNIEXPORT void JNICALL PROC(MTPoseProcessor, nFinalize)(JNIEnv *env, jclass c, jlong h) { handle_free(h); }

JNIEXPORT jlong JNICALL PROC(MTuneProcessor, nCreate)(JNIEnv *env, jclass c) { return handle_new(); }
JNIEXPORT void JNICALL PROC(MTuneProcessor, nInit)(JNIEnv *env, jclass c, jlong h) {}
JNIEXPORT void JNICALL PROC(MTuneProcessor, nRelease)(JNIEnv *env, jclass c, jlong h) {}
JNIEXPORT void JNICALL PROC(MTuneProcessor, nSetParameterValues)(JNIEnv *env, jclass c, jlong h, jint type, jfloatArray v) {}
JNIEXPORT void JNICALL PROC(MTuneProcessor, nSetFaceData)(JNIEnv *env, jclass c, jlong h, jlong f, jint w, jint hh) {}
JNIEXPORT void JNICALL PROC(MTuneProcessor, nDrawToTexture)(JNIEnv *env, jclass c, jlong h, jint face, jint dt, jint df, jint w,
        jint hh, jint st, jint sf) {}
JNIEXPORT void JNICALL PROC(MTuneProcessor, nFinalize)(JNIEnv *env, jclass c, jlong h) { handle_free(h); }
JNIEXPORT jboolean JNICALL PROC(MTuneProcessor, nGetNativeBitmapByReadPixelsFromFbo)(JNIEnv *env, jclass c, jlong b, jint fbo,
        jint x, jint y, jint w, jint hh) {
    /* no framebuffer to read: the image gets the asked size, transparent */
    return (jboolean) (w > 0 && hh > 0 && nb_set_size(nb_of(b), w, hh));
}

JNIEXPORT jboolean JNICALL PROC(MteAfterTakeBeautyAR, nativeControlEyes)(JNIEnv *env, jclass c, jlong b, jlong t, jfloat r, jint type) {
    return has_image(b);
}
JNIEXPORT jboolean JNICALL PROC(MteAfterTakeBeautyAR, nativeStretchFace)(JNIEnv *env, jclass c, jlong b, jlong t, jfloat r, jfloat r1, jint type) {
    return has_image(b);
}
JNIEXPORT jboolean JNICALL PROC(MteAfterTakeBeautyAR, nativeStretchFace2195)(JNIEnv *env, jclass c, jlong b, jlong t, jfloat r, jfloat r1, jint type) {
    return has_image(b);
}
JNIEXPORT jboolean JNICALL PROC(MteAfterTakeBeautyAR, nativeScaleAlaNasi)(JNIEnv *env, jclass c, jlong b, jlong t, jfloat r, jint type) {
    return has_image(b);
}
JNIEXPORT jboolean JNICALL PROC(MteAfterTakeBeautyAR, nativeStretchJaw)(JNIEnv *env, jclass c, jlong b, jlong t, jfloat r, jint type) {
    return has_image(b);
}

/* ---- MteBaseEffectUtil ---- */

JNIEXPORT jboolean JNICALL PROC(MteBaseEffectUtil, nativeCASDA)(JNIEnv *env, jclass c, jlong b, jint w, jint h, jint t) {
    return has_image(b);
}
JNIEXPORT jboolean JNICALL PROC(MteBaseEffectUtil, nativeCASDA_1bitmap)(JNIEnv *env, jclass c, jobject b, jint w, jint h, jint t) {
    return has_jbitmap(env, b);
}

/* Outlines each face rectangle in the given colour (the points drawn are the rectangle's). */
static int draw_rects(nbitmap *b, nfacedata *f, int size, int color) {
    if (b == NULL || b->pixels == NULL || f == NULL || f->detect_width <= 0 || f->detect_height <= 0) {
        return 0;
    }
    if (size < 1) size = 1;
    for (int i = 0; i < f->count; i++) {
        int l = f->rects[i][0] * b->width / f->detect_width, t = f->rects[i][1] * b->height / f->detect_height;
        int r = f->rects[i][2] * b->width / f->detect_width, btm = f->rects[i][3] * b->height / f->detect_height;
        for (int y = t; y < btm; y++) {
            for (int x = l; x < r; x++) {
                if (x < 0 || y < 0 || x >= b->width || y >= b->height) continue;
                if (x - l < size || r - 1 - x < size || y - t < size || btm - 1 - y < size) {
                    b->pixels[(size_t) y * b->width + x] = color;
                }
            }
        }
    }
    return 1;
}

JNIEXPORT jboolean JNICALL PROC(MteBaseEffectUtil, nativeDrawInterPoint)(JNIEnv *env, jclass c, jlong b, jlong ip, jint type, jint size, jint color) {
    return has_image(b) && ip != 0;
}
JNIEXPORT jboolean JNICALL PROC(MteBaseEffectUtil, nativeDrawFaceData)(JNIEnv *env, jclass c, jlong b, jlong f, jint type, jint size,
        jint rect_width, jint color) {
    return (jboolean) draw_rects(nb_of(b), fd_of(f), rect_width, color);
}
JNIEXPORT jboolean JNICALL PROC(MteBaseEffectUtil, nativeMinFilter_1bitmap)(JNIEnv *env, jclass c, jobject b, jint r) {
    return has_jbitmap(env, b);
}
JNIEXPORT jboolean JNICALL PROC(MteBaseEffectUtil, nativeMaxFilter_1bitmap)(JNIEnv *env, jclass c, jobject b, jint r) {
    return has_jbitmap(env, b);
}
JNIEXPORT jboolean JNICALL PROC(MteBaseEffectUtil, nativeMinFilter)(JNIEnv *env, jclass c, jlong b, jint r) {
    return has_image(b);
}
JNIEXPORT jboolean JNICALL PROC(MteBaseEffectUtil, nativeMaxFilter)(JNIEnv *env, jclass c, jlong b, jint r) {
    return has_image(b);
}

/* {width, height, mean brightness of the faces (of the whole image when there is none)} */
JNIEXPORT jintArray JNICALL PROC(MteBaseEffectUtil, nativeAvgFaceBright)(JNIEnv *env, jclass c, jlong bitmap, jlong face, jint threshold) {
    nbitmap *b = nb_of(bitmap);
    if (b == NULL || b->pixels == NULL) {
        return NULL;
    }
    nfacedata *f = fd_of(face);
    int64_t sum = 0, n = 0;
    for (int y = 0; y < b->height; y++) {
        for (int x = 0; x < b->width; x++) {
            int in = f == NULL || f->count == 0;
            for (int i = 0; f != NULL && i < f->count && !in && f->detect_width > 0 && f->detect_height > 0; i++) {
                int fx = x * f->detect_width / b->width, fy = y * f->detect_height / b->height;
                in = fx >= f->rects[i][0] && fx < f->rects[i][2] && fy >= f->rects[i][1] && fy < f->rects[i][3];
            }
            if (in) {
                uint32_t p = (uint32_t) b->pixels[(size_t) y * b->width + x];
                sum += (((p >> 16) & 255) * 299 + ((p >> 8) & 255) * 587 + (p & 255) * 114) / 1000;
                n++;
            }
        }
    }
    jint r[3] = {b->width, b->height, n ? (jint) (sum / n) : 0};
    return new_int_array(env, r, 3);
}

JNIEXPORT jboolean JNICALL PROC(MteBaseEffectUtil, nativeCreateSkinMask)(JNIEnv *env, jclass c, jlong b, jlong f, jlong mask, jint t) {
    /* no skin model: an empty mask of the image's size */
    return (jboolean) nb_empty_mask(nb_of(b), nb_of(mask));
}

/* ---- MteCutoutEffectProcessor: no line material drawn, the image stays ---- */

JNIEXPORT jboolean JNICALL PROC(MteCutoutEffectProcessor, nativeProcessLineWithMaskCrop)(JNIEnv *env, jobject o, jlong b, jobject m,
        jstring path, jintArray cfg, jfloatArray out) {
    return has_image(b);
}
JNIEXPORT jobject JNICALL PROC(MteCutoutEffectProcessor, nativeProcessLineWithMaskCrop_1bitmap)(JNIEnv *env, jobject o, jobject src,
        jobject m, jstring path, jintArray cfg, jfloatArray out) {
    return src;
}
JNIEXPORT jboolean JNICALL PROC(MteCutoutEffectProcessor, nativeProcessLineWithMask)(JNIEnv *env, jobject o, jlong b, jobject m,
        jstring path, jintArray cfg, jfloatArray out) {
    return has_image(b);
}
JNIEXPORT jobject JNICALL PROC(MteCutoutEffectProcessor, nativeProcessLineWithMask_1bitmap)(JNIEnv *env, jobject o, jobject src,
        jobject m, jstring path, jintArray cfg, jfloatArray out) {
    return src;
}
JNIEXPORT jboolean JNICALL PROC(MteCutoutEffectProcessor, nativeProcessLineWithMask2)(JNIEnv *env, jobject o, jlong b, jlong m,
        jstring path, jintArray cfg, jfloatArray out) {
    return has_image(b);
}
