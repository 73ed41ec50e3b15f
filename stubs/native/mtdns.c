/*
 * Stand-in for libmtdns, the closed DNS natives: com.renvozo.dns.MTDNSPodUtil (the DNSPod account
 * id and key, kept hidden inside the library) and the com.renvozo.fastdns lookups and hooks. No
 * package provides it. It holds no DNSPod account, so that call answers null and the Java side
 * uses its default DNSPod service; the local lookup asks the system resolver (getaddrinfo); the
 * hooks that rewrite other libraries' resolver calls cannot be installed on this JVM and answer
 * false.
 */
#include "engine.h"
#include <netdb.h>
#include <arpa/inet.h>
#include <sys/socket.h>

JNIEXPORT jobjectArray JNICALL Java_com_renvozo_dns_MTDNSPodUtil_nativeGetDNSPodValue(JNIEnv *env, jclass c) {
    return NULL;
}

/* The IPv4 and IPv6 addresses of the host, as text, without repeats; an empty array when unknown. */
JNIEXPORT jobjectArray JNICALL Java_com_renvozo_fastdns_service_internal_LocalService_nativeLookupHostname(JNIEnv *env, jobject o,
        jstring hostname) {
    jclass sc = (*env)->FindClass(env, "java/lang/String");
    if (hostname == NULL) {
        return (*env)->NewObjectArray(env, 0, sc, NULL);
    }
    const char *h = (*env)->GetStringUTFChars(env, hostname, NULL);
    struct addrinfo hints, *res = NULL;
    memset(&hints, 0, sizeof(hints));
    hints.ai_family = AF_UNSPEC;
    hints.ai_socktype = SOCK_STREAM;
    int rc = getaddrinfo(h, NULL, &hints, &res);
    (*env)->ReleaseStringUTFChars(env, hostname, h);
    char found[32][INET6_ADDRSTRLEN];
    int n = 0;
    for (struct addrinfo *a = rc == 0 ? res : NULL; a != NULL && n < 32; a = a->ai_next) {
        char buf[INET6_ADDRSTRLEN];
        const void *addr = a->ai_family == AF_INET ? (const void *) &((struct sockaddr_in *) a->ai_addr)->sin_addr
                                                   : (const void *) &((struct sockaddr_in6 *) a->ai_addr)->sin6_addr;
        if ((a->ai_family != AF_INET && a->ai_family != AF_INET6) || inet_ntop(a->ai_family, addr, buf, sizeof(buf)) == NULL) {
            continue;
        }
        int seen = 0;
        for (int i = 0; i < n && !seen; i++) seen = strcmp(found[i], buf) == 0;
        if (!seen) snprintf(found[n++], INET6_ADDRSTRLEN, "%s", buf);
    }
    if (res != NULL) freeaddrinfo(res);
    jobjectArray out = (*env)->NewObjectArray(env, n, sc, NULL);
    for (int i = 0; i < n; i++) {
        (*env)->SetObjectArrayElement(env, out, i, (*env)->NewStringUTF(env, found[i]));
    }
    return out;
}

JNIEXPORT jboolean JNICALL Java_com_renvozo_fastdns_hook_RuntimeInjector_nativeHookLoadLibrary(JNIEnv *env, jobject o, jobject fastdns) {
    return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_renvozo_fastdns_hook_NativeDnsInjector_nativeInjectLibrary(JNIEnv *env, jobject o, jobject fastdns,
        jstring library) {
    return JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_renvozo_fastdns_hook_NativeDnsInjector_nativeStopInject(JNIEnv *env, jobject o) {
}

JNIEXPORT void JNICALL Java_com_renvozo_fastdns_hook_NativeDnsInjector_nativeRestartInject(JNIEnv *env, jobject o) {
}
