/*
 * Stand-in for the decoders of the native audio engine libNativeAudio: the natives of
 * com.galtario.iblib.ndk.IBDecoder and com.galtario.iblib.ndk.IBMPEGTSDecoder. Nothing is decoded: a
 * WAV stream passes through as it is, every byte offered counts as processed, and the content length
 * is the whole file's size read from the RIFF header of the first chunk (0 while unknown).
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

typedef struct {
    int first_seen;
} pass_decoder;

static jlong decoder_initialize(void) {
    return (jlong) (intptr_t) calloc(1, sizeof(pass_decoder));
}

static jobject decoder_process(JNIEnv *env, jlong handle, jbyteArray bytes, jint length) {
    pass_decoder *d = (pass_decoder *) (intptr_t) handle;
    jclass cls = (*env)->FindClass(env, "com/galtario/iblib/ndk/IBDecoderResult");
    if (cls == NULL) return NULL;
    jmethodID init = (*env)->GetMethodID(env, cls, "<init>", "([BIII)V");
    if (init == NULL) return NULL;

    if (bytes == NULL || length <= 0)
        return (*env)->NewObject(env, cls, init, (jbyteArray) NULL, 0, 0, 0);
    jsize size = (*env)->GetArrayLength(env, bytes);
    if (length > size) length = size;

    jbyte *buf = malloc((size_t) length);
    if (buf == NULL) return NULL;
    (*env)->GetByteArrayRegion(env, bytes, 0, length, buf);

    jint contentLength = 0;
    if (d != NULL && !d->first_seen) {
        d->first_seen = 1;
        if (length >= 8 && memcmp(buf, "RIFF", 4) == 0) {
            const unsigned char *b = (const unsigned char *) buf;
            unsigned long riff = b[4] | (b[5] << 8) | (b[6] << 16) | ((unsigned long) b[7] << 24);
            contentLength = riff > 0x7FFFFFF7UL ? 0x7FFFFFFF : (jint) (riff + 8);
        }
    }

    jbyteArray out = (*env)->NewByteArray(env, length);
    if (out != NULL) (*env)->SetByteArrayRegion(env, out, 0, length, buf);
    free(buf);
    if (out == NULL) return NULL;
    return (*env)->NewObject(env, cls, init, out, length, length, contentLength);
}

static void decoder_free(jlong handle) {
    free((void *) (intptr_t) handle);
}

JNIEXPORT jlong JNICALL Java_com_galtario_iblib_ndk_IBDecoder_Initialize(JNIEnv *env, jobject self) {
    (void) env; (void) self;
    return decoder_initialize();
}

JNIEXPORT jobject JNICALL Java_com_galtario_iblib_ndk_IBDecoder_Process(JNIEnv *env, jobject self, jlong handle, jbyteArray bytes, jint length) {
    (void) self;
    return decoder_process(env, handle, bytes, length);
}

JNIEXPORT void JNICALL Java_com_galtario_iblib_ndk_IBDecoder_Free(JNIEnv *env, jobject self, jlong handle) {
    (void) env; (void) self;
    decoder_free(handle);
}

JNIEXPORT jlong JNICALL Java_com_galtario_iblib_ndk_IBMPEGTSDecoder_Initialize(JNIEnv *env, jobject self) {
    (void) env; (void) self;
    return decoder_initialize();
}

JNIEXPORT jobject JNICALL Java_com_galtario_iblib_ndk_IBMPEGTSDecoder_Process(JNIEnv *env, jobject self, jlong handle, jbyteArray bytes, jint length) {
    (void) self;
    return decoder_process(env, handle, bytes, length);
}

JNIEXPORT void JNICALL Java_com_galtario_iblib_ndk_IBMPEGTSDecoder_Free(JNIEnv *env, jobject self, jlong handle) {
    (void) env; (void) self;
    decoder_free(handle);
}
