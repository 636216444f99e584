/*
 * Stand-in for the native audio engine libNativeAudio: the player natives of
 * com.galtario.iblib.ndk.NativePlayer, which Player drives. No sound is made. Open and OpenTransition
 * read the WAV stream or file they are given (the stream goes on being read into a buffer file under
 * the temp folder), and a clock keeps the position while playing. UpdateStatus reports the state the
 * way Player reads it: isOpening, isWaitingForBuffering and isOboeStarted are states; isOpened,
 * isOpenFailed, isDownloadFinished, connectionLost, isEOF and isTransitioned (and their transition
 * twins) are events, reported once. Positions come in and go out in milliseconds. The settings calls
 * are kept as given; nothing is read back from them but the playback rate, which scales the clock
 * (the tests read them through their Engine.settings).
 * Whether a path is streamed or read as a file is taken from the path itself (http://, file: or a
 * plain path), not from isDownloaded, which Player's two open paths fill with opposite meanings.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sys/socket.h>
#include <sys/stat.h>
#include <time.h>
#include <unistd.h>

#include "nativeaudio.h"

#define SUPERPOWERED_DIRECTORY "/SuperpoweredAAP"
#define EQ_BANDS 32

enum { ST_OPENING = 1, ST_OPENED, ST_FAILED };

typedef struct track {
    struct track *next_dead;
    char *file_path;            /* buffer file of a stream, or the local file itself */
    float replay_gain;
    int status, code;
    char msg[256];
    na_wav wav;
    long long total, received;  /* bytes of the whole stream */
    int finished;               /* every byte is in */
    int ev_opened, ev_failed, ev_finished, ev_lost;
    int cancel, orphan;
    int has_thread;
    pthread_t thread;
    double silence[3];          /* as SetSilence gave it, for GetSilence */
    na_source src;
} track;

static struct {
    pthread_mutex_t lock;
    track *primary, *transition, *dead;
    /* clock of the primary track */
    int playing, waiting;
    double pos_ms, started_ms, rate;
    /* events */
    int eof, transitioned, transition_requested;
    int carry_opened, carry_finished, carry_lost;
    /* engine and settings, kept as given */
    int oboe_started, foreground, bit_perfect, sample_rate, frames, low_latency, engine_mono;
    int mute, mono, ducking, replay_gain_enabled, eq_enabled, crossfade, gapless, trim_gapless;
    float volume, preamp, eq_freq[EQ_BANDS], eq_gain[EQ_BANDS];
    int eq_count;
    double crossfade_seconds, sleep_timer;
    char temp_folder[4096];
    unsigned seq;
} g = { .lock = PTHREAD_MUTEX_INITIALIZER, .rate = 1.0, .volume = 1.0f, .foreground = 1 };

static double now_ms(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return ts.tv_sec * 1000.0 + ts.tv_nsec / 1e6;
}

static void lock(void) { pthread_mutex_lock(&g.lock); }

static void push_dead(track *t) {
    if (t == NULL) return;
    t->next_dead = g.dead;
    g.dead = t;
}

/* Stops a track's reading. An opening track is only marked: its opener frees it. */
static void close_track(track *t) {
    lock();
    t->cancel = 1;
    int opening = t->status == ST_OPENING;
    if (opening) t->orphan = 1;
    else if (t->src.fd >= 0 && t->src.is_http) shutdown(t->src.fd, SHUT_RDWR);
    pthread_mutex_unlock(&g.lock);
    if (opening) return;
    if (t->has_thread) pthread_join(t->thread, NULL);
    na_source_close(&t->src);
    free(t->file_path);
    free(t);
}

/* Unlocks, then closes the tracks dropped while locked (their reading threads take the lock). */
static void unlock_reap(void) {
    track *d = g.dead;
    g.dead = NULL;
    pthread_mutex_unlock(&g.lock);
    while (d) {
        track *next = d->next_dead;
        close_track(d);
        d = next;
    }
}

static int has_events(const track *t) {
    return t->ev_opened || t->ev_failed || t->ev_finished || t->ev_lost;
}

static double duration_ms(const track *t) {
    return t->wav.duration * 1000.0;
}

static double buffered_ms(const track *t) {
    if (t->finished) return duration_ms(t);
    double bytes = (double) (t->received - t->wav.data_offset);
    return bytes > 0 ? bytes * 1000.0 / t->wav.byte_rate : 0;
}

