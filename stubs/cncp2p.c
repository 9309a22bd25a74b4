/*
 * Stand-in for the native P2P client (libcncp2p), which can't be had here. It streams nothing:
 * each native method that P2PManager calls prints one line on standard error with its name and
 * arguments, and answers through P2PManager's public static callbacks as the client does, so
 * that the Java side can run. The Maven build compiles it into target/native/libcncp2p.so.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define STUB_VERSION "stub-1.0"
#define STUB_PROXY "http://localhost:8089/"
#define ERROR_P2P_URL_EXECPTION 1003

static JavaVM *g_vm;
/* P2PManager as the loader of this library sees it; a native thread's FindClass would not. */
static jclass g_manager;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    JNIEnv *env;
    (void) reserved;
    g_vm = vm;
    if ((*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_6) != JNI_OK) {
        return JNI_ERR;
    }
    jclass cls = (*env)->FindClass(env, "com/renvavan/p2p/sdk/P2PManager");
    if (cls == NULL) {
        return JNI_ERR;
    }
    g_manager = (*env)->NewGlobalRef(env, cls);
    return JNI_VERSION_1_6;
}

#define TEXT 1024

/* s as text, in buf, cut at TEXT bytes; "null" for null */
static const char *text(JNIEnv *env, jstring s, char *buf) {
    if (s == NULL) {
        return "null";
    }
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    snprintf(buf, TEXT, "%s", c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return buf;
}

/* one line on standard error; standard output would corrupt surefire's channel */
#define SAY(...) (fprintf(stderr, "cncp2p stub: " __VA_ARGS__), fputc('\n', stderr), fflush(stderr))

static jlong call_long(JNIEnv *env, const char *name, jstring url) {
    jmethodID m = (*env)->GetStaticMethodID(env, g_manager, name, "(Ljava/lang/String;)J");
    return (*env)->CallStaticLongMethod(env, g_manager, m, url);
}

static void on_native_error(JNIEnv *env, jstring url, jint error) {
    jmethodID m = (*env)->GetStaticMethodID(env, g_manager, "onNativeError",
                                            "(Ljava/lang/String;II)V");
    (*env)->CallStaticVoidMethod(env, g_manager, m, url, error, 0);
}

/* reports the player's figures for url as a STATE_INFO event, progress being the seek offset */
static void report_state(JNIEnv *env, jstring url, jlong progress) {
    jlong buffer_time = call_long(env, "getBufferTime", url);
    jlong bitrate = call_long(env, "getBitrate", url);
    jlong duration = call_long(env, "getDuration", url);
    jmethodID m = (*env)->GetStaticMethodID(env, g_manager, "onNativeEvent",
                                            "(Ljava/lang/String;IIIJIJJJJIJ)V");
    (*env)->CallStaticVoidMethod(env, g_manager, m, url, 0, (jint) buffer_time, 0, progress,
                                 (jint) bitrate, (jlong) 0, duration, (jlong) 0, (jlong) 0, 0,
                                 (jlong) 0);
}

static jstring call_string(JNIEnv *env, const char *name, const char *sig, jstring arg) {
    jmethodID m = (*env)->GetStaticMethodID(env, g_manager, name, sig);
    return arg ? (*env)->CallStaticObjectMethod(env, g_manager, m, arg)
               : (*env)->CallStaticObjectMethod(env, g_manager, m);
}

static void *load_thread(void *arg) {
    char *url = arg;
    JNIEnv *env;
    if ((*g_vm)->AttachCurrentThread(g_vm, (void **) &env, NULL) != JNI_OK) {
        free(url);
        return NULL;
    }
    jstring jurl = (*env)->NewStringUTF(env, url);
    jstring dns = call_string(env, "getLocalDnsHost", "()Ljava/lang/String;", NULL);
    jstring security = call_string(env, "getSecurityUrl",
                                   "(Ljava/lang/String;)Ljava/lang/String;", jurl);
    char a[TEXT], b[TEXT];
    SAY("load(%s): getLocalDnsHost %s, getSecurityUrl %s", url, text(env, dns, a),
        text(env, security, b));

    const char *rest = NULL;
    if (strncmp(url, "http://", 7) == 0) {
        rest = url + 7;
    } else if (strncmp(url, "https://", 8) == 0) {
        rest = url + 8;
    }
    if (rest != NULL) {
        char *p2p_url = malloc(strlen(STUB_PROXY) + strlen(rest) + 1);
        strcpy(p2p_url, STUB_PROXY);
        strcat(p2p_url, rest);
        jmethodID m = (*env)->GetStaticMethodID(env, g_manager, "onLoadedComplete",
                                                "(Ljava/lang/String;Ljava/lang/String;I)V");
        (*env)->CallStaticVoidMethod(env, g_manager, m, (*env)->NewStringUTF(env, p2p_url), jurl,
                                     0);
        free(p2p_url);
    } else {
        on_native_error(env, jurl, ERROR_P2P_URL_EXECPTION);
    }
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
    }
    free(url);
    (*g_vm)->DetachCurrentThread(g_vm);
    return NULL;
}

