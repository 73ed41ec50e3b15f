/*
 * Stand-in for libmtmakeup, the closed makeup engine behind com.renvozo.makeup.core (MakeupRender,
 * MakingUpeffect, FacePart, EffectPart, MakeupJNIConfig). No package provides it, nor its GL
 * shaders. The makeup objects of a plist keep the values they are given; the renderer keeps the
 * loaded image and hands it back unchanged as the made-up result (no makeup is painted), keeps
 * face data, masks, alphas and decoration points. Encrypted material files are not decrypted and
 * the application-legality check never passes.
 */
#include "engine.h"

#define CFG(name) Java_com_renvozo_makeup_core_MakeupJNIConfig_##name
#define MR(name) Java_com_renvozo_makeup_core_MakeupRender_##name
#define FP(name) Java_com_renvozo_makeup_core_FacePart_##name
#define EP(name) Java_com_renvozo_makeup_core_EffectPart_##name
#define MU(name) Java_com_renvozo_makeup_core_MakingUpeffect_##name

/* ---- MakeupJNIConfig ---- */

static int max_face_count = 1;

JNIEXPORT jboolean JNICALL CFG(nCheckSecurity)(JNIEnv *env, jclass c) { return JNI_FALSE; }
JNIEXPORT jboolean JNICALL CFG(nCheckDebug)(JNIEnv *env, jclass c, jobject ctx) { return JNI_FALSE; }
JNIEXPORT jstring JNICALL CFG(nDeCryptFile)(JNIEnv *env, jclass c, jstring path) { return NULL; }
JNIEXPORT jboolean JNICALL CFG(nEnCryptFile)(JNIEnv *env, jclass c, jstring src, jstring dst) { return JNI_FALSE; }
JNIEXPORT jboolean JNICALL CFG(nInit)(JNIEnv *env, jclass c, jobject ctx, jobject am, jstring src, jstring tmp) { return JNI_TRUE; }
JNIEXPORT jboolean JNICALL CFG(nSetMaterialDir)(JNIEnv *env, jclass c, jstring dir) { return (jboolean) (dir != NULL); }
JNIEXPORT jboolean JNICALL CFG(nSetMaxFaceCount)(JNIEnv *env, jclass c, jint n) {
    if (n <= 0) return JNI_FALSE;
    max_face_count = n;
    return JNI_TRUE;
}
/* "version|revision|build": the interface version this Java side is written for */
JNIEXPORT jstring JNICALL CFG(nGetNativeVersion)(JNIEnv *env, jclass c) { return (*env)->NewStringUTF(env, "2.2|1|stand-in"); }

/* ---- makeup objects: int handles into a table ---- */

typedef struct {
    int kind;                /* 1 effect, 2 face part, 3 effect part */
    int values[32];          /* setter values by slot */
    float fvalue;
    int parts[64];
    int part_count;
} mobject;

static mobject **objects = NULL;
static int object_cap = 0;

static jint object_new(int kind) {
    for (int i = 0; i < object_cap; i++) {
        if (objects[i] == NULL) {
            objects[i] = (mobject *) calloc(1, sizeof(mobject));
            objects[i]->kind = kind;
            return i + 1;
        }
    }
    int cap = object_cap ? object_cap * 2 : 64;
    mobject **grown = (mobject **) realloc(objects, (size_t) cap * sizeof(mobject *));
    if (grown == NULL) return 0;
    memset(grown + object_cap, 0, (size_t) (cap - object_cap) * sizeof(mobject *));
    objects = grown;
    int id = object_cap;
    object_cap = cap;
    objects[id] = (mobject *) calloc(1, sizeof(mobject));
    objects[id]->kind = kind;
    return id + 1;
}

static mobject *object_of(jint id) {
    return id > 0 && id <= object_cap ? objects[id - 1] : NULL;
}

static void object_free(jint id) {
    if (object_of(id) != NULL) {
        free(objects[id - 1]);
        objects[id - 1] = NULL;
    }
}

static void set_value(jint id, int slot, int v) {
    mobject *o = object_of(id);
    if (o != NULL && slot >= 0 && slot < 32) o->values[slot] = v;
}

static void add_part(jint id, jint part) {
    mobject *o = object_of(id);
    if (o != NULL && o->part_count < 64) o->parts[o->part_count++] = part;
}

