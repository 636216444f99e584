/*
 * Stand-in for the stream reading of the native audio engine libNativeAudio: it opens a local file, a
 * file: URL, or an http:// URL on a loopback host (the app's own proxy on 127.0.0.1:9069) with a plain
 * HTTP/1.1 GET, and reads the WAV header. Content-Length and chunked bodies are both understood.
 */
#define _GNU_SOURCE
#include "nativeaudio.h"

#include <errno.h>
#include <fcntl.h>
#include <netdb.h>
#include <netinet/in.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sys/socket.h>
#include <sys/stat.h>
#include <sys/time.h>
#include <unistd.h>

#define NET_TIMEOUT_SECONDS 15

static long raw_fill(na_source *s) {
    if (s->bpos < s->blen) return s->blen - s->bpos;
    ssize_t n;
    do {
        n = read(s->fd, s->buf, sizeof s->buf);
    } while (n < 0 && errno == EINTR);
    if (n < 0) return -1;
    s->bpos = 0;
    s->blen = (int) n;
    return n;
}

static long raw_read(na_source *s, void *dst, long n) {
    long avail = raw_fill(s);
    if (avail <= 0) return avail;
    if (n > avail) n = avail;
    memcpy(dst, s->buf + s->bpos, (size_t) n);
    s->bpos += (int) n;
    return n;
}

/* Reads one line without its CR/LF; returns its length, or -1 at the end or on an error. */
static int raw_line(na_source *s, char *line, int max) {
    int len = 0;
    for (;;) {
        unsigned char c;
        long r = raw_read(s, &c, 1);
        if (r <= 0) return len > 0 ? len : -1;
        if (c == '\n') break;
        if (c != '\r' && len < max - 1) line[len++] = (char) c;
    }
    line[len] = 0;
    return len;
}

long na_source_read(na_source *s, void *dst, long n) {
    long r;
    if (s->done || n <= 0) return 0;
    if (s->chunked) {
        char line[128];
        if (s->chunk_left == 0) {
            if (raw_line(s, line, sizeof line) < 0) return -1;
            s->chunk_left = strtoll(line, NULL, 16);
            if (s->chunk_left <= 0) {
                while (raw_line(s, line, sizeof line) > 0) { /* trailers */ }
                s->done = 1;
                return 0;
            }
        }
        if (n > s->chunk_left) n = (long) s->chunk_left;
        r = raw_read(s, dst, n);
        if (r <= 0) return -1;
        s->chunk_left -= r;
        if (s->chunk_left == 0) raw_line(s, line, sizeof line);
    } else {
        if (s->content_length >= 0) {
            long long left = s->content_length - s->body_read;
            if (left <= 0) { s->done = 1; return 0; }
            if (n > left) n = (long) left;
        }
        r = raw_read(s, dst, n);
        if (r == 0) { s->done = 1; return 0; }
        if (r < 0) return -1;
    }
    if (s->tee_fd >= 0) {
        const char *p = dst;
        long w = r;
        while (w > 0) {
            ssize_t k = write(s->tee_fd, p, (size_t) w);
            if (k <= 0) { close(s->tee_fd); s->tee_fd = -1; break; }
            p += k;
            w -= k;
        }
    }
    s->body_read += r;
    return r;
}

static long read_full(na_source *s, void *dst, long n) {
    long got = 0;
    while (got < n) {
        long r = na_source_read(s, (char *) dst + got, n - got);
        if (r <= 0) break;
        got += r;
    }
    return got;
}

static int skip(na_source *s, long long n) {
    char tmp[4096];
    while (n > 0) {
        long r = na_source_read(s, tmp, n > (long long) sizeof tmp ? (long) sizeof tmp : (long) n);
        if (r <= 0) return -1;
        n -= r;
    }
    return 0;
}

static int is_loopback(const struct sockaddr *a) {
    if (a->sa_family == AF_INET)
        return (ntohl(((const struct sockaddr_in *) a)->sin_addr.s_addr) >> 24) == 127;
    if (a->sa_family == AF_INET6) {
        const struct in6_addr *v6 = &((const struct sockaddr_in6 *) a)->sin6_addr;
        if (IN6_IS_ADDR_LOOPBACK(v6)) return 1;
        return IN6_IS_ADDR_V4MAPPED(v6) && v6->s6_addr[12] == 127;
    }
    return 0;
}

