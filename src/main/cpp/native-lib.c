/*
 * native-lib: JniInterface.hashJNI, the 32-bit hash that ties a headphone's BLE advertisement to its classic
 * Bluetooth address (input: MAC[6] + product id[2] + "RHA").
 * The original algorithm is not in the repository: this is the project's own, FNV-1a (32 bit).
 */
#include <jni.h>
#include <stdint.h>

JNIEXPORT jint JNICALL
Java_com_taltetix_rhaconnect_jni_JniInterface_hashJNI(JNIEnv *env, jobject thiz, jbyteArray data, jint size) {
    (void) thiz;
    if (data == NULL) {
        return 0;
    }
    jsize length = (*env)->GetArrayLength(env, data);
    if (size < length) {
        length = size;
    }
    jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
    uint32_t hash = 2166136261u;
    for (jsize i = 0; i < length; i++) {
        hash ^= (uint8_t) bytes[i];
        hash *= 16777619u;
    }
    (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
    return (jint) hash;
}