/* MakingUpeffect slots */
enum { MU_MAX_BEAUTY, MU_MAX_BLUSHER, MU_MAX_DEFAULT, MU_MAX_EYE, MU_MAX_EYEBROW, MU_MAX_EYEHOLE, MU_MAX_LUT, MU_MAX_MOUTH,
       MU_MIN_BEAUTY, MU_MIN_BLUSHER, MU_MIN_DEFAULT, MU_MIN_EYE, MU_MIN_EYEBROW, MU_MIN_EYEHOLE, MU_MIN_LUT, MU_MIN_MOUTH,
       MU_WEIGHT, MU_FRONT_LUTS, MU_GLOBAL_LUTS, MU_EYEBROW_POINT, MU_ID };

#define MU_SET(fn, slot) JNIEXPORT void JNICALL MU(fn)(JNIEnv *env, jclass c, jint h, jint v) { set_value(h, slot, v); }
MU_SET(nsetmaxbeautialpha, MU_MAX_BEAUTY)
MU_SET(nsetmaxblusheralpha, MU_MAX_BLUSHER)
MU_SET(nsetmaxdefaulalpha, MU_MAX_DEFAULT)
MU_SET(nsetmaxeyealpha, MU_MAX_EYE)
MU_SET(nsetmaxeyebowalpha, MU_MAX_EYEBROW)
MU_SET(nsetmaxeyeholealpha, MU_MAX_EYEHOLE)
MU_SET(nsetmaxglobalLutalpha, MU_MAX_LUT)
MU_SET(nsetmaxmouthalpha, MU_MAX_MOUTH)
MU_SET(nsetminbeautialpha, MU_MIN_BEAUTY)
MU_SET(nsetminblusheralpha, MU_MIN_BLUSHER)
MU_SET(nsetmindefaulalpha, MU_MIN_DEFAULT)
MU_SET(nsetmineyealpha, MU_MIN_EYE)
MU_SET(nsetmineyebowalpha, MU_MIN_EYEBROW)
MU_SET(nsetmineyeholealpha, MU_MIN_EYEHOLE)
MU_SET(nsetminglobalLutalpha, MU_MIN_LUT)
MU_SET(nsetminmouthalpha, MU_MIN_MOUTH)
MU_SET(nsetweight, MU_WEIGHT)
MU_SET(nsetid, MU_ID)

JNIEXPORT void JNICALL MU(nsetname)(JNIEnv *env, jclass c, jint h, jstring name) {}
JNIEXPORT void JNICALL MU(finalizer)(JNIEnv *env, jclass c, jint h) { object_free(h); }
JNIEXPORT jint JNICALL MU(nativeCreate)(JNIEnv *env, jclass c) { return object_new(1); }
JNIEXPORT void JNICALL MU(nishaveFrontLuts)(JNIEnv *env, jclass c, jint h, jboolean v) { set_value(h, MU_FRONT_LUTS, v); }
JNIEXPORT void JNICALL MU(nishaveGlobalLuts)(JNIEnv *env, jclass c, jint h, jboolean v) { set_value(h, MU_GLOBAL_LUTS, v); }
JNIEXPORT void JNICALL MU(nishaveyebowpoint)(JNIEnv *env, jclass c, jint h, jboolean v) { set_value(h, MU_EYEBROW_POINT, v); }
JNIEXPORT void JNICALL MU(nsetfacepartalpha)(JNIEnv *env, jclass c, jint h) {}
JNIEXPORT void JNICALL MU(nseteyebowpoint)(JNIEnv *env, jclass c, jint h, jintArray points) {}
JNIEXPORT void JNICALL MU(nsetfrontlut)(JNIEnv *env, jclass c, jint h, jstring path) {}
JNIEXPORT void JNICALL MU(nsetglobalut)(JNIEnv *env, jclass c, jint h, jstring path) {}
JNIEXPORT void JNICALL MU(nativeAddEffectPart)(JNIEnv *env, jclass c, jint h, jint part) { add_part(h, part); }
JNIEXPORT void JNICALL MU(nativeAddFacePart)(JNIEnv *env, jclass c, jint h, jint part) { add_part(h, part); }

/* FacePart slots */
enum { FP_FILTER, FP_HAS_MASK, FP_TOP, FP_HEIGHT, FP_LEFT, FP_WIDTH, FP_R, FP_G, FP_B, FP_A, FP_O, FP_PARAM, FP_MUTYPE,
       FP_HAS_VSCO, FP_SEQUENCE };

