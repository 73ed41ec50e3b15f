/*
 * Stand-in for libandroid-skia, the image engine's closed Skia-based loader behind
 * com.renvozo.core.imageloader.MteSkiaImageLoader. No package provides it. Image facts (format,
 * size, EXIF orientation) are read from the file's own header here; decoding and encoding go
 * through Android's BitmapFactory and Bitmap.compress, the pixels crossing as ARGB ints.
 */
#include "engine.h"

#define SK(name) Java_com_renvozo_core_imageloader_MteSkiaImageLoader_##name

enum { FMT_UNKNOWN = 0, FMT_JPEG = 1, FMT_PNG = 2, FMT_WEBP = 3 };

static unsigned be16(const unsigned char *p) { return (p[0] << 8) | p[1]; }
static unsigned le16(const unsigned char *p) { return p[0] | (p[1] << 8); }
static uint32_t be32(const unsigned char *p) { return ((uint32_t) p[0] << 24) | (p[1] << 16) | (p[2] << 8) | p[3]; }
static uint32_t le32(const unsigned char *p) { return p[0] | (p[1] << 8) | (p[2] << 16) | ((uint32_t) p[3] << 24); }

/* EXIF orientation from a TIFF block (0 when absent). */
static int tiff_orientation(const unsigned char *t, size_t n) {
    if (n < 8) return 0;
    int le = t[0] == 'I';
    uint32_t ifd = le ? le32(t + 4) : be32(t + 4);
    if (ifd + 2 > n) return 0;
    unsigned count = le ? le16(t + ifd) : be16(t + ifd);
    for (unsigned i = 0; i < count; i++) {
        size_t e = ifd + 2 + 12 * (size_t) i;
        if (e + 12 > n) break;
        unsigned tag = le ? le16(t + e) : be16(t + e);
        if (tag == 0x0112) {
            unsigned v = le ? le16(t + e + 8) : be16(t + e + 8);
            return v <= 8 ? (int) v : 0;
        }
    }
    return 0;
}

/* {format, width, height, exif}; 0 when the header is not understood. */
static int parse_header(const unsigned char *d, size_t n, jint out[4]) {
    memset(out, 0, 4 * sizeof(jint));
    if (n >= 24 && memcmp(d, "\x89PNG\r\n\x1a\n", 8) == 0 && memcmp(d + 12, "IHDR", 4) == 0) {
        out[0] = FMT_PNG; out[1] = (jint) be32(d + 16); out[2] = (jint) be32(d + 20);
        return 1;
    }
    if (n >= 30 && memcmp(d, "RIFF", 4) == 0 && memcmp(d + 8, "WEBP", 4) == 0) {
        out[0] = FMT_WEBP;
        if (memcmp(d + 12, "VP8 ", 4) == 0) {
            out[1] = le16(d + 26) & 0x3fff; out[2] = le16(d + 28) & 0x3fff;
        } else if (memcmp(d + 12, "VP8L", 4) == 0) {
            uint32_t b = le32(d + 21);
            out[1] = (jint) (b & 0x3fff) + 1; out[2] = (jint) ((b >> 14) & 0x3fff) + 1;
        } else if (memcmp(d + 12, "VP8X", 4) == 0) {
            out[1] = (jint) (d[24] | (d[25] << 8) | (d[26] << 16)) + 1;
            out[2] = (jint) (d[27] | (d[28] << 8) | (d[29] << 16)) + 1;
        }
        return out[1] > 0;
    }
    if (n >= 4 && d[0] == 0xFF && d[1] == 0xD8) {
        size_t i = 2;
        out[0] = FMT_JPEG;
        while (i + 4 <= n) {
            if (d[i] != 0xFF) return 0;
            unsigned m = d[i + 1];
            if (m == 0xFF) { i++; continue; }
            unsigned len = be16(d + i + 2);
            if (m == 0xE1 && i + 4 + len - 2 <= n && len > 8 && memcmp(d + i + 4, "Exif\0\0", 6) == 0) {
                out[3] = tiff_orientation(d + i + 10, len - 8);
            }
            if ((m >= 0xC0 && m <= 0xCF) && m != 0xC4 && m != 0xC8 && m != 0xCC) {
                if (i + 9 > n) return 0;
                out[2] = (jint) be16(d + i + 5);
                out[1] = (jint) be16(d + i + 7);
                return out[1] > 0 && out[2] > 0;
            }
            i += 2 + len;
        }
    }
    return 0;
}

static unsigned char *read_file(JNIEnv *env, jstring path, size_t *n) {
    if (path == NULL) return NULL;
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    FILE *f = fopen(p, "rb");
    (*env)->ReleaseStringUTFChars(env, path, p);
    if (f == NULL) return NULL;
    fseek(f, 0, SEEK_END);
    long size = ftell(f);
    fseek(f, 0, SEEK_SET);
    unsigned char *d = size > 0 ? (unsigned char *) malloc((size_t) size) : NULL;
    if (d != NULL && fread(d, 1, (size_t) size, f) != (size_t) size) {
        free(d);
        d = NULL;
    }
    fclose(f);
    *n = (size_t) size;
    return d;
}

JNIEXPORT jboolean JNICALL SK(NDKInit)(JNIEnv *env, jclass c, jobject ctx, jobject am) {
    return JNI_TRUE;
}

