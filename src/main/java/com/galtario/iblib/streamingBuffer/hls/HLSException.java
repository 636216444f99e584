/*
 * Checked exception for HLS failures; its four constructors pass message and cause straight
 * through to Exception.
 */
package com.galtario.iblib.streamingBuffer.hls;

public class HLSException extends Exception {
    public HLSException() {
    }

    public HLSException(String message) {
        super(message);
    }

    public HLSException(String message, Throwable cause) {
        super(message, cause);
    }

    public HLSException(Throwable cause) {
        super(cause);
    }
}
