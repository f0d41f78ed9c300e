/*
 * Stand-in for the game's C++ engine library "game" (the engine is not here). Every native method
 * the Java side declares logs one line through android.util.Log, tag "GameEngine", written as
 * Class.method(args). The engine's answers: isInternalUrl true, isSamsungBuild false,
 * createSentryMessage {"tags":{},"extra":{}} (a test may set the system property
 * GameEngine.sentryMessage to answer that instead).
 */
#include <jni.h>
#include <stdio.h>
#include <stdarg.h>

#define PU(name) Java_com_quaratra_griffin_PlatformUtils_##name

static void engine_log(JNIEnv *env, const char *fmt, ...)
{
    char line[8192];
    va_list args;
    va_start(args, fmt);
    vsnprintf(line, sizeof line, fmt, args);
    va_end(args);
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    jstring tag = (*env)->NewStringUTF(env, "GameEngine");
    jstring text = (*env)->NewStringUTF(env, line);
    (*env)->CallStaticIntMethod(env, log, info, tag, text);
    (*env)->DeleteLocalRef(env, text);
    (*env)->DeleteLocalRef(env, tag);
    (*env)->DeleteLocalRef(env, log);
}

/* Logs "name(text)" for a method with one string argument. */
static void log_string(JNIEnv *env, const char *name, jstring value)
{
    const char *text = value ? (*env)->GetStringUTFChars(env, value, NULL) : NULL;
    engine_log(env, "%s(%s)", name, text ? text : "null");
    if (text) (*env)->ReleaseStringUTFChars(env, value, text);
}

/* Logs "name(number, text, flag)" for the response callbacks. */
static void log_response(JNIEnv *env, const char *name, jlong id, jstring value, jboolean flag)
{
    const char *text = value ? (*env)->GetStringUTFChars(env, value, NULL) : NULL;
    engine_log(env, "%s(%lld, %s, %s)", name, (long long) id, text ? text : "null", flag ? "true" : "false");
    if (text) (*env)->ReleaseStringUTFChars(env, value, text);
}

/* Logs "name(first, second)" for a method with two string arguments. */
static void log_strings(JNIEnv *env, const char *name, jstring first, jstring second)
{
    const char *a = first ? (*env)->GetStringUTFChars(env, first, NULL) : NULL;
    const char *b = second ? (*env)->GetStringUTFChars(env, second, NULL) : NULL;
    engine_log(env, "%s(%s, %s)", name, a ? a : "null", b ? b : "null");
    if (a) (*env)->ReleaseStringUTFChars(env, first, a);
    if (b) (*env)->ReleaseStringUTFChars(env, second, b);
}

/* Logs "name(number, text)". */
static void log_number_string(JNIEnv *env, const char *name, jlong number, jstring value)
{
    const char *text = value ? (*env)->GetStringUTFChars(env, value, NULL) : NULL;
    engine_log(env, "%s(%lld, %s)", name, (long long) number, text ? text : "null");
    if (text) (*env)->ReleaseStringUTFChars(env, value, text);
}

static const char *flag(jboolean value) { return value ? "true" : "false"; }