#define FP_SET(fn, slot) JNIEXPORT void JNICALL FP(fn)(JNIEnv *env, jclass c, jint h, jint v) { set_value(h, slot, v); }
JNIEXPORT jint JNICALL FP(nativeCreate)(JNIEnv *env, jclass c) { return object_new(2); }
FP_SET(nsetFilterType, FP_FILTER)
FP_SET(nsetRectangle_1top, FP_TOP)
FP_SET(nsetRectangle_1height, FP_HEIGHT)
FP_SET(nsetRectangle_1left, FP_LEFT)
FP_SET(nsetRectangle_1width, FP_WIDTH)
FP_SET(nsetORGBA_1R, FP_R)
FP_SET(nsetORGBA_1G, FP_G)
FP_SET(nsetORGBA_1B, FP_B)
FP_SET(nsetORGBA_1A, FP_A)
FP_SET(nsetORGBA_1O, FP_O)
FP_SET(nativeSetParameter, FP_PARAM)
FP_SET(nsetMuType, FP_MUTYPE)
FP_SET(nativeSetmakeupsequence, FP_SEQUENCE)
JNIEXPORT void JNICALL FP(nsetVscoPath)(JNIEnv *env, jclass c, jint h, jstring p) {}
JNIEXPORT void JNICALL FP(nisHaveMaskPath)(JNIEnv *env, jclass c, jint h, jboolean v) { set_value(h, FP_HAS_MASK, v); }
JNIEXPORT void JNICALL FP(nsetMaskPath)(JNIEnv *env, jclass c, jint h, jstring p) {}
JNIEXPORT void JNICALL FP(nisHaveVscoPath)(JNIEnv *env, jclass c, jint h, jboolean v) { set_value(h, FP_HAS_VSCO, v); }
JNIEXPORT void JNICALL FP(nativeSetFacemeshparameter)(JNIEnv *env, jclass c, jint h, jfloatArray p) {}
JNIEXPORT void JNICALL FP(finalizer)(JNIEnv *env, jclass c, jint h) { object_free(h); }

/* EffectPart slots */
enum { EP_FOCUS_BLUR, EP_FOCUS_MASK, EP_TYPE };
JNIEXPORT jint JNICALL EP(nativeCreate)(JNIEnv *env, jclass c) { return object_new(3); }
JNIEXPORT void JNICALL EP(nsetOpenFocusBlur)(JNIEnv *env, jclass c, jint h, jint v) { set_value(h, EP_FOCUS_BLUR, v); }
JNIEXPORT void JNICALL EP(nsetNeedFocusFaceMask)(JNIEnv *env, jclass c, jint h, jint v) { set_value(h, EP_FOCUS_MASK, v); }
JNIEXPORT void JNICALL EP(nsetFocusNumber)(JNIEnv *env, jclass c, jint h, jfloat v) {
    mobject *o = object_of(h);
    if (o != NULL) o->fvalue = v;
}
JNIEXPORT void JNICALL EP(nsetEffectType)(JNIEnv *env, jclass c, jint h, jint v) { set_value(h, EP_TYPE, v); }
JNIEXPORT void JNICALL EP(nsetFocusStyle)(JNIEnv *env, jclass c, jint h, jstring s) {}
JNIEXPORT void JNICALL EP(finalizer)(JNIEnv *env, jclass c, jint h) { object_free(h); }

/* ---- MakeupRender ---- */

typedef struct {
    nbitmap source;               /* the loaded image (a copy) */
    int gl_ready;
    int viewport[2];
    int face_count;
    int effect[MAX_FACES];        /* MakingUpeffect handle per face */
    float alpha[MAX_FACES];
    float decorate_degree[MAX_FACES];
    float decorate_point[MAX_FACES][2];
    int has_decorate_point[MAX_FACES];
} nrender;

static nrender *render_of(jlong h) {
    return (nrender *) (intptr_t) h;
}

static int face_index_ok(int i) {
    return i >= 0 && i < MAX_FACES;
}

JNIEXPORT jlong JNICALL MR(nCreate)(JNIEnv *env, jclass c) {
    nrender *r = (nrender *) calloc(1, sizeof(nrender));
    if (r != NULL) r->source.magic = NB_MAGIC;
    return (jlong) (intptr_t) r;
}

