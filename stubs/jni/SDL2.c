/* Stand-in for libSDL2: the key events that SDL receives from Java go to the log, tag "SDL". */
#include "log.h"

JNIEXPORT void JNICALL
Java_org_libsdl_app_SDLActivity_onNativeKeyDown(JNIEnv *env, jclass cls, jint keycode) {
    stub_log(env, "SDL", "onNativeKeyDown", keycode);
}

JNIEXPORT void JNICALL
Java_org_libsdl_app_SDLActivity_onNativeKeyUp(JNIEnv *env, jclass cls, jint keycode) {
    stub_log(env, "SDL", "onNativeKeyUp", keycode);
}