static int http_open(na_source *s, const char *url, const char *user_agent, char *msg, size_t msglen) {
    char host[256], port[16] = "80", line[1024];
    const char *p = url + 7, *path;
    size_t hl;

    /* host[:port] or [v6]:port, then the path and query */
    path = p + strcspn(p, "/?#");
    hl = (size_t) (path - p);
    if (hl == 0 || hl >= sizeof host) { snprintf(msg, msglen, "Bad URL"); return SP_NET_NETWORK_ERROR_CODE; }
    memcpy(host, p, hl);
    host[hl] = 0;
    char *h = host, *colon;
    if (host[0] == '[') {
        char *close_br = strchr(host, ']');
        if (!close_br) { snprintf(msg, msglen, "Bad URL"); return SP_NET_NETWORK_ERROR_CODE; }
        *close_br = 0;
        h = host + 1;
        colon = (close_br[1] == ':') ? close_br + 1 : NULL;
    } else {
        colon = strchr(host, ':');
    }
    if (colon) { *colon = 0; snprintf(port, sizeof port, "%s", colon + 1); }

    struct addrinfo hints, *res = NULL, *ai;
    memset(&hints, 0, sizeof hints);
    hints.ai_socktype = SOCK_STREAM;
    if (getaddrinfo(h, port, &hints, &res) != 0) {
        snprintf(msg, msglen, "Unable to resolve %s", h);
        return SP_NET_NETWORK_ERROR_CODE;
    }
    s->fd = -1;
    int loopback_seen = 0;
    for (ai = res; ai; ai = ai->ai_next) {
        if (!is_loopback(ai->ai_addr)) continue;
        loopback_seen = 1;
        int fd = socket(ai->ai_family, ai->ai_socktype, ai->ai_protocol);
        if (fd < 0) continue;
        struct timeval tv = { NET_TIMEOUT_SECONDS, 0 };
        setsockopt(fd, SOL_SOCKET, SO_RCVTIMEO, &tv, sizeof tv);
        setsockopt(fd, SOL_SOCKET, SO_SNDTIMEO, &tv, sizeof tv);
        if (connect(fd, ai->ai_addr, ai->ai_addrlen) == 0) { s->fd = fd; break; }
        close(fd);
    }
    freeaddrinfo(res);
    if (s->fd < 0) {
        snprintf(msg, msglen, loopback_seen ? "Unable to connect to %s:%s" : "Only loopback hosts are served: %s", h, port);
        return SP_NET_NETWORK_ERROR_CODE;
    }

    /* The Java side passes a whole "User-Agent: ..." line; a bare value gets the header name. */
    char ua[512] = "";
    if (user_agent && *user_agent) {
        snprintf(ua, sizeof ua, strchr(user_agent, ':') ? "%s" : "User-Agent: %s", user_agent);
        ua[strcspn(ua, "\r\n")] = 0;
    }
    char *req = NULL;
    int rl = asprintf(&req, "GET %s%s HTTP/1.1\r\nHost: %.*s\r\n%s%sAccept: */*\r\nConnection: close\r\n\r\n",
                      *path == '/' ? "" : "/", path, (int) hl, url + 7, ua, *ua ? "\r\n" : "");
    if (rl < 0) { snprintf(msg, msglen, "Out of memory"); return SP_NET_NETWORK_ERROR_CODE; }
    for (int off = 0; off < rl;) {
        ssize_t k = send(s->fd, req + off, (size_t) (rl - off), MSG_NOSIGNAL);
        if (k <= 0) { free(req); snprintf(msg, msglen, "Unable to send request"); return SP_NET_NETWORK_ERROR_CODE; }
        off += (int) k;
    }
    free(req);

    if (raw_line(s, line, sizeof line) < 0) { snprintf(msg, msglen, "No response"); return SP_NET_NETWORK_ERROR_CODE; }
    int code = 0;
    if (sscanf(line, "HTTP/%*s %d", &code) != 1) { snprintf(msg, msglen, "Invalid response"); return SP_NET_INVALID_RESPONSE_ERROR; }
    if (code != 200 && code != 206) { snprintf(msg, msglen, "%s", line); return SP_NET_INVALID_RESPONSE_ERROR; }
    while (raw_line(s, line, sizeof line) > 0) {
        if (strncasecmp(line, "Content-Length:", 15) == 0) {
            char *end;
            long long v = strtoll(line + 15, &end, 10);
            if (end != line + 15 && v >= 0) s->content_length = v;
        } else if (strncasecmp(line, "Transfer-Encoding:", 18) == 0 && strcasestr(line + 18, "chunked")) {
            s->chunked = 1;
        }
    }
    if (s->chunked) s->content_length = -1;
    return SP_SUCCESS;
}

