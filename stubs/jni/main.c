/* Stand-in for libmain, the game: what the shell tells it goes to the log, tag "MuEngine". */
#include "log.h"

JNIEXPORT void JNICALL
Java_com_zenvitia_mu_MuActivity_nativeKeyboardEvent(JNIEnv *env, jclass cls, jint what) {
    stub_log(env, "MuEngine", "nativeKeyboardEvent", what);
}

JNIEXPORT void JNICALL
Java_com_zenvitia_mu_MuActivity_nativeImeCover(JNIEnv *env, jclass cls, jint px) {
    stub_log(env, "MuEngine", "nativeImeCover", px);
}
