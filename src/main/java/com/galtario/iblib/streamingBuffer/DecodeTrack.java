/*
 * Decodes a local file synchronously on the calling thread. start has DecodeBuffer open the source
 * and its .wav output, calls process until the buffer stops running, then calls finish to close
 * the streams. The class registers itself as the listener but ignores every callback, so errors
 * show only in the log and through isRunning turning false.
 */
package com.galtario.iblib.streamingBuffer;

import com.galtario.iblib.Application;
import com.galtario.iblib.debug.DebugLogLevel;

public class DecodeTrack implements BufferListener {
    private final DecodeBuffer buffer;
    public static String TAG = "DecodeTrack";

    String sourcePathFilename;

    public DecodeTrack(String sourcePathFilename) {
        this.sourcePathFilename = sourcePathFilename;

        buffer = new DecodeBuffer(this);
    }

    public void start() {
        buffer.decode(this.sourcePathFilename);

        try {
            Application.log().addNetwork(TAG, "Opening file: " + sourcePathFilename, DebugLogLevel.INFO);

            // The loop ends when write reaches end of input or a fatal error calls stop; if decode
            // failed, the loop never runs and finish still runs.
            while (buffer.isRunning()) {
                buffer.process();
            }

            buffer.finish();
        } catch (Exception e) {
            Application.log().addNetwork(TAG, "Proxy ERROR: " + e.getMessage(), DebugLogLevel.ERROR);
            Application.log().silentFail(e);
        }
    }

    @Override
    public void onFatalError(Exception error) {
        // Do nothing
    }

    @Override
    public void onRetryError(Exception error, long bytesRead) {
        // Do nothing
    }

    @Override
    public void bytesReceived(long numberOfBytes) {
        // Do nothing
    }
}
