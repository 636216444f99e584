package com.galtario.iblib.homeAudio.socket;

import android.os.Handler;
import android.os.Looper;

import com.galtario.iblib.Application;
import com.galtario.iblib.api.Api;
import com.galtario.iblib.debug.DebugLogLevel;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okio.ByteString;

/**
 * The play queue websocket: one connection at a time to the queue endpoint, opened with the token
 * from PlayQueueChain. Its events go to the one shared Listener. Events of a socket that has been
 * replaced or closed from here are dropped, so they cannot change the state of the current one.
 */
public class Server {

    public static final String TAG = "Server";

    /**
     * Seconds between websocket pings, which keep the connection open and detect a dead one.
     */
    public static final int PING_INTERVAL = 30;

    public enum Role {
        PLAYER,
        CONTROLLER;

        /**
         * Reads the server's role string, "player" or "controller" in any case. Anything else is
         * taken as PLAYER, the role a connection starts with.
         */
        public static Role fromString(String role) {
            for (Role value : values()) {
                if (value.name().equalsIgnoreCase(role)) {
                    return value;
                }
            }
            return PLAYER;
        }
    }

    private static final OkHttpClient client = new OkHttpClient.Builder()
            .pingInterval(PING_INTERVAL, TimeUnit.SECONDS)
            .build();

    private static final Listener listener = new Listener();

    private static WebSocket webSocket;

    /**
     * The listener's idle monitor reposts itself for good, so it is started once, on the first
     * connect.
     */
    private static boolean isMonitorStarted = false;

    private static volatile boolean connected = false;
    private static volatile boolean isReconnecting = false;
    private static volatile boolean isStarting = false;
    private static volatile boolean isShuttingDown = false;

    /**
     * Opens the websocket at the queue endpoint with the URL-encoded token as the "token" query
     * parameter, replacing any socket still open.
     */
    public static synchronized void connectWebsocket(String token) {
        dropSocket();

        final String url;
        try {
            url = Application.api().getEndpointManager().getEndpoints().getQueue() + "?token=" + URLEncoder.encode(token, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Application.log().addPQ(TAG, "Unable to encode token: " + e.getMessage(), DebugLogLevel.ERROR);
            return;
        }

        Application.log().addPQ(TAG, "Connecting web socket", DebugLogLevel.INFO);
        isStarting = true;

        if (!isMonitorStarted) {
            isMonitorStarted = true;
            new Handler(Looper.getMainLooper()).post(listener.sessionMonitorRunnable);
        }

        final Request request = new Request.Builder()
                .url(url)
                .header(Api.HEADER_APP_NAME, Api.getClient())
                .header(Api.HEADER_USER_AGENT, Api.getUserAgent())
                .build();
        webSocket = client.newWebSocket(request, new CurrentSocketListener());
    }

    /**
     * Sends one text frame on the open socket. Returns false, and sends nothing, while not
     * connected.
     */
    public static synchronized boolean send(String text) {
        if (webSocket == null || !connected) {
            Application.log().addPQ(TAG, "Not connected - not sending", DebugLogLevel.WARN);
            return false;
        }
        return webSocket.send(text);
    }

    /**
     * Closes the socket normally. No reconnect follows from it.
     */
    public static synchronized void close() {
        Application.log().addPQ(TAG, "Closing web socket", DebugLogLevel.INFO);
        dropSocket();
    }

    /**
     * Closes the socket for good: the shutdown flag stays set until a caller clears it, so failures
     * seen meanwhile do not reconnect.
     */
    public static synchronized void kill() {
        Application.log().addPQ(TAG, "Shutting down web socket", DebugLogLevel.INFO);
        isShuttingDown = true;
        dropSocket();
    }

    private static void dropSocket() {
        if (webSocket != null) {
            final WebSocket old = webSocket;
            webSocket = null;
            old.close(1000, null);
        }
        connected = false;
        isStarting = false;
    }

    private static synchronized boolean isCurrent(WebSocket socket) {
        return socket == webSocket;
    }

    public static Listener getListener() {
        return listener;
    }

    public static boolean isConnected() {
        return connected;
    }

    public static void setConnected(boolean connected) {
        Server.connected = connected;
    }

    public static boolean getIsReconnecting() {
        return isReconnecting;
    }

    public static void setIsReconnecting(boolean isReconnecting) {
        Server.isReconnecting = isReconnecting;
    }

    public static boolean isIsStarting() {
        return isStarting;
    }

    public static void setIsStarting(boolean isStarting) {
        Server.isStarting = isStarting;
    }

    public static boolean getIsShuttingDown() {
        return isShuttingDown;
    }

    public static void setIsShuttingDown(boolean isShuttingDown) {
        Server.isShuttingDown = isShuttingDown;
    }

    /**
     * Hands the events of the current socket to the shared Listener.
     */
    private static class CurrentSocketListener extends WebSocketListener {

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            if (isCurrent(webSocket)) {
                listener.onOpen(webSocket, response);
            }
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            if (isCurrent(webSocket)) {
                listener.onMessage(webSocket, text);
            }
        }

        @Override
        public void onMessage(WebSocket webSocket, ByteString bytes) {
            if (isCurrent(webSocket)) {
                listener.onMessage(webSocket, bytes);
            }
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            if (isCurrent(webSocket)) {
                listener.onClosing(webSocket, code, reason);
            }
        }

        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            if (isCurrent(webSocket)) {
                listener.onClosed(webSocket, code, reason);
            }
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            if (isCurrent(webSocket)) {
                listener.onFailure(webSocket, t, response);
            }
        }
    }
}
