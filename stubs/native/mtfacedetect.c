/*
 * Stand-in for libmtfacedetect, the image engine's closed face detector, tracker and face-data
 * utilities. No package provides it, nor a face model. Automatic detection reports no face (the
 * result keeps the detected image's size); where the caller gives the face rectangles itself
 * (the "withOutFace"/manual calls) those become the faces. Moving, cutting, scaling and rotating
 * face data is done for real on the rectangles.
 */
#include "engine.h"

#define FDT(name) Java_com_renvozo_core_facedetect_FaceDetector_##name
#define TRK(name) Java_com_renvozo_core_facedetect_MTFaceTracker_##name
#define FU(name) Java_com_renvozo_core_facedetect_MTFaceUtils_##name

/* detector handle: ivalue[0] face limit (0 = no limit), ivalue[1] detect mode, ivalue[2] feature type */

static int read_face_limit(JNIEnv *env, jobject config) {
    if (config == NULL) {
        return 0;
    }
    jclass c = (*env)->GetObjectClass(env, config);
    jfieldID f = (*env)->GetFieldID(env, c, "faceLimit", "I");
    (*env)->DeleteLocalRef(env, c);
    if (f == NULL) {
        (*env)->ExceptionClear(env);
        return 0;
    }
    return (*env)->GetIntField(env, config, f);
}

static void no_face(nfacedata *f, int w, int h) {
    if (f != NULL) {
        f->count = 0;
        f->detect_width = w;
        f->detect_height = h;
    }
}

/* The caller's rectangles (left, top, right, bottom each) become the faces. */
static int given_faces(JNIEnv *env, jlong detector, nfacedata *f, int w, int h, jfloatArray rects) {
    no_face(f, w, h);
    if (f == NULL || rects == NULL) {
        return 0;
    }
    jsize n = (*env)->GetArrayLength(env, rects) / 4;
    nhandle *d = handle_of(detector);
    int limit = d != NULL && d->ivalue[0] > 0 ? d->ivalue[0] : MAX_FACES;
    if (n > limit) n = limit;
    if (n > MAX_FACES) n = MAX_FACES;
    jfloat *r = (*env)->GetFloatArrayElements(env, rects, NULL);
    for (int i = 0; i < n; i++) {
        if (r[4 * i + 2] > r[4 * i] && r[4 * i + 3] > r[4 * i + 1]) {
            for (int k = 0; k < 4; k++) {
                f->rects[f->count][k] = (int) r[4 * i + k];
            }
            f->count++;
        }
    }
    (*env)->ReleaseFloatArrayElements(env, rects, r, JNI_ABORT);
    return f->count;
}

static void exif_size(int exif, int *w, int *h) {
    /* orientations 5..8 turn the image a quarter */
    if (exif >= 5 && exif <= 8) {
        int t = *w;
        *w = *h;
        *h = t;
    }
}

JNIEXPORT jlong JNICALL FDT(nativeInit)(JNIEnv *env, jclass c, jlong detector, jobject ctx, jstring model, jobject config) {
    jlong h = detector != 0 ? detector : handle_new();
    handle_of(h)->ivalue[0] = read_face_limit(env, config);
    return h;
}

JNIEXPORT jint JNICALL FDT(nativeDetect)(JNIEnv *env, jclass c, jlong d, jlong bitmap, jlong face) {
    nbitmap *b = nb_of(bitmap);
    no_face(fd_of(face), b ? b->width : 0, b ? b->height : 0);
    return 0;
}

JNIEXPORT jint JNICALL FDT(nativeDetectBitmap)(JNIEnv *env, jclass c, jlong d, jobject bitmap, jlong face) {
    int w = 0, h = 0;
    jb_size(env, bitmap, &w, &h);
    no_face(fd_of(face), w, h);
    return 0;
}

JNIEXPORT jint JNICALL FDT(nativeDetectWithOutFace)(JNIEnv *env, jclass c, jlong d, jlong bitmap, jlong face, jfloatArray rects) {
    nbitmap *b = nb_of(bitmap);
    return given_faces(env, d, fd_of(face), b ? b->width : 0, b ? b->height : 0, rects);
}

