/*
 * Holds one process-wide ServerThread behind static methods. start replaces any running server
 * with a new one whose errors are only logged, and stop shuts it down and clears it. remove,
 * getErrorCount and getDuration pass through to it, falling back to doing nothing, 0 or null when
 * no server exists.
 */
package com.galtario.iblib.streamingBuffer;

import com.galtario.iblib.Application;
import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.ndk.SongParcelable;

public class ProxyServer {
    public static final String TAG = "ProxyServer";
    public static ServerThread serverThread;

    public static void start() {
        // Stopping the old server first keeps only one server running at a time.
        if (serverThread != null) {
            Application.log().addGeneral(TAG, "Stopping existing proxy server", DebugLogLevel.WARN);
            serverThread.stopServer();
            serverThread = null;
        }
        serverThread = new ServerThread();
        serverThread.setListener(e -> Application.log().addNetwork(TAG, "Proxy Server Error: " + e.getMessage(), DebugLogLevel.ERROR));
        serverThread.start();
    }

    public static void stop() {
        Application.log().addGeneral(TAG, "Stopping proxy server", DebugLogLevel.INFO);
        if (serverThread != null) {
            serverThread.stopServer();
            serverThread = null;
        }
    }

    public static void remove(SongParcelable song) {
        try {
            if (serverThread != null) {
                serverThread.remove(song);
            }
        } catch (Exception e) {
            // Failures from the server are only recorded silently, so callers never see them.
            Application.log().silentFail(e);
        }
    }

    public static int getErrorCount(Long trackId) {
        if (serverThread != null) {
            return serverThread.getErrorCount(trackId);
        }
        return 0;
    }

    public static Long getDuration(SongParcelable song) {
        if (serverThread != null) {
            return serverThread.getDuration(song);
        }
        return null;
    }
}
