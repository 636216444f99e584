/*
 * Input formats a buffer can report; NONE means bytes are forwarded without decoding.
 */
package com.galtario.iblib.streamingBuffer;

public enum DecodeFormat {
    NONE,
    FLAC,
    HLS,
}