JNIEXPORT jintArray JNICALL SK(readImageInfoFromFile)(JNIEnv *env, jclass c, jstring path, jboolean decode) {
    size_t n = 0;
    unsigned char *d = read_file(env, path, &n);
    jint info[4];
    int ok = d != NULL && parse_header(d, n, info);
    free(d);
    return ok ? new_int_array(env, info, 4) : NULL;
}

JNIEXPORT jintArray JNICALL SK(readImageInfoFromMemory)(JNIEnv *env, jclass c, jbyteArray data, jboolean decode) {
    if (data == NULL) return NULL;
    jsize n = (*env)->GetArrayLength(env, data);
    jbyte *d = (*env)->GetByteArrayElements(env, data, NULL);
    jint info[4];
    int ok = parse_header((const unsigned char *) d, (size_t) n, info);
    (*env)->ReleaseByteArrayElements(env, data, d, JNI_ABORT);
    return ok ? new_int_array(env, info, 4) : NULL;
}

/* Fills the native image from an android.graphics.Bitmap (then recycles that Bitmap). */
static int take_bitmap(JNIEnv *env, jobject bitmap, nbitmap *b) {
    if (bitmap == NULL || (*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        return 0;
    }
    int ok = jb_to_nb(env, bitmap, b);
    jclass bc = (*env)->GetObjectClass(env, bitmap);
    (*env)->CallVoidMethod(env, bitmap, (*env)->GetMethodID(env, bc, "recycle", "()V"));
    return ok;
}

JNIEXPORT jboolean JNICALL SK(decodeImageFromFile)(JNIEnv *env, jclass c, jlong h, jstring path, jint limit, jboolean reject, jboolean gc) {
    nbitmap *b = nb_of(h);
    if (b == NULL || path == NULL) return JNI_FALSE;
    jclass f = (*env)->FindClass(env, "android/graphics/BitmapFactory");
    jobject bm = (*env)->CallStaticObjectMethod(env, f,
            (*env)->GetStaticMethodID(env, f, "decodeFile", "(Ljava/lang/String;)Landroid/graphics/Bitmap;"), path);
    return (jboolean) take_bitmap(env, bm, b);
}

JNIEXPORT jboolean JNICALL SK(decodeImageFromMemory)(JNIEnv *env, jclass c, jlong h, jbyteArray data, jint limit, jboolean reject, jboolean gc) {
    nbitmap *b = nb_of(h);
    if (b == NULL || data == NULL) return JNI_FALSE;
    jclass f = (*env)->FindClass(env, "android/graphics/BitmapFactory");
    jobject bm = (*env)->CallStaticObjectMethod(env, f,
            (*env)->GetStaticMethodID(env, f, "decodeByteArray", "([BII)Landroid/graphics/Bitmap;"),
            data, 0, (*env)->GetArrayLength(env, data));
    return (jboolean) take_bitmap(env, bm, b);
}

/* Bitmap.compress(format, quality, new FileOutputStream(path)) */
static int compress_to(JNIEnv *env, jobject bitmap, jstring path, jint quality, jint format) {
    if (bitmap == NULL || path == NULL) return 0;
    const char *name = format == FMT_PNG ? "PNG" : (format == FMT_WEBP ? "WEBP" : "JPEG");
    jclass fc = (*env)->FindClass(env, "android/graphics/Bitmap$CompressFormat");
    jobject fmt = (*env)->GetStaticObjectField(env, fc,
            (*env)->GetStaticFieldID(env, fc, name, "Landroid/graphics/Bitmap$CompressFormat;"));
    jclass sc = (*env)->FindClass(env, "java/io/FileOutputStream");
    jobject out = (*env)->NewObject(env, sc, (*env)->GetMethodID(env, sc, "<init>", "(Ljava/lang/String;)V"), path);
    if ((*env)->ExceptionCheck(env) || out == NULL) {
        (*env)->ExceptionClear(env);
        return 0;
    }
    jclass bc = (*env)->GetObjectClass(env, bitmap);
    jboolean ok = (*env)->CallBooleanMethod(env, bitmap,
            (*env)->GetMethodID(env, bc, "compress", "(Landroid/graphics/Bitmap$CompressFormat;ILjava/io/OutputStream;)Z"),
            fmt, quality, out);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        ok = JNI_FALSE;
    }
    (*env)->CallVoidMethod(env, out, (*env)->GetMethodID(env, sc, "close", "()V"));
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        ok = JNI_FALSE;
    }
    return ok;
}

JNIEXPORT jboolean JNICALL SK(encodeBitmapToFile)(JNIEnv *env, jclass c, jobject bitmap, jstring path, jint quality, jint format) {
    return (jboolean) compress_to(env, bitmap, path, quality, format);
}

JNIEXPORT jboolean JNICALL SK(encodeNativeBitmapToFile)(JNIEnv *env, jclass c, jlong h, jstring path, jint quality, jint format) {
    nbitmap *b = nb_of(h);
    if (b == NULL || b->pixels == NULL) return JNI_FALSE;
    jobject bm = jb_create(env, b->pixels, b->width, b->height);
    return (jboolean) compress_to(env, bm, path, quality, format);
}
