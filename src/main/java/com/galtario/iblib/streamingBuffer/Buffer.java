/*
 * Abstract base for streaming buffers, holding the shared socket, output stream, running flags and
 * byte count that subclasses fill in. stop clears isRunning and sets isInterrupted.
 * handleFatalError stops the buffer and then notifies the listener. handleRetryError only notifies
 * the listener, passing numberOfBytesRead, and leaves the running state unchanged.
 */
package com.galtario.iblib.streamingBuffer;

import com.galtario.iblib.Application;
import com.galtario.iblib.debug.DebugLogLevel;

import java.io.BufferedOutputStream;
import java.net.Socket;
import java.net.URL;

abstract public class Buffer {
    public final static String TAG = "Buffer";

    Socket clientSocket;
    BufferedOutputStream bufferedOutputStream;
    boolean isRunning = false;
    boolean isInterrupted = false;
    int numberOfBytesRead = 0;
    Long duration = null;
    URL url;
    BufferListener listener;

    public Buffer(BufferListener listener) {
        this.listener = listener;
    }

    public Long getDuration() {
        return duration;
    }
    public boolean isRunning() {
        return isRunning;
    }

    public void process() {}
    public void finish() {}

    public void start(URL url, Socket clientSocket, long startByte) {
        this.clientSocket = clientSocket;
        this.url = url;

        // After stop has run, start still records the url and socket but skips the request log.
        if (isInterrupted) {
            return;
        }

        Application.log().addNetwork(TAG, "Requesting track from server: " + url, DebugLogLevel.INFO);
    }

    public void stop() {
        isRunning = false;
        isInterrupted = true;
    }

    protected void handleFatalError(Exception error) {
        stop();
        if (listener != null) {
            listener.onFatalError(error);
        }
    }

    protected void handleRetryError(Exception error) {
        if (listener != null) {
            listener.onRetryError(error, numberOfBytesRead);
        }
    }
}