static float buffer_fraction(const track *t) {
    if (t == NULL || t->status != ST_OPENED) return 0;
    if (t->finished) return 1;
    if (t->total <= 0) return 0;
    double f = (double) t->received / (double) t->total;
    return (float) (f > 1 ? 1 : f);
}

/* The transition track takes over: it plays from its start and isTransitioned is reported. */
static void swap(double now) {
    track *n = g.transition;
    push_dead(g.primary);
    g.carry_opened |= n->ev_opened;
    g.carry_finished |= n->ev_finished;
    g.carry_lost |= n->ev_lost;
    n->ev_opened = n->ev_finished = n->ev_lost = 0;
    g.primary = n;
    g.transition = NULL;
    g.transition_requested = 0;
    g.pos_ms = 0;
    g.started_ms = now;
    g.playing = 1;
    g.waiting = 0;
    g.eof = 0;
    g.transitioned = 1;
}

/*
 * Moves the clock on. Playing never passes the bytes read so far (isWaitingForBuffering). At the end
 * of a fully read track an opened transition takes over, else isEOF is reported and playing stops. A
 * take-over waits until the old track's events have been reported.
 */
static void tick(double now) {
    track *p = g.primary, *x = g.transition;
    int can_swap = x && x->status == ST_OPENED && (p == NULL || !has_events(p));

    if (g.transition_requested && can_swap) { swap(now); return; }
    if (p == NULL || p->status != ST_OPENED || !g.playing) { g.waiting = 0; return; }

    double pos = g.pos_ms + (now - g.started_ms) * g.rate, end = duration_ms(p);
    g.started_ms = now;
    g.waiting = 0;
    if (pos >= end && p->finished) {
        g.pos_ms = end;
        if (x && x->status == ST_OPENED) {
            if (can_swap) swap(now);
            return;
        }
        g.playing = 0;
        g.eof = 1;
        return;
    }
    double avail = buffered_ms(p);
    if (pos > avail) { pos = avail; g.waiting = 1; }
    g.pos_ms = pos;
}

static void *read_stream(void *arg) {
    track *t = arg;
    char chunk[65536];
    for (;;) {
        long n = na_source_read(&t->src, chunk, sizeof chunk);
        lock();
        if (t->cancel) { pthread_mutex_unlock(&g.lock); break; }
        t->received = t->src.body_read;
        if (n > 0) { pthread_mutex_unlock(&g.lock); continue; }
        if (n < 0 || (t->src.content_length >= 0 && t->src.body_read < t->src.content_length)) {
            t->ev_lost = 1;
        } else {
            t->finished = 1;
            t->total = t->received;
            t->ev_finished = 1;
        }
        pthread_mutex_unlock(&g.lock);
        break;
    }
    lock();
    if (t->src.fd >= 0) close(t->src.fd);
    t->src.fd = -1;
    pthread_mutex_unlock(&g.lock);
    if (t->src.tee_fd >= 0) close(t->src.tee_fd);
    t->src.tee_fd = -1;
    return NULL;
}

/* A new buffer file under <temp folder>/SuperpoweredAAP, which Player clears on start. */
static char *new_buffer_file(const char *folder, unsigned seq, int *fd) {
    char *dir = NULL, *path = NULL;
    if (asprintf(&dir, "%s%s", *folder ? folder : "/tmp", SUPERPOWERED_DIRECTORY) < 0) return NULL;
    mkdir(*folder ? folder : "/tmp", 0777);
    mkdir(dir, 0777);
    if (asprintf(&path, "%s/stream-%d-%u.wav", dir, (int) getpid(), seq) < 0) path = NULL;
    free(dir);
    if (path == NULL) return NULL;
    *fd = open(path, O_WRONLY | O_CREAT | O_TRUNC | O_CLOEXEC, 0666);
    if (*fd < 0) { free(path); return NULL; }
    return path;
}