JNIEXPORT jint JNICALL FDT(nativeDetectBitmapWithOutFace)(JNIEnv *env, jclass c, jlong d, jobject bitmap, jlong face, jfloatArray rects) {
    int w = 0, h = 0;
    jb_size(env, bitmap, &w, &h);
    return given_faces(env, d, fd_of(face), w, h, rects);
}

JNIEXPORT jint JNICALL FDT(nativeDetectData)(JNIEnv *env, jclass c, jlong d, jlong face, jbyteArray data, jint format, jint w, jint h,
        jint stride, jint exif) {
    exif_size(exif, &w, &h);
    no_face(fd_of(face), w, h);
    return 0;
}

JNIEXPORT jint JNICALL FDT(nativeDetectWithMultiDataBuffer)(JNIEnv *env, jclass c, jlong d, jlong face, jobject buffer, jbyteArray lum,
        jint w, jint h, jint stride, jint exif) {
    exif_size(exif, &w, &h);
    no_face(fd_of(face), w, h);
    return 0;
}

JNIEXPORT jint JNICALL FDT(nativeDetectWithMultiData)(JNIEnv *env, jclass c, jlong d, jlong face, jbyteArray lum, jbyteArray chr,
        jint w, jint h, jint stride, jint exif) {
    exif_size(exif, &w, &h);
    no_face(fd_of(face), w, h);
    return 0;
}

JNIEXPORT jint JNICALL FDT(nativeDetectDataOutFace)(JNIEnv *env, jclass c, jlong d, jlong face, jbyteArray data, jint format, jint w,
        jint h, jint stride, jint exif, jfloatArray rects) {
    exif_size(exif, &w, &h);
    return given_faces(env, d, fd_of(face), w, h, rects);
}

JNIEXPORT void JNICALL FDT(nativeRelease)(JNIEnv *env, jclass c, jlong d) {
    handle_free(d);
}

JNIEXPORT void JNICALL FDT(nativeFlushConfig)(JNIEnv *env, jclass c, jlong d, jobject config) {
    if (handle_of(d) != NULL) {
        handle_of(d)->ivalue[0] = read_face_limit(env, config);
    }
}

JNIEXPORT void JNICALL FDT(nativeReset)(JNIEnv *env, jclass c, jlong d) {
}