JNIEXPORT void JNICALL MR(nRelease)(JNIEnv *env, jclass c, jlong h) {
    nrender *r = render_of(h);
    if (r != NULL) {
        free(r->source.pixels);
        free(r);
    }
}

JNIEXPORT jboolean JNICALL MR(nInitGL)(JNIEnv *env, jclass c, jlong h, jint w, jint hh) {
    nrender *r = render_of(h);
    if (r == NULL) return JNI_FALSE;
    r->gl_ready = 1;
    return JNI_TRUE;
}

JNIEXPORT void JNICALL MR(nSetViewport)(JNIEnv *env, jclass c, jlong h, jint w, jint hh) {
    nrender *r = render_of(h);
    if (r != NULL) { r->viewport[0] = w; r->viewport[1] = hh; }
}

/* 0 when loaded; 6 for a missing or empty source image */
JNIEXPORT jint JNICALL MR(nLoadImage)(JNIEnv *env, jclass c, jlong h, jlong source, jlong pupil, jboolean contrast) {
    nrender *r = render_of(h);
    nbitmap *s = nb_of(source);
    if (r == NULL || s == NULL || s->pixels == NULL) return 6;
    return nb_copy(s, &r->source) ? 0 : 6;
}

JNIEXPORT void JNICALL MR(nSetFocusValue)(JNIEnv *env, jclass c, jlong h, jfloatArray v) {}
JNIEXPORT void JNICALL MR(nChangeFocus)(JNIEnv *env, jclass c, jlong h, jboolean f) {}

static jboolean result_into(jlong h, jlong dst) {
    nrender *r = render_of(h);
    nbitmap *d = nb_of(dst);
    return (jboolean) (r != NULL && r->source.pixels != NULL && nb_copy(&r->source, d));
}

JNIEXPORT jboolean JNICALL MR(nRenderWaterMark)(JNIEnv *env, jclass c, jlong h, jboolean draw, jlong dst) { return result_into(h, dst); }
JNIEXPORT jint JNICALL MR(nGetSuggestBeautyLevel)(JNIEnv *env, jclass c, jlong h) { return 0; }
JNIEXPORT jboolean JNICALL MR(nIsCurrentPartMakeUp)(JNIEnv *env, jclass c, jlong h, jintArray parts, jint index) {
    nrender *r = render_of(h);
    return (jboolean) (r != NULL && face_index_ok(index) && r->effect[index] != 0);
}
JNIEXPORT void JNICALL MR(nOnPartFeatureChanged)(JNIEnv *env, jclass c, jlong h, jint part, jboolean imp, jint current) {}
JNIEXPORT jboolean JNICALL MR(nGetResult)(JNIEnv *env, jclass c, jlong h, jlong dst) { return result_into(h, dst); }
JNIEXPORT jboolean JNICALL MR(nGetFoundation)(JNIEnv *env, jclass c, jlong h, jlong dst) { return result_into(h, dst); }

JNIEXPORT void JNICALL MR(nSetMuEffect)(JNIEnv *env, jclass c, jlong h, jint effect, jint index) {
    nrender *r = render_of(h);
    if (r != NULL && face_index_ok(index)) r->effect[index] = effect;
}

JNIEXPORT jboolean JNICALL MR(nUpdateMuEffect)(JNIEnv *env, jclass c, jlong h, jlong dst) { return result_into(h, dst); }

JNIEXPORT void JNICALL MR(nSetMuEffectAlpha)(JNIEnv *env, jclass c, jlong h, jfloat alpha, jint index) {
    nrender *r = render_of(h);
    if (r != NULL && face_index_ok(index)) r->alpha[index] = alpha;
}

JNIEXPORT jboolean JNICALL MR(nRenderEraserMaskMix)(JNIEnv *env, jclass c, jlong h, jlong mask, jlong dst) { return result_into(h, dst); }

/* The suggested level, kept within the effect's beauty alpha range when it gives one. */
JNIEXPORT jint JNICALL MR(nGetResultBeautyAlpha)(JNIEnv *env, jclass c, jlong h, jfloat level, jint effect) {
    int v = (int) level;
    mobject *o = object_of(effect);
    if (o != NULL && o->kind == 1 && o->values[MU_MAX_BEAUTY] >= o->values[MU_MIN_BEAUTY] && o->values[MU_MAX_BEAUTY] > 0) {
        if (v < o->values[MU_MIN_BEAUTY]) v = o->values[MU_MIN_BEAUTY];
        if (v > o->values[MU_MAX_BEAUTY]) v = o->values[MU_MAX_BEAUTY];
    }
    return v;
}

