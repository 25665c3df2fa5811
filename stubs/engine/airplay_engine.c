/*
 * Stand-in for the native AirPlay engine (libairplay), which this repository does not hold.
 * It serves no phone and makes up no stream: it only implements NativeBridge's engine calls so
 * that the app can load and run it. It keeps the crash-log path and whether it runs, and, like the
 * engine after it closes a session, reports the phone gone when asked to drop it.
 */
#include <jni.h>
#include <limits.h>
#include <string.h>

static char crash_log_path[PATH_MAX];
static int running;

JNIEXPORT void JNICALL
Java_com_quanedex_airplaytv_player_NativeBridge_setCrashLogPath(JNIEnv *env, jobject self, jstring path)
{
    const char *chars = (*env)->GetStringUTFChars(env, path, NULL);
    strncpy(crash_log_path, chars, sizeof crash_log_path - 1);
    (*env)->ReleaseStringUTFChars(env, path, chars);
}

JNIEXPORT void JNICALL
Java_com_quanedex_airplaytv_player_NativeBridge_start(JNIEnv *env, jobject self, jstring name, jstring id,
                                                      jint rtsp_port, jint raop_port)
{
    running = 1;
}

JNIEXPORT void JNICALL
Java_com_quanedex_airplaytv_player_NativeBridge_stop(JNIEnv *env, jobject self)
{
    running = 0;
}

JNIEXPORT void JNICALL
Java_com_quanedex_airplaytv_player_NativeBridge_disconnectClient(JNIEnv *env, jobject self)
{
    if (!running)
        return;
    jclass bridge = (*env)->GetObjectClass(env, self);
    jmethodID gone = (*env)->GetStaticMethodID(env, bridge, "onClientDisconnected", "()V");
    if (gone != NULL)
        (*env)->CallStaticVoidMethod(env, bridge, gone);
}