static jboolean open_track(JNIEnv *env, int is_transition, jstring jpath, jfloat replay_gain, jstring juser_agent) {
    track *t = calloc(1, sizeof *t);
    if (t == NULL) return JNI_FALSE;
    t->status = ST_OPENING;
    t->replay_gain = replay_gain;
    t->src.fd = t->src.tee_fd = -1;

    char folder[sizeof g.temp_folder];
    lock();
    track **slot = is_transition ? &g.transition : &g.primary;
    push_dead(*slot);
    *slot = t;
    if (!is_transition) {
        /* A new track drops the old one, its pending events and any prepared transition. */
        push_dead(g.transition);
        g.transition = NULL;
        g.playing = g.waiting = 0;
        g.pos_ms = 0;
        g.eof = g.transitioned = 0;
    }
    g.transition_requested = 0;
    g.carry_opened = g.carry_finished = g.carry_lost = 0;
    memcpy(folder, g.temp_folder, sizeof folder);
    unsigned seq = ++g.seq;
    unlock_reap();

    const char *path = jpath ? (*env)->GetStringUTFChars(env, jpath, NULL) : NULL;
    const char *ua = juser_agent ? (*env)->GetStringUTFChars(env, juser_agent, NULL) : NULL;
    char msg[sizeof t->msg], *file_path = NULL;
    int code = na_source_open(&t->src, path, ua, msg, sizeof msg);
    if (code == SP_SUCCESS) {
        if (t->src.is_http) {
            file_path = new_buffer_file(folder, seq, &t->src.tee_fd);
        } else {
            const char *local = path;
            if (strncasecmp(local, "file://", 7) == 0) local += 7;
            else if (strncasecmp(local, "file:", 5) == 0) local += 5;
            file_path = strdup(local);
        }
        code = na_wav_read(&t->src, &t->wav, msg, sizeof msg);
    }
    if (path) (*env)->ReleaseStringUTFChars(env, jpath, path);
    if (ua) (*env)->ReleaseStringUTFChars(env, juser_agent, ua);

    lock();
    if (t->orphan) {
        /* replaced or cancelled while opening */
        pthread_mutex_unlock(&g.lock);
        na_source_close(&t->src);
        free(file_path);
        free(t);
        return JNI_FALSE;
    }
    if (code != SP_SUCCESS) {
        t->status = ST_FAILED;
        t->code = code;
        snprintf(t->msg, sizeof t->msg, "%s", msg);
        t->ev_failed = 1;
        na_source_close(&t->src);
        if (t->src.is_http && file_path) unlink(file_path);
        if (!t->src.is_http) t->file_path = file_path;
        else free(file_path);
        pthread_mutex_unlock(&g.lock);
        return JNI_FALSE;
    }
    t->file_path = file_path;
    t->status = ST_OPENED;
    t->ev_opened = 1;
    t->received = t->src.body_read;
    t->total = t->src.content_length >= 0 ? t->src.content_length : t->wav.data_offset + t->wav.data_size;
    if (!t->src.is_http) {
        t->finished = 1;
        na_source_close(&t->src);
    } else if (pthread_create(&t->thread, NULL, read_stream, t) == 0) {
        t->has_thread = 1;
    } else {
        t->ev_lost = 1;
    }
    pthread_mutex_unlock(&g.lock);
    return JNI_TRUE;
}

/* ---- open, play, seek ---- */

JNIEXPORT jboolean JNICALL Java_com_galtario_iblib_ndk_NativePlayer_Open(JNIEnv *env, jobject self, jstring path, jfloat replayGain, jstring userAgent, jboolean isDownloaded) {
    (void) self; (void) isDownloaded;
    return open_track(env, 0, path, replayGain, userAgent);
}

JNIEXPORT jboolean JNICALL Java_com_galtario_iblib_ndk_NativePlayer_OpenTransition(JNIEnv *env, jobject self, jstring path, jfloat replayGain, jstring userAgent, jboolean isDownloaded) {
    (void) self; (void) isDownloaded;
    return open_track(env, 1, path, replayGain, userAgent);
}

JNIEXPORT void JNICALL Java_com_galtario_iblib_ndk_NativePlayer_Play(JNIEnv *env, jobject self) {
    (void) env; (void) self;
    lock();
    double now = now_ms();
    tick(now);
    g.oboe_started = 1;
    track *p = g.primary;
    if (p && p->status == ST_OPENED && !g.playing) {
        if (p->finished && g.pos_ms >= duration_ms(p)) g.pos_ms = 0;   /* play at the end starts again */
        g.playing = 1;
        g.started_ms = now;
    }
    unlock_reap();
}

