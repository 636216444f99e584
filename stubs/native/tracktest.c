/*
 * Stand-in for the file checks of the native audio engine libNativeAudio: NativePlayer.TestTrack and
 * NativePlayer.DetectSilence (com.galtario.iblib.ndk). Both read a WAV file, a file: URL or an http://
 * URL on a loopback host. TestTrack answers from the header; DetectSilence scans the samples for the
 * leading and trailing silence.
 */
#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <string.h>

#include "nativeaudio.h"

/* Samples below this share of full scale (about -60 dB) count as silence. */
#define SILENCE_LEVEL 0.001

JNIEXPORT jobject JNICALL Java_com_galtario_iblib_ndk_NativePlayer_TestTrack(JNIEnv *env, jobject self, jstring jurl) {
    (void) self;
    jclass cls = (*env)->FindClass(env, "com/galtario/iblib/ndk/TrackTestResult");
    if (cls == NULL) return NULL;
    jmethodID init = (*env)->GetMethodID(env, cls, "<init>", "(ZLjava/lang/String;DI)V");
    if (init == NULL) return NULL;

    const char *url = jurl ? (*env)->GetStringUTFChars(env, jurl, NULL) : NULL;
    na_source src;
    na_wav wav;
    char msg[512];
    int code = na_source_open(&src, url, NULL, msg, sizeof msg);
    if (code == SP_SUCCESS) code = na_wav_read(&src, &wav, msg, sizeof msg);
    na_source_close(&src);
    if (url) (*env)->ReleaseStringUTFChars(env, jurl, url);

    jstring jmsg = (*env)->NewStringUTF(env, msg);
    if (code != SP_SUCCESS)
        return (*env)->NewObject(env, cls, init, JNI_FALSE, jmsg, (jdouble) -1, (jint) -1);
    return (*env)->NewObject(env, cls, init, JNI_TRUE, jmsg, (jdouble) wav.duration, (jint) wav.sample_rate);
}

/* Loudest sample of one frame as a share of full scale, or -1 when the sample format is not known. */
static double frame_level(const unsigned char *f, const na_wav *w) {
    int bytes = w->bits / 8;
    double peak = 0;
    for (int c = 0; c < w->channels; c++) {
        const unsigned char *p = f + c * bytes;
        double v;
        if (w->format == 3 && bytes == 4) {
            float x;
            memcpy(&x, p, 4);
            v = x;
        } else if (w->format == 1 && bytes == 1) {
            v = (p[0] - 128) / 128.0;
        } else if (w->format == 1 && bytes >= 2 && bytes <= 4) {
            uint32_t x = 0;
            for (int i = 0; i < bytes; i++) x |= (uint32_t) p[i] << (8 * (4 - bytes + i));
            v = (int32_t) x / 2147483648.0;
        } else {
            return -1;
        }
        if (fabs(v) > peak) peak = fabs(v);
    }
    return peak;
}

JNIEXPORT jobject JNICALL Java_com_galtario_iblib_ndk_NativePlayer_DetectSilence(JNIEnv *env, jobject self, jstring jpath) {
    (void) self;
    jclass cls = (*env)->FindClass(env, "com/galtario/iblib/ndk/DetectedSilence");
    if (cls == NULL) return NULL;
    jmethodID init = (*env)->GetMethodID(env, cls, "<init>", "(DDD)V");
    if (init == NULL) return NULL;

    const char *path = jpath ? (*env)->GetStringUTFChars(env, jpath, NULL) : NULL;
    na_source src;
    na_wav w;
    char msg[512];
    int code = na_source_open(&src, path, NULL, msg, sizeof msg);
    if (path) (*env)->ReleaseStringUTFChars(env, jpath, path);
    if (code == SP_SUCCESS) code = na_wav_read(&src, &w, msg, sizeof msg);
    if (code != SP_SUCCESS) {
        na_source_close(&src);
        return NULL;    /* DetectSilencePositionTask reports null as a failed detection */
    }

    /* start: where the sound begins; end: where it stops; both in seconds from the beginning. */
    double start = 0, end = w.duration;
    int frame = w.block_align > 0 ? w.block_align : w.channels * (w.bits / 8);
    if (frame > 0 && w.channels > 0 && w.bits >= 8 && w.sample_rate > 0) {
        unsigned char buf[65536];
        long long frames = w.data_size / frame, index = 0, first = -1, last = -1;
        int keep = 0, known = 1;
        while (index < frames && known) {
            long r = na_source_read(&src, buf + keep, (long) sizeof buf - keep);
            if (r <= 0) break;
            int have = keep + (int) r, off = 0;
            for (; off + frame <= have && index < frames; off += frame, index++) {
                double level = frame_level(buf + off, &w);
                if (level < 0) { known = 0; break; }
                if (level >= SILENCE_LEVEL) {
                    if (first < 0) first = index;
                    last = index;
                }
            }
            keep = have - off;
            memmove(buf, buf + off, (size_t) keep);
        }
        if (known && first >= 0) {
            start = (double) first / w.sample_rate;
            end = (double) (last + 1) / w.sample_rate;
        }
    }
    na_source_close(&src);
    return (*env)->NewObject(env, cls, init, (jdouble) w.duration, (jdouble) start, (jdouble) end);
}
