/*
 * Callbacks a buffer uses to report fatal errors, retryable errors with the bytes read so far, and
 * progress.
 */
package com.galtario.iblib.streamingBuffer;

public interface BufferListener {
    void onFatalError(Exception error);
    void onRetryError(Exception error, long bytesRead);
    void bytesReceived(long numberOfBytes);
}