JNIEXPORT void JNICALL Java_com_galtario_iblib_ndk_NativePlayer_Pause(JNIEnv *env, jobject self) {
    (void) env; (void) self;
    lock();
    tick(now_ms());
    g.playing = 0;
    g.waiting = 0;
    unlock_reap();
}

/* Player passes milliseconds (Player.setPosition takes a position in ms and hands it on unchanged). */
JNIEXPORT void JNICALL Java_com_galtario_iblib_ndk_NativePlayer_SetPosition(JNIEnv *env, jobject self, jdouble ms) {
    (void) env; (void) self;
    lock();
    double now = now_ms();
    tick(now);
    track *p = g.primary;
    if (p && p->status == ST_OPENED) {
        double end = duration_ms(p);
        g.pos_ms = ms < 0 ? 0 : (ms > end ? end : ms);
        g.started_ms = now;
    }
    unlock_reap();
}

JNIEXPORT void JNICALL Java_com_galtario_iblib_ndk_NativePlayer_PlayTransition(JNIEnv *env, jobject self) {
    (void) env; (void) self;
    lock();
    g.transition_requested = 1;
    tick(now_ms());
    unlock_reap();
}

JNIEXPORT void JNICALL Java_com_galtario_iblib_ndk_NativePlayer_CancelTransition(JNIEnv *env, jobject self) {
    (void) env; (void) self;
    lock();
    push_dead(g.transition);
    g.transition = NULL;
    g.transition_requested = 0;
    g.carry_opened = g.carry_finished = g.carry_lost = 0;
    unlock_reap();
}

/* Transitions take over at once here, so one is "playing" only between PlayTransition and the take-over. */
JNIEXPORT jboolean JNICALL Java_com_galtario_iblib_ndk_NativePlayer_IsTransitionPlayerPlaying(JNIEnv *env, jobject self) {
    (void) env; (void) self;
    lock();
    jboolean r = g.transition_requested && g.transition && g.transition->status == ST_OPENED;
    pthread_mutex_unlock(&g.lock);
    return r;
}

/* ---- status ---- */

static void set_z(JNIEnv *env, jobject o, jclass c, const char *name, int v) {
    jfieldID f = (*env)->GetFieldID(env, c, name, "Z");
    if (f) (*env)->SetBooleanField(env, o, f, v ? JNI_TRUE : JNI_FALSE);
    else (*env)->ExceptionClear(env);
}

static void set_i(JNIEnv *env, jobject o, jclass c, const char *name, jint v) {
    jfieldID f = (*env)->GetFieldID(env, c, name, "I");
    if (f) (*env)->SetIntField(env, o, f, v);
    else (*env)->ExceptionClear(env);
}

static void set_j(JNIEnv *env, jobject o, jclass c, const char *name, jlong v) {
    jfieldID f = (*env)->GetFieldID(env, c, name, "J");
    if (f) (*env)->SetLongField(env, o, f, v);
    else (*env)->ExceptionClear(env);
}

static void set_f(JNIEnv *env, jobject o, jclass c, const char *name, jfloat v) {
    jfieldID f = (*env)->GetFieldID(env, c, name, "F");
    if (f) (*env)->SetFloatField(env, o, f, v);
    else (*env)->ExceptionClear(env);
}

static void set_s(JNIEnv *env, jobject o, jclass c, const char *name, const char *v) {
    jfieldID f = (*env)->GetFieldID(env, c, name, "Ljava/lang/String;");
    if (f == NULL) { (*env)->ExceptionClear(env); return; }
    jstring s = v ? (*env)->NewStringUTF(env, v) : NULL;
    (*env)->SetObjectField(env, o, f, s);
    if (s) (*env)->DeleteLocalRef(env, s);
}