/* ----- PlatformUtils ----- */
JNIEXPORT jboolean JNICALL PU(isInternalUrl)(JNIEnv *env, jclass c, jstring url) { log_string(env, "PlatformUtils.isInternalUrl", url); return JNI_TRUE; }
JNIEXPORT void JNICALL PU(onShutdown)(JNIEnv *env, jclass c) { engine_log(env, "PlatformUtils.onShutdown()"); }
JNIEXPORT void JNICALL PU(setLaunchUri)(JNIEnv *env, jclass c, jstring uri) { log_string(env, "PlatformUtils.setLaunchUri", uri); }
JNIEXPORT void JNICALL PU(setLaunchAction)(JNIEnv *env, jclass c, jstring action, jstring param) { log_strings(env, "PlatformUtils.setLaunchAction", action, param); }
JNIEXPORT void JNICALL PU(setReadyToSendSentryMessages)(JNIEnv *env, jclass c) { engine_log(env, "PlatformUtils.setReadyToSendSentryMessages()"); }
JNIEXPORT jboolean JNICALL PU(isSamsungBuild)(JNIEnv *env, jclass c) { engine_log(env, "PlatformUtils.isSamsungBuild()"); return JNI_FALSE; }
JNIEXPORT jstring JNICALL PU(createSentryMessage)(JNIEnv *env, jclass c, jstring stacktrace)
{
    log_string(env, "PlatformUtils.createSentryMessage", stacktrace);
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jobject answer = (*env)->CallStaticObjectMethod(env, system, (*env)->GetStaticMethodID(env, system, "getProperty",
            "(Ljava/lang/String;)Ljava/lang/String;"), (*env)->NewStringUTF(env, "GameEngine.sentryMessage"));
    return answer ? (jstring) answer : (*env)->NewStringUTF(env, "{\"tags\":{},\"extra\":{}}");
}
JNIEXPORT void JNICALL PU(registerAmazonPushNotification)(JNIEnv *env, jclass c, jstring payload) { log_string(env, "PlatformUtils.registerAmazonPushNotification", payload); }
JNIEXPORT void JNICALL PU(onProductsLoaded)(JNIEnv *env, jclass c, jstring s) { log_string(env, "PlatformUtils.onProductsLoaded", s); }
JNIEXPORT void JNICALL PU(onGotProductDetails)(JNIEnv *env, jclass c, jstring s) { log_string(env, "PlatformUtils.onGotProductDetails", s); }
JNIEXPORT void JNICALL PU(onPurchaseComplete)(JNIEnv *env, jclass c, jstring s) { log_string(env, "PlatformUtils.onPurchaseComplete", s); }
JNIEXPORT void JNICALL PU(onLocaleChanged)(JNIEnv *env, jclass c) { engine_log(env, "PlatformUtils.onLocaleChanged()"); }
JNIEXPORT void JNICALL PU(doNativeActionWithParameter)(JNIEnv *env, jclass c, jlong callback, jboolean result)
{
    engine_log(env, "PlatformUtils.doNativeActionWithParameter(%lld, %s)", (long long) callback, flag(result));
}
JNIEXPORT void JNICALL PU(onPushRegistration)(JNIEnv *env, jclass c, jstring id) { log_string(env, "PlatformUtils.onPushRegistration", id); }
JNIEXPORT void JNICALL PU(onPushNotifReceived)(JNIEnv *env, jclass c, jstring payload) { log_string(env, "PlatformUtils.onPushNotifReceived", payload); }
JNIEXPORT void JNICALL PU(onNewUri)(JNIEnv *env, jclass c, jstring uri) { log_string(env, "PlatformUtils.onNewUri", uri); }
JNIEXPORT void JNICALL PU(onLocaleReverted)(JNIEnv *env, jclass c, jint status) { engine_log(env, "PlatformUtils.onLocaleReverted(%d)", (int) status); }
JNIEXPORT void JNICALL PU(onLowMemory)(JNIEnv *env, jclass c) { engine_log(env, "PlatformUtils.onLowMemory()"); }
JNIEXPORT void JNICALL PU(trackLaunchWithNotification)(JNIEnv *env, jclass c, jstring n) { log_string(env, "PlatformUtils.trackLaunchWithNotification", n); }
JNIEXPORT void JNICALL PU(showSystemAlertCallback)(JNIEnv *env, jclass c, jlong callback, jstring name) { log_number_string(env, "PlatformUtils.showSystemAlertCallback", callback, name); }

/* Reads a field of the request object for the doCallback lines. */
static jboolean bool_field(JNIEnv *env, jobject o, const char *name)
{
    jclass c = (*env)->GetObjectClass(env, o);
    return (*env)->GetBooleanField(env, o, (*env)->GetFieldID(env, c, name, "Z"));
}
static jint int_field(JNIEnv *env, jobject o, const char *name)
{
    jclass c = (*env)->GetObjectClass(env, o);
    return (*env)->GetIntField(env, o, (*env)->GetFieldID(env, c, name, "I"));
}
static jlong long_field(JNIEnv *env, jobject o, const char *name)
{
    jclass c = (*env)->GetObjectClass(env, o);
    return (*env)->GetLongField(env, o, (*env)->GetFieldID(env, c, name, "J"));
}
static jobject object_field(JNIEnv *env, jobject o, const char *name, const char *sig)
{
    jclass c = (*env)->GetObjectClass(env, o);
    return (*env)->GetObjectField(env, o, (*env)->GetFieldID(env, c, name, sig));
}

JNIEXPORT void JNICALL Java_com_quaratra_griffin_PlatformUtils_00024WebRequest_doCallback(JNIEnv *env, jobject self)
{
    jstring checksum = (jstring) object_field(env, self, "checksum", "Ljava/lang/String;");
    jbyteArray body = (jbyteArray) object_field(env, self, "body", "[B");
    const char *sum = checksum ? (*env)->GetStringUTFChars(env, checksum, NULL) : NULL;
    jsize length = body ? (*env)->GetArrayLength(env, body) : 0;
    char text[4096];
    if (length >= (jsize) sizeof text) length = sizeof text - 1;
    if (body) (*env)->GetByteArrayRegion(env, body, 0, length, (jbyte *) text);
    text[length] = 0;
    engine_log(env, "WebRequest.doCallback(callback=%lld, requestId=%d, success=%s, statusCode=%d, body=%s, checksum=%s)",
               (long long) long_field(env, self, "callback"), (int) int_field(env, self, "requestId"),
               flag(bool_field(env, self, "success")), (int) int_field(env, self, "statusCode"),
               body ? text : "null", sum ? sum : "null");
    if (sum) (*env)->ReleaseStringUTFChars(env, checksum, sum);
}

