/* Stand-in for the engine's libmuboot: moves the process to the game's data folder. */
#include <jni.h>
#include <unistd.h>

JNIEXPORT jint JNICALL
Java_com_zenvitia_mu_MuActivity_nativeChdir(JNIEnv *env, jclass cls, jstring path) {
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    int r = chdir(p);
    (*env)->ReleaseStringUTFChars(env, path, p);
    return r;
}