JNIEXPORT jobject JNICALL Java_com_galtario_iblib_ndk_NativePlayer_UpdateStatus(JNIEnv *env, jobject self) {
    (void) self;
    jclass c = (*env)->FindClass(env, "com/galtario/iblib/ndk/NativeAudioState");
    if (c == NULL) return NULL;
    jmethodID init = (*env)->GetMethodID(env, c, "<init>", "()V");
    if (init == NULL) return NULL;

    struct {
        int opening, opened, open_failed, download_finished, connection_lost, code;
        int t_opening, t_opened, t_open_failed, t_download_finished, t_connection_lost, t_code;
        int playing, eof, transitioned, waiting, oboe;
        float buffer, t_buffer, percent;
        long long duration_s, position_ms;
        char msg[256], t_msg[256];
        char *file, *t_file;
    } s;
    memset(&s, 0, sizeof s);

    lock();
    tick(now_ms());
    track *p = g.primary, *x = g.transition;
    if (p) {
        s.opening = p->status == ST_OPENING;
        s.opened = p->ev_opened;
        s.open_failed = p->ev_failed;
        s.download_finished = p->ev_finished;
        s.connection_lost = p->ev_lost;
        p->ev_opened = p->ev_failed = p->ev_finished = p->ev_lost = 0;
        if (p->status == ST_FAILED) {
            s.code = p->code;
            snprintf(s.msg, sizeof s.msg, "%s", p->msg);
        }
        s.buffer = buffer_fraction(p);
        s.file = p->file_path ? strdup(p->file_path) : NULL;
        if (p->status == ST_OPENED) {
            double end = duration_ms(p), pos = g.pos_ms < end ? g.pos_ms : end;
            s.duration_s = (long long) p->wav.duration;
            s.position_ms = (long long) pos;
            s.percent = end > 0 ? (float) (pos / end) : 0;
        }
    }
    s.t_opened = g.carry_opened;
    s.t_download_finished = g.carry_finished;
    s.t_connection_lost = g.carry_lost;
    if ((g.carry_opened || g.carry_finished) && p) s.t_file = p->file_path ? strdup(p->file_path) : NULL;
    g.carry_opened = g.carry_finished = g.carry_lost = 0;
    if (x) {
        s.t_opening = x->status == ST_OPENING;
        s.t_opened |= x->ev_opened;
        s.t_open_failed = x->ev_failed;
        s.t_download_finished |= x->ev_finished;
        s.t_connection_lost |= x->ev_lost;
        x->ev_opened = x->ev_failed = x->ev_finished = x->ev_lost = 0;
        if (x->status == ST_FAILED) {
            s.t_code = x->code;
            snprintf(s.t_msg, sizeof s.t_msg, "%s", x->msg);
        }
        s.t_buffer = buffer_fraction(x);
        free(s.t_file);
        s.t_file = x->file_path ? strdup(x->file_path) : NULL;
    }
    s.playing = g.playing;
    s.waiting = g.waiting;
    s.eof = g.eof;
    s.transitioned = g.transitioned;
    s.oboe = g.oboe_started;
    g.eof = g.transitioned = 0;
    unlock_reap();

    jobject o = (*env)->NewObject(env, c, init);
    if (o != NULL) {
        set_z(env, o, c, "isEOF", s.eof);
        set_z(env, o, c, "isOpening", s.opening);
        set_z(env, o, c, "isOpened", s.opened);
        set_z(env, o, c, "isDownloadFinished", s.download_finished);
        set_z(env, o, c, "isOpenFailed", s.open_failed);
        set_z(env, o, c, "isTransitioning", 0);
        set_i(env, o, c, "statusCode", s.code);
        set_s(env, o, c, "statusCodeMessage", s.msg);
        set_f(env, o, c, "bufferEndPercent", s.buffer);
        set_s(env, o, c, "filePath", s.file);
        set_s(env, o, c, "transitionFilePath", s.t_file);
        set_z(env, o, c, "isPlaying", s.playing);
        set_j(env, o, c, "durationSeconds", s.duration_s);
        set_j(env, o, c, "positionMilliseconds", s.position_ms);
        set_j(env, o, c, "displayPositionSeconds", s.position_ms / 1000);
        set_f(env, o, c, "displayPositionPercentage", s.percent);
        set_z(env, o, c, "isTransitionOpening", s.t_opening);
        set_z(env, o, c, "isTransitionOpened", s.t_opened);
        set_z(env, o, c, "isTransitionDownloadFinished", s.t_download_finished);
        set_z(env, o, c, "isTransitionOpenFailed", s.t_open_failed);
        set_i(env, o, c, "transitionStatusCode", s.t_code);
        set_s(env, o, c, "transitionStatusCodeMessage", s.t_msg);
        set_f(env, o, c, "transitionBufferEndPercent", s.t_buffer);
        set_z(env, o, c, "isTransitioned", s.transitioned);
        set_z(env, o, c, "isWaitingForBuffering", s.waiting);
        set_z(env, o, c, "connectionLost", s.connection_lost);
        set_z(env, o, c, "transitionConnectionLost", s.t_connection_lost);
        set_z(env, o, c, "isOboeStarted", s.oboe);
    }
    free(s.file);
    free(s.t_file);
    return o;
}

