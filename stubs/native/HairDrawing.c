/*
 * Stand-in for libHairDrawing, the closed hair, background and outline drawing of the cloud
 * (sketch) filters behind com.renvozo.core.processor.MteHairDrawProcessor. No package provides it,
 * nor its materials' renderer. Nothing is drawn: the image is left as it is and the call reports
 * success for an image that exists.
 */
#include "engine.h"

JNIEXPORT jboolean JNICALL Java_com_renvozo_core_processor_MteHairDrawProcessor_nativeDraw(JNIEnv *env, jclass c, jlong bitmap,
        jlong face, jlong inter_point, jlong body, jlong hair, jlong skin, jobjectArray keys, jobjectArray values) {
    nbitmap *b = nb_of(bitmap);
    return (jboolean) (b != NULL && b->pixels != NULL);
}

JNIEXPORT jboolean JNICALL Java_com_renvozo_core_processor_MteHairDrawProcessor_nativeDrawBackground(JNIEnv *env, jclass c, jlong bitmap,
        jlong background, jlong mask, jobjectArray keys, jobjectArray values, jstring material_dir) {
    nbitmap *b = nb_of(bitmap);
    return (jboolean) (b != NULL && b->pixels != NULL);
}