JNIEXPORT void JNICALL MR(nSetLutNumber)(JNIEnv *env, jclass c, jlong h, jint n) {}
JNIEXPORT void JNICALL MR(nSetLanguage)(JNIEnv *env, jclass c, jlong h, jint l) {}
JNIEXPORT void JNICALL MR(nSetLocalWater)(JNIEnv *env, jclass c, jlong h, jstring name, jfloat l, jfloat t, jfloat r, jfloat b) {}
JNIEXPORT void JNICALL MR(nSetNeedSharpMask)(JNIEnv *env, jclass c, jlong h, jboolean need) {}

JNIEXPORT jboolean JNICALL MR(nSetFaceData)(JNIEnv *env, jclass c, jlong h, jlong face, jint index) {
    nrender *r = render_of(h);
    nfacedata *f = fd_of(face);
    if (r == NULL || f == NULL || index < 0 || index >= f->count) return JNI_FALSE;
    if (r->face_count < index + 1) r->face_count = index + 1;
    return JNI_TRUE;
}

/* No landmark model: a face has no eye points to name. */
JNIEXPORT jobjectArray JNICALL MR(nGetFaceEyePointNames)(JNIEnv *env, jclass c, jlong h, jint index, jint part, jint mode) { return NULL; }
JNIEXPORT jfloatArray JNICALL MR(nGetFaceEyePoints)(JNIEnv *env, jclass c, jlong h, jint index, jint part, jint mode) { return NULL; }
JNIEXPORT jboolean JNICALL MR(nSetFaceEyePoints)(JNIEnv *env, jclass c, jlong h, jobjectArray names, jfloatArray points, jint index,
        jint part, jint mode) {
    return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL MR(nInitFaceData)(JNIEnv *env, jclass c, jlong h, jlong bitmap, jlong face) {
    nrender *r = render_of(h);
    nfacedata *f = fd_of(face);
    if (r == NULL || nb_of(bitmap) == NULL || f == NULL) return JNI_FALSE;
    r->face_count = f->count < max_face_count ? f->count : max_face_count;
    return JNI_TRUE;
}

JNIEXPORT void JNICALL MR(nSetHairMask)(JNIEnv *env, jclass c, jlong h, jlong mask) {}
JNIEXPORT void JNICALL MR(nSetHairMaskFile)(JNIEnv *env, jclass c, jlong h, jstring path) {}
JNIEXPORT void JNICALL MR(nSetHairBodySkinMask)(JNIEnv *env, jclass c, jlong h, jlong mask) {}

/* The skin beauty result is the source itself (no retouching). */
JNIEXPORT jboolean JNICALL MR(nAutoSkinBeauty)(JNIEnv *env, jclass c, jlong h, jlong src, jlong dst, jboolean contrast) {
    return (jboolean) (render_of(h) != NULL && nb_copy(nb_of(src), nb_of(dst)));
}

JNIEXPORT void JNICALL MR(nSetFaceDecorateDegree)(JNIEnv *env, jclass c, jlong h, jfloat angle, jint index) {
    nrender *r = render_of(h);
    if (r != NULL && face_index_ok(index)) r->decorate_degree[index] = angle;
}

JNIEXPORT void JNICALL MR(nSetFaceDecoratePoint)(JNIEnv *env, jclass c, jlong h, jfloatArray point, jint index) {
    nrender *r = render_of(h);
    if (r == NULL || !face_index_ok(index) || point == NULL || (*env)->GetArrayLength(env, point) < 2) return;
    (*env)->GetFloatArrayRegion(env, point, 0, 2, r->decorate_point[index]);
    r->has_decorate_point[index] = 1;
}

JNIEXPORT jfloatArray JNICALL MR(nGetFaceDecoratePoint)(JNIEnv *env, jclass c, jlong h, jint index, jboolean is_native) {
    nrender *r = render_of(h);
    if (r == NULL || !face_index_ok(index) || !r->has_decorate_point[index]) return NULL;
    return new_float_array(env, r->decorate_point[index], 2);
}