JNIEXPORT jstring JNICALL Java_com_galtario_iblib_ndk_NativePlayer_GetBufferPath(JNIEnv *env, jobject self) {
    (void) self;
    lock();
    char *path = g.primary && g.primary->file_path ? strdup(g.primary->file_path) : NULL;
    pthread_mutex_unlock(&g.lock);
    jstring r = path ? (*env)->NewStringUTF(env, path) : NULL;
    free(path);
    return r;
}

/* The reading thread keeps the progress; there is nothing to pull. */
JNIEXPORT void JNICALL Java_com_galtario_iblib_ndk_NativePlayer_UpdateDownloadProgress(JNIEnv *env, jobject self) {
    (void) env; (void) self;
}

/* ---- silence trim, kept for GetSilence: rollForward/rollBack true is the transition track ---- */

JNIEXPORT void JNICALL Java_com_galtario_iblib_ndk_NativePlayer_SetSilence(JNIEnv *env, jobject self, jboolean rollForward, jdouble duration, jdouble start, jdouble end) {
    (void) env; (void) self;
    lock();
    track *t = rollForward ? g.transition : g.primary;
    if (t) {
        t->silence[0] = duration;
        t->silence[1] = start;
        t->silence[2] = end;
    }
    pthread_mutex_unlock(&g.lock);
}

JNIEXPORT jobject JNICALL Java_com_galtario_iblib_ndk_NativePlayer_GetSilence(JNIEnv *env, jobject self, jboolean rollBack) {
    (void) self;
    double v[3] = { 0, 0, 0 };
    lock();
    track *t = rollBack ? g.transition : g.primary;
    if (t) memcpy(v, t->silence, sizeof v);
    pthread_mutex_unlock(&g.lock);
    jclass c = (*env)->FindClass(env, "com/galtario/iblib/ndk/DetectedSilence");
    if (c == NULL) return NULL;
    jmethodID init = (*env)->GetMethodID(env, c, "<init>", "(DDD)V");
    if (init == NULL) return NULL;
    return (*env)->NewObject(env, c, init, v[0], v[1], v[2]);
}

/* ---- engine ---- */

static void drop_tracks(void) {
    push_dead(g.primary);
    push_dead(g.transition);
    g.primary = g.transition = NULL;
    g.playing = g.waiting = 0;
    g.pos_ms = 0;
    g.eof = g.transitioned = g.transition_requested = 0;
    g.carry_opened = g.carry_finished = g.carry_lost = 0;
}

JNIEXPORT void JNICALL Java_com_galtario_iblib_ndk_NativePlayer_NativeAudio(JNIEnv *env, jobject self, jint optimalSampleRate, jint optimalNumberFrames, jboolean isLowLatency, jboolean isMono) {
    (void) env; (void) self;
    lock();
    drop_tracks();
    g.sample_rate = optimalSampleRate;
    g.frames = optimalNumberFrames;
    g.low_latency = isLowLatency;
    g.engine_mono = isMono;
    g.oboe_started = 1;
    unlock_reap();
}

JNIEXPORT void JNICALL Java_com_galtario_iblib_ndk_NativePlayer_Cleanup(JNIEnv *env, jobject self) {
    (void) env; (void) self;
    lock();
    drop_tracks();
    g.oboe_started = 0;
    unlock_reap();
}