JNIEXPORT void JNICALL Java_com_quaratra_griffin_PlatformUtils_00024DownloaderRequest_doCallback(JNIEnv *env, jobject self)
{
    jstring message = (jstring) object_field(env, self, "errorMessage", "Ljava/lang/String;");
    const char *text = message ? (*env)->GetStringUTFChars(env, message, NULL) : NULL;
    engine_log(env, "DownloaderRequest.doCallback(callback=%lld, success=%s, statusCode=%d, errorMessage=%s)",
               (long long) long_field(env, self, "callback"), flag(bool_field(env, self, "success")),
               (int) int_field(env, self, "statusCode"), text ? text : "null");
    if (text) (*env)->ReleaseStringUTFChars(env, message, text);
}

/* ----- PlatformGoogle, PlatformFacebook, PlatformAmazon ----- */
JNIEXPORT void JNICALL Java_com_quaratra_griffin_PlatformGoogle_handleResponse(JNIEnv *env, jclass c, jlong id, jstring json, jboolean ok) { log_response(env, "PlatformGoogle.handleResponse", id, json, ok); }
JNIEXPORT void JNICALL Java_com_quaratra_griffin_PlatformGoogle_handleLocalResponse(JNIEnv *env, jclass c, jlong id, jstring json, jboolean ok) { log_response(env, "PlatformGoogle.handleLocalResponse", id, json, ok); }
JNIEXPORT void JNICALL Java_com_quaratra_griffin_PlatformGoogle_setAchievementsLoadedFlag(JNIEnv *env, jclass c, jboolean loaded) { engine_log(env, "PlatformGoogle.setAchievementsLoadedFlag(%s)", flag(loaded)); }
JNIEXPORT void JNICALL Java_com_quaratra_griffin_PlatformFacebook_handleResponse(JNIEnv *env, jclass c, jint id, jstring json, jboolean ok) { log_response(env, "PlatformFacebook.handleResponse", id, json, ok); }
JNIEXPORT void JNICALL Java_com_quaratra_griffin_PlatformFacebook_handleLocalResponse(JNIEnv *env, jclass c, jint id, jstring json, jboolean ok) { log_response(env, "PlatformFacebook.handleLocalResponse", id, json, ok); }
JNIEXPORT void JNICALL Java_com_quaratra_griffin_PlatformFacebook_handleDialogClosed(JNIEnv *env, jclass c, jint result) { engine_log(env, "PlatformFacebook.handleDialogClosed(%d)", (int) result); }
JNIEXPORT void JNICALL Java_com_quaratra_griffin_PlatformFacebook_handleDialogClosedWithFbIds(JNIEnv *env, jclass c, jint result, jstring ids) { log_number_string(env, "PlatformFacebook.handleDialogClosedWithFbIds", result, ids); }
JNIEXPORT void JNICALL Java_com_quaratra_griffin_PlatformAmazon_setAchievementsLoadedFlag(JNIEnv *env, jclass c, jboolean loaded) { engine_log(env, "PlatformAmazon.setAchievementsLoadedFlag(%s)", flag(loaded)); }

/* ----- futurama: ads, video, sharing ----- */
JNIEXPORT void JNICALL Java_com_quaratra_futurama_PlatformIncentVideo_onRequestBrandEngageOffers(JNIEnv *env, jclass c, jboolean available) { engine_log(env, "PlatformIncentVideo.onRequestBrandEngageOffers(%s)", flag(available)); }
JNIEXPORT void JNICALL Java_com_quaratra_futurama_PlatformIncentVideo_onShowBrandEngageOffers(JNIEnv *env, jclass c, jstring status) { log_string(env, "PlatformIncentVideo.onShowBrandEngageOffers", status); }
JNIEXPORT void JNICALL Java_com_quaratra_futurama_VideoViewActivity_notifySkip(JNIEnv *env, jclass c) { engine_log(env, "VideoViewActivity.notifySkip()"); }
JNIEXPORT void JNICALL Java_com_quaratra_futurama_VideoViewActivity_notifyDone(JNIEnv *env, jclass c) { engine_log(env, "VideoViewActivity.notifyDone()"); }
JNIEXPORT void JNICALL Java_com_quaratra_futurama_VideoViewActivity_notifyError(JNIEnv *env, jclass c) { engine_log(env, "VideoViewActivity.notifyError()"); }
JNIEXPORT void JNICALL Java_com_quaratra_futurama_PlatformShare_sendShareToFacebook(JNIEnv *env, jclass c, jstring message, jstring path) { log_strings(env, "PlatformShare.sendShareToFacebook", message, path); }
JNIEXPORT void JNICALL Java_com_quaratra_futurama_PlatformShare_shareComplete(JNIEnv *env, jclass c) { engine_log(env, "PlatformShare.shareComplete()"); }
JNIEXPORT void JNICALL Java_com_quaratra_futurama_PlatformShare_setAsFacebookProfilePictureComplete(JNIEnv *env, jclass c, jint code) { engine_log(env, "PlatformShare.setAsFacebookProfilePictureComplete(%d)", (int) code); }

/* ----- SGN plugin ----- */
JNIEXPORT void JNICALL Java_com_lantatra_gs_SGNMobile_dispatchPlatformEvent(JNIEnv *env, jclass c, jstring id) { log_string(env, "SGNMobile.dispatchPlatformEvent", id); }
