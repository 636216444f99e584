/*
 * Serves one proxied client connection on its own thread. The constructor picks an HLSBuffer for
 * paths under /hls or when the HLS override is set, otherwise a DecodeBuffer, and the thread is
 * that buffer's listener. run starts the buffer, calls process until it stops, then finishes it
 * and reports completion. Buffer callbacks drive retries with a growing delay that resets when
 * data arrives, and interrupt closes the socket, stops the buffer and reports completion.
 */
package com.galtario.iblib.streamingBuffer;

import android.net.Uri;

import com.galtario.iblib.Application;
import com.galtario.iblib.NetworkConnectivity;
import com.galtario.iblib.debug.DebugLogLevel;

import java.net.Socket;
import java.net.URL;

public class ResponseThread extends Thread implements BufferListener {
    public static String TAG = "ResponseThread";
    String fileId;
    /**
     * Retry delay in seconds, also reported as the error count by getErrorCount;
     * MAX_DELAY_INTERVAL marks the connection as failed.
     */
    int delayInterval = 0;
    public static int MAX_DELAY_INTERVAL = 10;
    private final ResponseThreadListener listener;
    private final Socket clientSocket;
    private final Buffer buffer;
    private final URL url;
    /**
     * Set by interrupt, which has already called onComplete, so run does not call it a second
     * time.
     */
    volatile boolean isInterrupted = false;

    public ResponseThread(Socket clientSocket, URL url, ResponseThreadListener listener) {
        this.url = url;
        Uri uri = Uri.parse(url.toString());
        fileId = uri.getQueryParameter("file_id");
        this.clientSocket = clientSocket;

        // decide if we're dealing with HLS or not.
        if (url.getPath().startsWith("/hls") || ServerThread.HLS_OVERRIDE != null) {
            buffer = new HLSBuffer(this);
        } else {
            buffer = new DecodeBuffer(this);
        }

        this.listener = listener;

        // Clears any earlier fatal stoppage so a new request may play.
        Application.preferences().setFatalStoppage(false);
    }

    public Long getDuration() {
        return buffer.getDuration();
    }

    public URL getUrl() {
        return url;
    }

    public String getFileId() {
        return fileId;
    }

    public int getErrorCount() {
        return delayInterval;
    }

    @Override
    public void run() {

        // Starts at byte 0; retries restart with the bytes already sent.
        buffer.start(url, clientSocket, 0);

        try {
            while (buffer.isRunning()) {
                buffer.process();
                // Only logged; the loop keeps going until the buffer itself stops.
                if (clientSocket.isClosed() || clientSocket.isOutputShutdown()) {
                    Application.log().addNetwork(TAG, "Client socket closed", DebugLogLevel.INFO);
                }
            }

            buffer.finish();

        } catch (Exception e) {
            // An exception after the client went away stops the buffer quietly; otherwise it is
            // logged as an error.
            if(clientSocket.isClosed()){
                buffer.stop();
            } else {
                Application.log().addNetwork(TAG, "Proxy ERROR: " + e.getMessage() + " url: " + url, DebugLogLevel.ERROR);
                Application.log().silentFail(e);
            }
        }

        if (!isInterrupted && listener != null) {
            listener.onComplete(this);
        }
    }

    @Override
    public void onFatalError(Exception e) {

        delayInterval = MAX_DELAY_INTERVAL;
        // Because && binds first, it interrupts when the socket exists and is closed, or when the
        // message mentions a broken pipe.
        if (clientSocket != null && clientSocket.isClosed() || (e.getMessage() != null && e.getMessage().toLowerCase().contains("broken pipe"))) {
            Application.log().addNetwork(TAG, "Client socket closed: " + e.getMessage(), DebugLogLevel.INFO);
            this.interrupt();
        }
    }

    @Override
    public void onRetryError(Exception e, long downloadedBytes) {
        try {

            // Once the client is gone there is nothing to retry for.
            if (clientSocket.isClosed() || clientSocket.isOutputShutdown() || !clientSocket.isConnected()) {
                this.interrupt();
                return;
            }

            // Gives up when offline after the delay has reached the maximum, or when the player is
            // not playing; the fatal stoppage flag blocks a restart.
            if (!NetworkConnectivity.IS_CONNECTED && delayInterval >= MAX_DELAY_INTERVAL) {
                delayInterval = MAX_DELAY_INTERVAL;
                Application.log().addNetwork(TAG, "Proxy Retry: read " + downloadedBytes + ", network not available - not restarting - ERROR: " + e.getMessage(), DebugLogLevel.ERROR);
                // prevent player from being able to restart
                Application.preferences().setFatalStoppage(true);
                this.interrupt();
            } else if (!Application.player().getPlayState()) {
                delayInterval = MAX_DELAY_INTERVAL;
                Application.log().addNetwork(TAG, "Proxy Retry: read " + downloadedBytes + ", player not playing - not restarting - ERROR: " + e.getMessage(), DebugLogLevel.ERROR);
                // prevent player from being able to restart
                Application.preferences().setFatalStoppage(true);
                this.interrupt();
            } else {
                // Backoff: the delay starts at 0 and grows by one second per failed retry, so
                // retries sleep 0, 1, 2 … 9 s; at the maximum it retries without sleeping, and
                // bytesReceived resets it.
                if (delayInterval < MAX_DELAY_INTERVAL) {
                    Application.log().addNetwork(TAG, "Proxy Retry: read " + downloadedBytes + ", sleeping for " + delayInterval + "s - ERROR: " + e.getMessage(), DebugLogLevel.WARN);
                    Thread.sleep(delayInterval * 1000L);
                    delayInterval++;
                }
                // try again, passing bytes we've already sent
                buffer.start(url, clientSocket, downloadedBytes);
            }

        } catch (InterruptedException interruptedException) {
            Application.log().addNetwork(TAG, "InterruptedException on retry: " + e.getMessage(), DebugLogLevel.ERROR);
            // An interrupted sleep is handled as fatal, which pushes the error count to the
            // maximum.
            onFatalError(interruptedException);
        }
    }

    @Override
    public void bytesReceived(long bytesReceived) {
        // data arrived - reset the retry delay
        if (bytesReceived > 0) delayInterval = 0;
    }


    @Override
    public void interrupt() {

        // Set before notifying, so run skips its own onComplete.
        isInterrupted = true;
        super.interrupt();

        Application.log().addNetwork(TAG, "Interrupt responseThread", DebugLogLevel.INFO);

        if (clientSocket != null && !clientSocket.isClosed()) {
            try {
                Application.log().addNetwork(TAG, "Interrupt is closing clientSocket", DebugLogLevel.WARN);
                clientSocket.close();
            } catch (Exception e) {
                Application.log().addNetwork(TAG, "Error closing clientSocket " + e.getMessage(), DebugLogLevel.ERROR);
            }
        }
        buffer.stop();
        delayInterval = MAX_DELAY_INTERVAL;


        if (listener != null) listener.onComplete(this);
    }

    public interface ResponseThreadListener {
        void onComplete(ResponseThread thread);
    }
}