JNIEXPORT jboolean JNICALL Java_com_galtario_iblib_ndk_NativePlayer_HasNEON(JNIEnv *env, jobject self) {
    (void) env; (void) self;
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_galtario_iblib_ndk_NativePlayer_onBackground(JNIEnv *env, jobject self) {
    (void) env; (void) self;
    lock(); g.foreground = 0; pthread_mutex_unlock(&g.lock);
}

JNIEXPORT void JNICALL Java_com_galtario_iblib_ndk_NativePlayer_onForeground(JNIEnv *env, jobject self) {
    (void) env; (void) self;
    lock(); g.foreground = 1; g.oboe_started = 1; pthread_mutex_unlock(&g.lock);
}

JNIEXPORT void JNICALL Java_com_galtario_iblib_ndk_NativePlayer_StopAudioIO(JNIEnv *env, jobject self) {
    (void) env; (void) self;
    lock(); g.oboe_started = 0; pthread_mutex_unlock(&g.lock);
}

JNIEXPORT void JNICALL Java_com_galtario_iblib_ndk_NativePlayer_RestartAudioEngine(JNIEnv *env, jobject self, jboolean bitPerfect) {
    (void) env; (void) self;
    lock(); g.bit_perfect = bitPerfect; g.oboe_started = 1; pthread_mutex_unlock(&g.lock);
}

JNIEXPORT void JNICALL Java_com_galtario_iblib_ndk_NativePlayer_SetSampleRate(JNIEnv *env, jobject self, jint sampleRate, jboolean hasBitPerfectHardware) {
    (void) env; (void) self;
    lock(); g.sample_rate = sampleRate; g.bit_perfect = hasBitPerfectHardware; pthread_mutex_unlock(&g.lock);
}

JNIEXPORT void JNICALL Java_com_galtario_iblib_ndk_NativePlayer_SetTempFolder(JNIEnv *env, jobject self, jstring folder) {
    (void) self;
    const char *f = folder ? (*env)->GetStringUTFChars(env, folder, NULL) : NULL;
    lock();
    snprintf(g.temp_folder, sizeof g.temp_folder, "%s", f ? f : "");
    pthread_mutex_unlock(&g.lock);
    if (f) (*env)->ReleaseStringUTFChars(env, folder, f);
}

/* The clock is moved on at the old rate before the new one applies. */
JNIEXPORT void JNICALL Java_com_galtario_iblib_ndk_NativePlayer_SetPlaybackRate(JNIEnv *env, jobject self, jdouble playbackRate) {
    (void) env; (void) self;
    lock();
    tick(now_ms());
    g.rate = playbackRate > 0 ? playbackRate : 0;
    unlock_reap();
}

/* ---- settings, kept as given ---- */

JNIEXPORT void JNICALL Java_com_galtario_iblib_ndk_NativePlayer_Mute(JNIEnv *env, jobject self, jboolean isMuted) {
    (void) env; (void) self;
    lock(); g.mute = isMuted; pthread_mutex_unlock(&g.lock);
}

JNIEXPORT void JNICALL Java_com_galtario_iblib_ndk_NativePlayer_Mono(JNIEnv *env, jobject self, jboolean isMono) {
    (void) env; (void) self;
    lock(); g.mono = isMono; pthread_mutex_unlock(&g.lock);
}

JNIEXPORT void JNICALL Java_com_galtario_iblib_ndk_NativePlayer_SetVolume(JNIEnv *env, jobject self, jfloat volume) {
    (void) env; (void) self;
    lock(); g.volume = volume; pthread_mutex_unlock(&g.lock);
}

JNIEXPORT void JNICALL Java_com_galtario_iblib_ndk_NativePlayer_SetDucking(JNIEnv *env, jobject self, jboolean enable) {
    (void) env; (void) self;
    lock(); g.ducking = enable; pthread_mutex_unlock(&g.lock);
}

JNIEXPORT void JNICALL Java_com_galtario_iblib_ndk_NativePlayer_EnableReplayGain(JNIEnv *env, jobject self, jboolean enable) {
    (void) env; (void) self;
    lock(); g.replay_gain_enabled = enable; pthread_mutex_unlock(&g.lock);
}

JNIEXPORT void JNICALL Java_com_galtario_iblib_ndk_NativePlayer_SetCrossfade(JNIEnv *env, jobject self, jboolean crossfade) {
    (void) env; (void) self;
    lock(); g.crossfade = crossfade; pthread_mutex_unlock(&g.lock);
}

JNIEXPORT void JNICALL Java_com_galtario_iblib_ndk_NativePlayer_SetGapless(JNIEnv *env, jobject self, jboolean gapless) {
    (void) env; (void) self;
    lock(); g.gapless = gapless; pthread_mutex_unlock(&g.lock);
}

JNIEXPORT void JNICALL Java_com_galtario_iblib_ndk_NativePlayer_SetTrimGapless(JNIEnv *env, jobject self, jboolean trimGapless) {
    (void) env; (void) self;
    lock(); g.trim_gapless = trimGapless; pthread_mutex_unlock(&g.lock);
}

JNIEXPORT void JNICALL Java_com_galtario_iblib_ndk_NativePlayer_SetCrossfadeInterval(JNIEnv *env, jobject self, jdouble crossfadeSeconds) {
    (void) env; (void) self;
    lock(); g.crossfade_seconds = crossfadeSeconds; pthread_mutex_unlock(&g.lock);
}

/* Kept only: SleepTimer pauses through Player itself when its target passes. */
JNIEXPORT void JNICALL Java_com_galtario_iblib_ndk_NativePlayer_SetSleepTimer(JNIEnv *env, jobject self, jdouble seconds) {
    (void) env; (void) self;
    lock(); g.sleep_timer = seconds; pthread_mutex_unlock(&g.lock);
}

JNIEXPORT void JNICALL Java_com_galtario_iblib_ndk_NativePlayer_SetEqualizerEnabled(JNIEnv *env, jobject self, jboolean enable) {
    (void) env; (void) self;
    lock(); g.eq_enabled = enable; pthread_mutex_unlock(&g.lock);
}

/*
 * Channels count from 1, as the EQ screen numbers its bands (0 is the pre-amp, which goes to
 * SetPreamp): channel c is the band SetEqualizer was given at index c - 1, since Player.setEqualizer
 * moves the pre-amp entry from the front to the end.
 */
JNIEXPORT void JNICALL Java_com_galtario_iblib_ndk_NativePlayer_SetEqualizerChannel(JNIEnv *env, jobject self, jint channel, jfloat gain) {
    (void) env; (void) self;
    lock();
    if (channel >= 1 && channel <= EQ_BANDS) {
        g.eq_gain[channel - 1] = gain;
        if (channel > g.eq_count) g.eq_count = channel;
    }
    pthread_mutex_unlock(&g.lock);
}

JNIEXPORT void JNICALL Java_com_galtario_iblib_ndk_NativePlayer_SetEqualizer(JNIEnv *env, jobject self, jfloatArray frequencies, jfloatArray multipliers) {
    (void) self;
    float f[EQ_BANDS] = { 0 }, m[EQ_BANDS] = { 0 };
    jsize nf = frequencies ? (*env)->GetArrayLength(env, frequencies) : 0;
    jsize nm = multipliers ? (*env)->GetArrayLength(env, multipliers) : 0;
    if (nf > EQ_BANDS) nf = EQ_BANDS;
    if (nm > EQ_BANDS) nm = EQ_BANDS;
    if (nf > 0) (*env)->GetFloatArrayRegion(env, frequencies, 0, nf, f);
    if (nm > 0) (*env)->GetFloatArrayRegion(env, multipliers, 0, nm, m);
    lock();
    memcpy(g.eq_freq, f, sizeof f);
    memcpy(g.eq_gain, m, sizeof m);
    g.eq_count = nf;
    pthread_mutex_unlock(&g.lock);
}

JNIEXPORT void JNICALL Java_com_galtario_iblib_ndk_NativePlayer_SetPreamp(JNIEnv *env, jobject self, jfloat preamp) {
    (void) env; (void) self;
    lock(); g.preamp = preamp; pthread_mutex_unlock(&g.lock);
}

/* ---- for the tests (com.galtario.iblib.playback.Engine.settings): the settings as the engine holds them ---- */

JNIEXPORT jstring JNICALL Java_com_galtario_iblib_playback_Engine_settings(JNIEnv *env, jclass cls) {
    (void) cls;
    char out[2048];
    lock();
    int n = snprintf(out, sizeof out, "eq=%d preamp=%g sleep=%g rate=%g mono=%d mute=%d replaygain=%d gapless=%d crossfade=%d trim=%d fade=%g samplerate=%d bands=",
                     g.eq_enabled, g.preamp, g.sleep_timer, g.rate, g.mono, g.mute, g.replay_gain_enabled, g.gapless, g.crossfade, g.trim_gapless,
                     g.crossfade_seconds, g.sample_rate);
    for (int i = 0; i < g.eq_count && n < (int) sizeof out - 32; i++)
        n += snprintf(out + n, sizeof out - n, "%s%g:%g", i ? "," : "", g.eq_freq[i], g.eq_gain[i]);
    pthread_mutex_unlock(&g.lock);
    return (*env)->NewStringUTF(env, out);
}
