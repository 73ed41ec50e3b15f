/*
 * Stand-in for libmtcrypt, the closed library behind com.renvozo.secret (MtSecret, SigEntity).
 * No package provides it. Its ciphers use keys hidden inside it: this stand-in holds no key and
 * decodes nothing, so every encode/decode answers null and the package, debug and security checks
 * answer false (nothing passes them). A request signature is a keyless MD5 digest of the path,
 * the parameter values, the app id and the time, hex encoded.
 */
#include "engine.h"

#define SEC(name) Java_com_renvozo_secret_MtSecret_##name

JNIEXPORT jstring JNICALL SEC(DesEncodeWithKeyIndex)(JNIEnv *env, jclass c, jstring s, jint i) { return NULL; }
JNIEXPORT jstring JNICALL SEC(desVsEncode)(JNIEnv *env, jclass c, jstring s, jboolean z) { return NULL; }
JNIEXPORT jboolean JNICALL SEC(apkValidate)(JNIEnv *env, jclass c, jobject ctx) { return JNI_FALSE; }
JNIEXPORT jstring JNICALL SEC(mtDesEncode)(JNIEnv *env, jclass c, jstring s, jstring k, jboolean a, jboolean b) { return NULL; }
JNIEXPORT jstring JNICALL SEC(mtDesEncodeWithSecondKey)(JNIEnv *env, jclass c, jstring s, jstring k, jboolean a, jboolean b, jboolean d) {
    return NULL;
}
JNIEXPORT jboolean JNICALL SEC(mtShiftCrypt)(JNIEnv *env, jclass c, jstring s) { return JNI_FALSE; }
JNIEXPORT jbyteArray JNICALL SEC(mtShiftCryptPre100)(JNIEnv *env, jclass c, jbyteArray b, jboolean e) { return NULL; }
JNIEXPORT jstring JNICALL SEC(nMtRsaDecrypt)(JNIEnv *env, jclass c, jstring s, jstring k) { return NULL; }
JNIEXPORT jstring JNICALL SEC(nMtRsaEncrypt)(JNIEnv *env, jclass c, jstring s, jstring k) { return NULL; }
JNIEXPORT jboolean JNICALL SEC(debugMode)(JNIEnv *env, jclass c) { return JNI_FALSE; }
JNIEXPORT jboolean JNICALL SEC(securityCheck)(JNIEnv *env, jclass c) { return JNI_FALSE; }

static void digest_update(JNIEnv *env, jobject md, jmethodID update, jstring s) {
    if (s == NULL) {
        return;
    }
    jclass sc = (*env)->FindClass(env, "java/lang/String");
    jstring charset = (*env)->NewStringUTF(env, "UTF-8");
    jbyteArray bytes = (jbyteArray) (*env)->CallObjectMethod(env, s,
            (*env)->GetMethodID(env, sc, "getBytes", "(Ljava/lang/String;)[B"), charset);
    if (bytes != NULL) {
        (*env)->CallVoidMethod(env, md, update, bytes);
    }
}

JNIEXPORT jstring JNICALL Java_com_renvozo_secret_SigEntity_nativeGeneratorSig(JNIEnv *env, jclass c, jstring path,
        jobjectArray params, jstring app_id, jstring sig_time) {
    jclass mdc = (*env)->FindClass(env, "java/security/MessageDigest");
    jstring alg = (*env)->NewStringUTF(env, "MD5");
    jobject md = (*env)->CallStaticObjectMethod(env, mdc,
            (*env)->GetStaticMethodID(env, mdc, "getInstance", "(Ljava/lang/String;)Ljava/security/MessageDigest;"), alg);
    if ((*env)->ExceptionCheck(env) || md == NULL) {
        return NULL;
    }
    jmethodID update = (*env)->GetMethodID(env, mdc, "update", "([B)V");
    digest_update(env, md, update, path);
    jsize n = params == NULL ? 0 : (*env)->GetArrayLength(env, params);
    for (jsize i = 0; i < n; i++) {
        jstring p = (jstring) (*env)->GetObjectArrayElement(env, params, i);
        digest_update(env, md, update, p);
        (*env)->DeleteLocalRef(env, p);
    }
    digest_update(env, md, update, app_id);
    digest_update(env, md, update, sig_time);
    jbyteArray d = (jbyteArray) (*env)->CallObjectMethod(env, md, (*env)->GetMethodID(env, mdc, "digest", "()[B"));
    if ((*env)->ExceptionCheck(env) || d == NULL) {
        return NULL;
    }
    jbyte b[16];
    (*env)->GetByteArrayRegion(env, d, 0, 16, b);
    char hex[33];
    for (int i = 0; i < 16; i++) {
        snprintf(hex + 2 * i, 3, "%02x", (unsigned char) b[i]);
    }
    return (*env)->NewStringUTF(env, hex);
}
