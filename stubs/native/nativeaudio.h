/*
 * Stand-in for the native audio engine libNativeAudio (shared declarations of the stand-in's C files).
 * It plays nothing: it reads the WAV stream or file it is given and keeps a clock.
 */
#ifndef NATIVEAUDIO_H
#define NATIVEAUDIO_H

#include <stddef.h>

/* Status codes, as Player.Status reads them. */
#define SP_SUCCESS 0
#define SP_NET_NETWORK_ERROR_CODE 3
#define SP_NET_INVALID_RESPONSE_ERROR 4
#define SP_DECODE_PATH_IS_NULL 1001
#define SP_DECODE_FILE_FORMAT_NOT_RECOGNIZED 1005
#define SP_DECODE_FILE_OPEN_ERROR 1006
#define SP_DECODE_FILE_TOO_SHORT 1008

/* A byte source: a local file, or the body of a plain HTTP GET on a loopback host. */
typedef struct {
    int fd;
    int is_http;
    int chunked;
    long long chunk_left;
    int done;
    int tee_fd;                 /* when >= 0, every body byte read is also written here */
    long long body_read;        /* body bytes handed out so far */
    long long content_length;   /* -1 when unknown */
    int bpos, blen;
    unsigned char buf[16384];
} na_source;

/* What the WAV header says. data_size is already cut to the bytes that can follow the header. */
typedef struct {
    int format, channels, sample_rate, byte_rate, block_align, bits;
    long long data_offset, data_size;
    double duration;            /* seconds */
} na_wav;

/* Opens a file path, a file: URL or an http:// URL; returns SP_SUCCESS or a status code, with a message. */
int na_source_open(na_source *s, const char *path, const char *user_agent, char *msg, size_t msglen);
/* Reads up to n body bytes; 0 at the end, -1 on an error. */
long na_source_read(na_source *s, void *dst, long n);
void na_source_close(na_source *s);
/* Reads the header up to the start of the data chunk; returns SP_SUCCESS or a status code. */
int na_wav_read(na_source *s, na_wav *w, char *msg, size_t msglen);

#endif
