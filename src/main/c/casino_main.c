#include <jni.h>
#include <stdint.h>

/* The game's native library: the address of a direct buffer, for the engine to read pixels from. */
JNIEXPORT jlong JNICALL
Java_com_valtavik_utils_JNIUtility_getDirectBufferAddress(JNIEnv *env, jclass cls, jobject buffer) {
    (void) cls;
    return (jlong) (intptr_t) (*env)->GetDirectBufferAddress(env, buffer);
}
