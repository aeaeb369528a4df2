/*
 * Stand-in for libzorrogps, the native navigation engine behind com.synoria.CTopWnd, which cannot
 * be had here. Each native method prints what it got on Java's System.out, one line a call
 * ("zorrogps: Name(args)"); no map is drawn, and zoom, rotate and pan are always allowed.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>

static void say(JNIEnv *env, const char *fmt, ...)
{
    char line[2048];
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(line, sizeof line, fmt, ap);
    va_end(ap);

    jclass system = (*env)->FindClass(env, "java/lang/System");
    jobject out = (*env)->GetStaticObjectField(env, system,
            (*env)->GetStaticFieldID(env, system, "out", "Ljava/io/PrintStream;"));
    jclass stream = (*env)->GetObjectClass(env, out);
    jstring text = (*env)->NewStringUTF(env, line);
    (*env)->CallVoidMethod(env, out,
            (*env)->GetMethodID(env, stream, "println", "(Ljava/lang/String;)V"), text);
    (*env)->DeleteLocalRef(env, text);
    (*env)->DeleteLocalRef(env, stream);
    (*env)->DeleteLocalRef(env, out);
    (*env)->DeleteLocalRef(env, system);
}

/* says name(before "text" after), with a Java string in the middle */
static void sayString(JNIEnv *env, const char *before, jstring s, const char *after)
{
    const char *chars = s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
    say(env, "zorrogps: %s%s%s", before, chars ? chars : "null", after);
    if (chars)
        (*env)->ReleaseStringUTFChars(env, s, chars);
}

#define FN(ret, name) JNIEXPORT ret JNICALL Java_com_synoria_CTopWnd_##name

FN(void, HandleInit)(JNIEnv *env, jobject self, jstring dataPath, jstring configPath)
{
    const char *data = (*env)->GetStringUTFChars(env, dataPath, NULL);
    const char *config = (*env)->GetStringUTFChars(env, configPath, NULL);
    say(env, "zorrogps: HandleInit(%s, %s)", data, config);
    (*env)->ReleaseStringUTFChars(env, configPath, config);
    (*env)->ReleaseStringUTFChars(env, dataPath, data);
}

FN(void, HandleUnInit)(JNIEnv *env, jobject self) { say(env, "zorrogps: HandleUnInit()"); }

FN(void, HandleVisible)(JNIEnv *env, jobject self, jint visible)
{
    say(env, "zorrogps: HandleVisible(%d)", visible);
}

FN(void, HandleMouse)(JNIEnv *env, jobject self, jint action, jint x, jint y, jint param)
{
    say(env, "zorrogps: HandleMouse(%d, %d, %d, %d)", action, x, y, param);
}

FN(void, SetScreenSize)(JNIEnv *env, jobject self, jint width, jint height)
{
    say(env, "zorrogps: SetScreenSize(%d, %d)", width, height);
}

FN(void, RoateScreen)(JNIEnv *env, jobject self, jint mode)
{
    say(env, "zorrogps: RoateScreen(%d)", mode);
}

FN(void, SetGPSData)(JNIEnv *env, jobject self, jboolean valid, jlong time, jdouble altitude,
        jfloat speed, jfloat bearing, jfloat verticalSpeed, jdouble latitude, jdouble longitude,
        jboolean isNetwork, jboolean isBaidu, jint accuracy)
{
    say(env, "zorrogps: SetGPSData(%d, %lld, %.1f, %.1f, %.1f, %.1f, %.6f, %.6f, %d, %d, %d)",
            valid, (long long) time, altitude, speed, bearing, verticalSpeed, latitude, longitude,
            isNetwork, isBaidu, accuracy);
}

FN(void, SetGPSInfo)(JNIEnv *env, jobject self, jint satellites, jintArray list, jboolean valid)
{
    say(env, "zorrogps: SetGPSInfo(%d, [%d], %d)", satellites,
            list ? (*env)->GetArrayLength(env, list) : 0, valid);
}

FN(void, SetCurrentGPSTime)(JNIEnv *env, jobject self, jlong time)
{
    say(env, "zorrogps: SetCurrentGPSTime(%lld)", (long long) time);
}

FN(void, SetCompassAngle)(JNIEnv *env, jobject self, jint angle)
{
    say(env, "zorrogps: SetCompassAngle(%d)", angle);
}

FN(void, OnJavaResume)(JNIEnv *env, jobject self) { say(env, "zorrogps: OnJavaResume()"); }

FN(void, OnJavaPause)(JNIEnv *env, jobject self) { say(env, "zorrogps: OnJavaPause()"); }

FN(void, OnPhoneStateChange)(JNIEnv *env, jobject self, jint state)
{
    say(env, "zorrogps: OnPhoneStateChange(%d)", state);
}

FN(void, SetCallState)(JNIEnv *env, jobject self, jboolean inCall)
{
    say(env, "zorrogps: SetCallState(%d)", inCall);
}

FN(void, OnBuyPremiumResult)(JNIEnv *env, jobject self, jint result, jint product)
{
    say(env, "zorrogps: OnBuyPremiumResult(%d, %d)", result, product);
}

FN(jboolean, IsAllowZoom)(JNIEnv *env, jobject self)
{
    say(env, "zorrogps: IsAllowZoom()");
    return JNI_TRUE;
}

FN(jboolean, IsAllowRotate)(JNIEnv *env, jobject self)
{
    say(env, "zorrogps: IsAllowRotate()");
    return JNI_TRUE;
}

FN(jboolean, IsAllowPan)(JNIEnv *env, jobject self)
{
    say(env, "zorrogps: IsAllowPan()");
    return JNI_TRUE;
}

FN(void, NotifyAvailable)(JNIEnv *env, jclass cls) { say(env, "zorrogps: NotifyAvailable()"); }

FN(void, NotifyProcessing)(JNIEnv *env, jclass cls) { say(env, "zorrogps: NotifyProcessing()"); }

FN(void, ProcessXFASRResult)(JNIEnv *env, jclass cls, jint confidence, jint id, jstring text)
{
    char before[64];
    snprintf(before, sizeof before, "ProcessXFASRResult(%d, %d, ", confidence, id);
    sayString(env, before, text, ")");
}

FN(void, OnTTSFinish)(JNIEnv *env, jclass cls) { say(env, "zorrogps: OnTTSFinish()"); }