JNIEXPORT jint JNICALL Java_com_renvavan_p2p_sdk_P2PManager_initP2P(
        JNIEnv *env, jobject self, jstring key, jstring secret, jstring extra, jint mode,
        jstring hwid, jstring cache_path) {
    (void) self;
    (void) extra;
    (void) cache_path;
    char a[TEXT], b[TEXT], c[TEXT];
    SAY("initP2P(key %s, secret %s, mode %d, hwid %s)", text(env, key, a), text(env, secret, b),
        mode, text(env, hwid, c));
    return 0;
}

JNIEXPORT void JNICALL Java_com_renvavan_p2p_sdk_P2PManager_uninitP2P(JNIEnv *env, jobject self) {
    (void) env;
    (void) self;
    SAY("uninitP2P()");
}

JNIEXPORT jstring JNICALL Java_com_renvavan_p2p_sdk_P2PManager_getSoVersion(JNIEnv *env,
                                                                           jclass cls) {
    (void) cls;
    SAY("getSoVersion()");
    return (*env)->NewStringUTF(env, STUB_VERSION);
}

/* answers from a thread of its own, as the client does */
JNIEXPORT jint JNICALL Java_com_renvavan_p2p_sdk_P2PManager_load(
        JNIEnv *env, jclass cls, jstring url, jstring ua, jstring dir, jint ct) {
    pthread_t thread;
    (void) cls;
    /* the whole URL, uncut, since native answers under it */
    const char *chars = url ? (*env)->GetStringUTFChars(env, url, NULL) : NULL;
    char *copy = strdup(chars ? chars : "null");
    if (chars) {
        (*env)->ReleaseStringUTFChars(env, url, chars);
    }
    char b[TEXT], c[TEXT];
    SAY("load(%s, ua %s, dir %s, ct %d)", copy, text(env, ua, b), text(env, dir, c), ct);
    if (pthread_create(&thread, NULL, load_thread, copy) == 0) {
        pthread_detach(thread);
    } else {
        free(copy);
    }
    return 0;
}

JNIEXPORT void JNICALL Java_com_renvavan_p2p_sdk_P2PManager_unload(JNIEnv *env, jclass cls,
                                                                   jstring url, jint mode) {
    (void) cls;
    char a[TEXT];
    SAY("unload(%s, mode %d)", text(env, url, a), mode);
}

JNIEXPORT void JNICALL Java_com_renvavan_p2p_sdk_P2PManager_setCurrentUrl(JNIEnv *env, jclass cls,
                                                                          jstring url) {
    (void) cls;
    char a[TEXT];
    SAY("setCurrentUrl(%s)", text(env, url, a));
    report_state(env, url, 0);
}

JNIEXPORT void JNICALL Java_com_renvavan_p2p_sdk_P2PManager_notifyCaton(JNIEnv *env, jobject self,
                                                                        jstring url) {
    (void) self;
    char a[TEXT];
    SAY("notifyCaton(%s)", text(env, url, a));
}

/* the client answers a network change by asking Java to resolve every known host again */
JNIEXPORT void JNICALL Java_com_renvavan_p2p_sdk_P2PManager_tiggerHttpDns(JNIEnv *env,
                                                                          jobject self,
                                                                          jint type) {
    (void) self;
    SAY("tiggerHttpDns(type %d)", type);
    on_native_error(env, NULL, 0);
}

JNIEXPORT void JNICALL Java_com_renvavan_p2p_sdk_P2PManager_pause(JNIEnv *env, jobject self,
                                                                  jstring url, jint pause) {
    (void) self;
    char a[TEXT];
    SAY("pause(%s, pause %d)", text(env, url, a), pause);
}

JNIEXPORT void JNICALL Java_com_renvavan_p2p_sdk_P2PManager_doSeek(JNIEnv *env, jobject self,
                                                                   jstring url, jfloat offset) {
    (void) self;
    char a[TEXT];
    SAY("doSeek(%s, offset %g)", text(env, url, a), offset);
    report_state(env, url, (jlong) offset);
}

JNIEXPORT void JNICALL Java_com_renvavan_p2p_sdk_P2PManager_setFirstShowTime(
        JNIEnv *env, jobject self, jstring url, jlong first_time) {
    (void) self;
    char a[TEXT];
    SAY("setFirstShowTime(%s, time %lld)", text(env, url, a), (long long) first_time);
}

JNIEXPORT void JNICALL Java_com_renvavan_p2p_sdk_P2PManager_setHttpDnsResult(
        JNIEnv *env, jobject self, jstring domain_name, jstring json) {
    (void) self;
    char a[TEXT], b[TEXT];
    SAY("setHttpDnsResult(%s, %s)", text(env, domain_name, a), text(env, json, b));
}

JNIEXPORT void JNICALL Java_com_renvavan_p2p_sdk_P2PManager_setDnsServer(
        JNIEnv *env, jobject self, jstring host, jstring backup_host) {
    (void) self;
    char a[TEXT], b[TEXT];
    SAY("setDnsServer(%s, %s)", text(env, host, a), text(env, backup_host, b));
}