JNIEXPORT jboolean JNICALL FDT(nativeSetFaceDetectMode)(JNIEnv *env, jclass c, jlong d, jint mode) {
    if (handle_of(d) == NULL) {
        return JNI_FALSE;
    }
    handle_of(d)->ivalue[1] = mode;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL FDT(nativeSetFeatureDetectType)(JNIEnv *env, jclass c, jlong d, jint type) {
    if (handle_of(d) == NULL) {
        return JNI_FALSE;
    }
    handle_of(d)->ivalue[2] = type;
    return JNI_TRUE;
}

/* ---- MTFaceTracker: ivalue[0] max face count ---- */

JNIEXPORT jlong JNICALL TRK(nativeInit)(JNIEnv *env, jclass c, jlong tracker, jobject ctx) {
    return tracker != 0 ? tracker : handle_new();
}

JNIEXPORT void JNICALL TRK(nativeRelease)(JNIEnv *env, jclass c, jlong t) {
    handle_free(t);
}

JNIEXPORT void JNICALL TRK(nativeSetMaxFaceCount)(JNIEnv *env, jclass c, jlong t, jint n) {
    if (handle_of(t) != NULL) handle_of(t)->ivalue[0] = n;
}

JNIEXPORT jint JNICALL TRK(nativeGetMaxFaceCount)(JNIEnv *env, jclass c, jlong t) {
    return handle_of(t) != NULL ? handle_of(t)->ivalue[0] : 0;
}

JNIEXPORT void JNICALL TRK(nativeStopTracking)(JNIEnv *env, jclass c, jlong t) {
}

JNIEXPORT jint JNICALL TRK(nativeTracking)(JNIEnv *env, jclass c, jlong t, jlong face, jbyteArray data, jint format, jint w, jint h,
        jint stride, jint exif) {
    exif_size(exif, &w, &h);
    no_face(fd_of(face), w, h);
    return 0;
}

/* ---- MTFaceUtils ---- */

JNIEXPORT void JNICALL FU(nativeRotateFaceDataByExifOrientation)(JNIEnv *env, jclass c, jlong face, jint exif) {
    nfacedata *f = fd_of(face);
    if (f == NULL || exif <= 1 || exif > 8) {
        return;
    }
    int w = f->detect_width, h = f->detect_height;
    for (int i = 0; i < f->count; i++) {
        int l = f->rects[i][0], t = f->rects[i][1], r = f->rects[i][2], b = f->rects[i][3];
        int nl = l, nt = t, nr = r, nb = b;
        switch (exif) {
            case 2: nl = w - r; nr = w - l; break;                                  /* mirror */
            case 3: nl = w - r; nr = w - l; nt = h - b; nb = h - t; break;          /* 180 */
            case 4: nt = h - b; nb = h - t; break;                                  /* flip */
            case 5: nl = t; nr = b; nt = l; nb = r; break;                          /* transpose */
            case 6: nl = h - b; nr = h - t; nt = l; nb = r; break;                  /* 90 cw */
            case 7: nl = h - b; nr = h - t; nt = w - r; nb = w - l; break;          /* transverse */
            case 8: nl = t; nr = b; nt = w - r; nb = w - l; break;                  /* 90 ccw */
        }
        f->rects[i][0] = nl; f->rects[i][1] = nt; f->rects[i][2] = nr; f->rects[i][3] = nb;
    }
    exif_size(exif, &f->detect_width, &f->detect_height);
}

JNIEXPORT jboolean JNICALL FU(nativeComputeFaceTransParamAndcomputeWarpFAPoints)(JNIEnv *env, jclass c, jlong face, jint w, jint h) {
    nfacedata *f = fd_of(face);
    return (jboolean) (f != NULL && f->count > 0);
}

JNIEXPORT jboolean JNICALL FU(nativeCheckFaceDataIsValid)(JNIEnv *env, jclass c, jlong face) {
    nfacedata *f = fd_of(face);
    return (jboolean) (f != NULL && f->count > 0);
}

/* The rectangle (left, top, width, height) becomes the new image: faces move into it. */
JNIEXPORT void JNICALL FU(nativeCutFaceData)(JNIEnv *env, jclass c, jlong face, jint l, jint t, jint w, jint h) {
    nfacedata *f = fd_of(face);
    if (f == NULL) {
        return;
    }
    for (int i = 0; i < f->count; i++) {
        f->rects[i][0] -= l; f->rects[i][2] -= l;
        f->rects[i][1] -= t; f->rects[i][3] -= t;
    }
    f->detect_width = w;
    f->detect_height = h;
}

/* The opposite: the image goes back at (x, y) into one of w x h. */
JNIEXPORT void JNICALL FU(nativeSpliceFaceData)(JNIEnv *env, jclass c, jlong face, jint x, jint y, jint w, jint h) {
    nfacedata *f = fd_of(face);
    if (f == NULL) {
        return;
    }
    for (int i = 0; i < f->count; i++) {
        f->rects[i][0] += x; f->rects[i][2] += x;
        f->rects[i][1] += y; f->rects[i][3] += y;
    }
    f->detect_width = w;
    f->detect_height = h;
}

JNIEXPORT void JNICALL FU(nativeScaleFaceData)(JNIEnv *env, jclass c, jlong face, jfloat s) {
    nfacedata *f = fd_of(face);
    if (f == NULL || s <= 0) {
        return;
    }
    for (int i = 0; i < f->count; i++) {
        for (int k = 0; k < 4; k++) {
            f->rects[i][k] = (int) (f->rects[i][k] * s);
        }
    }
    f->detect_width = (int) (f->detect_width * s);
    f->detect_height = (int) (f->detect_height * s);
}

/* The first face's rectangle, cut out of the image and scaled to mask_w x mask_h; dst_face gets
 * that face in the new image's coordinates. */
JNIEXPORT void JNICALL FU(nativeCropFaceImage)(JNIEnv *env, jclass c, jlong src, jlong src_face, jlong out, jlong dst_face, jint mw, jint mh) {
    nbitmap *s = nb_of(src), *o = nb_of(out);
    nfacedata *sf = fd_of(src_face), *df = fd_of(dst_face);
    if (s == NULL || s->pixels == NULL || o == NULL || sf == NULL || sf->count == 0 || mw <= 0 || mh <= 0
        || sf->detect_width <= 0 || sf->detect_height <= 0 || !nb_set_size(o, mw, mh)) {
        no_face(df, mw, mh);
        return;
    }
    int l = sf->rects[0][0] * s->width / sf->detect_width, t = sf->rects[0][1] * s->height / sf->detect_height;
    int r = sf->rects[0][2] * s->width / sf->detect_width, b = sf->rects[0][3] * s->height / sf->detect_height;
    if (r <= l) r = l + 1;
    if (b <= t) b = t + 1;
    for (int y = 0; y < mh; y++) {
        int sy = t + (int) ((int64_t) y * (b - t) / mh);
        for (int x = 0; x < mw; x++) {
            int sx = l + (int) ((int64_t) x * (r - l) / mw);
            o->pixels[(size_t) y * mw + x] = (sx >= 0 && sy >= 0 && sx < s->width && sy < s->height)
                                             ? s->pixels[(size_t) sy * s->width + sx] : 0;
        }
    }
    if (df != NULL) {
        df->count = 1;
        df->detect_width = mw;
        df->detect_height = mh;
        df->rects[0][0] = 0; df->rects[0][1] = 0; df->rects[0][2] = mw; df->rects[0][3] = mh;
    }
}

/* No face-recognition model: nothing is clustered or found. */
JNIEXPORT jboolean JNICALL FU(nativeCalculateFaceCluster)(JNIEnv *env, jclass c, jlongArray faces) {
    return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL FU(nativeSearchFaceByFace)(JNIEnv *env, jclass c, jlongArray faces, jlong face, jintArray size, jintArray conf) {
    return JNI_FALSE;
}

/* No landmarks: face shape, ratio and pose cannot be measured. */
JNIEXPORT jboolean JNICALL FU(nativeDetectCheek)(JNIEnv *env, jclass c, jlong b, jlong f, jintArray data) { return JNI_FALSE; }
JNIEXPORT jboolean JNICALL FU(nativeDetectJaw)(JNIEnv *env, jclass c, jlong b, jlong f, jintArray data) { return JNI_FALSE; }
JNIEXPORT jboolean JNICALL FU(nativeFacialRatio)(JNIEnv *env, jclass c, jfloatArray k, jint w, jintArray d, jfloatArray r) { return JNI_FALSE; }
JNIEXPORT jboolean JNICALL FU(nativeJawLength)(JNIEnv *env, jclass c, jfloatArray k, jint w, jintArray d, jfloatArray l) { return JNI_FALSE; }
JNIEXPORT jboolean JNICALL FU(nativeConvertFaceDataByType)(JNIEnv *env, jclass c, jlong f, jint type) {
    return (jboolean) (fd_of(f) != NULL);
}
JNIEXPORT jboolean JNICALL FU(nativeRunPoseEstimate)(JNIEnv *env, jclass c, jlong f) { return JNI_FALSE; }
JNIEXPORT jboolean JNICALL FU(nativeCalculateAvgBrightnessBigFace)(JNIEnv *env, jclass c, jlong f, jbyteArray img, jint w, jint h, jint rb) {
    return JNI_FALSE; /* no landmarks to find the face's skin by */
}
JNIEXPORT jboolean JNICALL FU(nativeCalculateAvgBrightnessByGrayData)(JNIEnv *env, jclass c, jlong f, jbyteArray img, jint w, jint h, jint rb) {
    return JNI_FALSE; /* no landmarks to find the face's skin by */
}