int na_source_open(na_source *s, const char *path, const char *user_agent, char *msg, size_t msglen) {
    memset(s, 0, offsetof(na_source, buf));
    s->fd = -1;
    s->tee_fd = -1;
    s->content_length = -1;
    msg[0] = 0;
    if (path == NULL || *path == 0) { snprintf(msg, msglen, "Path is null"); return SP_DECODE_PATH_IS_NULL; }
    if (strncasecmp(path, "http://", 7) == 0) {
        s->is_http = 1;
        return http_open(s, path, user_agent, msg, msglen);
    }
    if (strncasecmp(path, "https://", 8) == 0) {
        snprintf(msg, msglen, "Only http is served");
        return SP_NET_NETWORK_ERROR_CODE;
    }
    if (strncasecmp(path, "file://", 7) == 0) path += 7;
    else if (strncasecmp(path, "file:", 5) == 0) path += 5;
    s->fd = open(path, O_RDONLY | O_CLOEXEC);
    if (s->fd < 0) { snprintf(msg, msglen, "Unable to open %s: %s", path, strerror(errno)); return SP_DECODE_FILE_OPEN_ERROR; }
    struct stat st;
    if (fstat(s->fd, &st) == 0 && S_ISREG(st.st_mode)) s->content_length = st.st_size;
    return SP_SUCCESS;
}

void na_source_close(na_source *s) {
    if (s->fd >= 0) close(s->fd);
    if (s->tee_fd >= 0) close(s->tee_fd);
    s->fd = -1;
    s->tee_fd = -1;
}

static unsigned le16(const unsigned char *b) { return b[0] | (b[1] << 8); }
static unsigned long le32(const unsigned char *b) { return b[0] | (b[1] << 8) | (b[2] << 16) | ((unsigned long) b[3] << 24); }

int na_wav_read(na_source *s, na_wav *w, char *msg, size_t msglen) {
    unsigned char b[40];
    int have_fmt = 0;
    long got;

    memset(w, 0, sizeof *w);
    got = read_full(s, b, 12);
    if (got >= 4 && memcmp(b, "RIFF", 4) != 0) { snprintf(msg, msglen, "File format not recognized"); return SP_DECODE_FILE_FORMAT_NOT_RECOGNIZED; }
    if (got < 12) { snprintf(msg, msglen, "File too short"); return SP_DECODE_FILE_TOO_SHORT; }
    if (memcmp(b + 8, "WAVE", 4) != 0) { snprintf(msg, msglen, "File format not recognized"); return SP_DECODE_FILE_FORMAT_NOT_RECOGNIZED; }
    for (;;) {
        if (read_full(s, b, 8) < 8) { snprintf(msg, msglen, "File too short"); return SP_DECODE_FILE_TOO_SHORT; }
        unsigned long size = le32(b + 4), pad = size & 1;
        if (memcmp(b, "data", 4) == 0) {
            if (!have_fmt) { snprintf(msg, msglen, "File format not recognized"); return SP_DECODE_FILE_FORMAT_NOT_RECOGNIZED; }
            w->data_offset = s->body_read;
            w->data_size = (size == 0 || size == 0xFFFFFFFFUL) ? -1 : (long long) size;
            break;
        }
        if (memcmp(b, "fmt ", 4) == 0 && size >= 16) {
            long n = size > sizeof b ? (long) sizeof b : (long) size;
            if (read_full(s, b, n) < n) { snprintf(msg, msglen, "File too short"); return SP_DECODE_FILE_TOO_SHORT; }
            w->format = (int) le16(b);
            w->channels = (int) le16(b + 2);
            w->sample_rate = (int) le32(b + 4);
            w->byte_rate = (int) le32(b + 8);
            w->block_align = (int) le16(b + 12);
            w->bits = (int) le16(b + 14);
            if (w->format == 0xFFFE && n >= 26) w->format = (int) le16(b + 24);   /* extensible: the sub-format */
            have_fmt = 1;
            size -= (unsigned long) n;
        }
        if (skip(s, (long long) (size + pad)) < 0) { snprintf(msg, msglen, "File too short"); return SP_DECODE_FILE_TOO_SHORT; }
    }
    if (w->byte_rate <= 0) w->byte_rate = w->sample_rate * w->block_align;
    if (w->byte_rate <= 0) { snprintf(msg, msglen, "File format not recognized"); return SP_DECODE_FILE_FORMAT_NOT_RECOGNIZED; }
    /* The duration is taken from the bytes that can really follow: a short file or body cuts it. */
    if (s->content_length >= 0) {
        long long room = s->content_length - w->data_offset;
        if (room < 0) room = 0;
        if (w->data_size < 0 || w->data_size > room) w->data_size = room;
    }
    if (w->data_size < 0) w->data_size = 0;
    w->duration = (double) w->data_size / w->byte_rate;
    snprintf(msg, msglen, "OK");
    return SP_SUCCESS;
}
