package com.galtario.iblib.streamingBuffer.hls;

/**
 * Checked exception for HLS failures; the four constructors mirror Exception's.
 */
public class HLSException extends Exception {
    public HLSException() {
    }

    public HLSException(String str) {
        super(str);
    }

    public HLSException(String str, Throwable th) {
        super(str, th);
    }

    public HLSException(Throwable th) {
        super(th);
    }
}
