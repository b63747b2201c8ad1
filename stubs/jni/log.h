/* Shared by the engine's stand-ins: one line to android.util.Log, as the engine's log shows it. */
#include <jni.h>
#include <stdio.h>

static void stub_log(JNIEnv *env, const char *tag, const char *call, jint value) {
    char line[96];
    snprintf(line, sizeof line, "%s %d", call, (int) value);
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID i = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    (*env)->CallStaticIntMethod(env, log, i, (*env)->NewStringUTF(env, tag),
                                (*env)->NewStringUTF(env, line));
}
