/*
 * Stand-in for the game's C++ side: the receivers of LanvotecAdapter's dispatchEvent2C4* native
 * calls, which a C++ game links into libElmeTia, libKTAccountmanager, libKTFriendship and
 * libKTLeaderboard. They only report what they receive: one line on Java's System.out, e.g.
 *   dispatchEvent2C4KTLeaderboard what=3 success=true returnObj=... score=120 error=null
 * libElmeTia also holds the engine's GL frame grab that Tools.getGLScreenshot calls (see below).
 * The build compiles this file once per library, with LIB_<name> defined.
 */
#include <jni.h>
#include <stdio.h>

static const char *describe(JNIEnv *env, jobject obj, char *buf, size_t size) {
    if (obj == NULL) {
        snprintf(buf, size, "null");
        return buf;
    }
    jclass objectClass = (*env)->FindClass(env, "java/lang/Object");
    jmethodID toString = (*env)->GetMethodID(env, objectClass, "toString", "()Ljava/lang/String;");
    jstring text = (jstring) (*env)->CallObjectMethod(env, obj, toString);
    const char *chars = (*env)->GetStringUTFChars(env, text, NULL);
    snprintf(buf, size, "%s", chars);
    (*env)->ReleaseStringUTFChars(env, text, chars);
    return buf;
}

static void report(JNIEnv *env, const char *line) {
    jclass systemClass = (*env)->FindClass(env, "java/lang/System");
    jfieldID outField = (*env)->GetStaticFieldID(env, systemClass, "out", "Ljava/io/PrintStream;");
    jobject out = (*env)->GetStaticObjectField(env, systemClass, outField);
    jclass printStream = (*env)->GetObjectClass(env, out);
    jmethodID println = (*env)->GetMethodID(env, printStream, "println", "(Ljava/lang/String;)V");
    (*env)->CallVoidMethod(env, out, println, (*env)->NewStringUTF(env, line));
}

#ifdef LIB_ElmeTia
JNIEXPORT jobject JNICALL Java_com_elmetia_open_LanvotecAdapter_dispatchEvent2C4ElmeTia(
        JNIEnv *env, jclass cls, jint what, jobject error, jobject response) {
    char line[4096], e[1024], r[2048];
    snprintf(line, sizeof line, "dispatchEvent2C4ElmeTia what=%d error=%s responseObject=%s",
             what, describe(env, error, e, sizeof e), describe(env, response, r, sizeof r));
    report(env, line);
    return NULL;
}
#endif

#ifdef LIB_ElmeTia
/* The game engine's grab of its last GL frame (Tools.getGLScreenshot). This host draws no GL
 * frame, so there are no pixels to hand back: it reports the call and returns null, and the SDK
 * then captures the view hierarchy itself. */
JNIEXPORT jbyteArray JNICALL Java_com_elmetia_tools_Tools_getGLScreenshot(
        JNIEnv *env, jclass cls, jint width, jint height) {
    char line[128];
    snprintf(line, sizeof line, "getGLScreenshot width=%d height=%d", width, height);
    report(env, line);
    return NULL;
}
#endif

#ifdef LIB_KTLeaderboard
JNIEXPORT jobject JNICALL Java_com_elmetia_open_LanvotecAdapter_dispatchEvent2C4KTLeaderboard(
        JNIEnv *env, jclass cls, jint what, jboolean success, jobject returnObj, jlong score, jobject error) {
    char line[4096], e[1024], r[2048];
    snprintf(line, sizeof line, "dispatchEvent2C4KTLeaderboard what=%d success=%s returnObj=%s score=%lld error=%s",
             what, success ? "true" : "false", describe(env, returnObj, r, sizeof r), (long long) score,
             describe(env, error, e, sizeof e));
    report(env, line);
    return NULL;
}
#endif

#ifdef LIB_KTFriendship
JNIEXPORT jobject JNICALL Java_com_elmetia_open_LanvotecAdapter_dispatchEvent2C4KTFriendship(
        JNIEnv *env, jclass cls, jint what, jboolean success, jobject returnObj, jobject error) {
    char line[4096], e[1024], r[2048];
    snprintf(line, sizeof line, "dispatchEvent2C4KTFriendship what=%d success=%s returnObj=%s error=%s",
             what, success ? "true" : "false", describe(env, returnObj, r, sizeof r), describe(env, error, e, sizeof e));
    report(env, line);
    return NULL;
}
#endif

#ifdef LIB_KTAccountmanager
JNIEXPORT jobject JNICALL Java_com_elmetia_open_LanvotecAdapter_dispatchEvent2C4KTAccountmanager(
        JNIEnv *env, jclass cls, jint what, jboolean success, jobject returnObj, jobject error) {
    char line[4096], e[1024], r[2048];
    snprintf(line, sizeof line, "dispatchEvent2C4KTAccountmanager what=%d success=%s returnObj=%s error=%s",
             what, success ? "true" : "false", describe(env, returnObj, r, sizeof r), describe(env, error, e, sizeof e));
    report(env, line);
    return NULL;
}
#endif
