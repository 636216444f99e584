/*
 * Stands in for the app's own server (stubs/server): the play-queue websocket.
 */
package com.galtario.stubs.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The play-queue socket of the stand-in server. A device connects with ?token= from
 * playqueue_token; its frames name the session it plays or controls (session_uuid, empty for its
 * own). set_state (full or partial) is merged into the kept state and relayed to the other sockets
 * on that queue (all of the user's sockets when the user's onequeue preference is "1"), get_state
 * answers with the kept state, end_session (value: a session uuid) ends a queue, and every connect
 * or disconnect sends the user's sessions list. Frames always carry result, message and command,
 * which the client needs before it reads a command; roles are "player" and "controller".
 */
final class QueueSocket extends WebSocketServer {

    static final String PLAYER = "player";
    static final String CONTROLLER = "controller";

    /** What a socket is: the device session it signed in as, and the session it plays or controls. */
    private static final class Link {
        StubState.Session device;
        String target;
    }

    private final StubState state;
    private final CountDownLatch started = new CountDownLatch(1);
    /** queue key (a session uuid, or "user:<id>" for one queue) -> state and its last-modified time */
    private final Map<String, JsonObject> states = new HashMap<>();
    private final List<WebSocket> sockets = new ArrayList<>();

    QueueSocket(StubState state) {
        super(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        this.state = state;
        setReuseAddr(true);
    }

    int startAndWait() throws InterruptedException {
        setDaemon(true);
        start();
        if (!started.await(10, TimeUnit.SECONDS)) {
            throw new IllegalStateException("play-queue socket did not start");
        }
        return getPort();
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        String token = query(handshake.getResourceDescriptor(), "token");
        synchronized (state) {
            StubState.Session s = token == null ? null : state.queueTokens.get(token);
            Long expiry = token == null ? null : state.queueTokenExpiry.get(token);
            if (s == null || expiry == null || expiry < System.currentTimeMillis()) {
                conn.send(frame(false, "Unable to validate token", null).toString());
                conn.close(1008, "Unable to validate token");
                return;
            }
            Link link = new Link();
            link.device = s;
            link.target = s.uuid;
            conn.setAttachment(link);
            sockets.add(conn);
            state.connected.merge(s.uuid, 1, Integer::sum);
            // no role yet: the device's first frame names the session it plays or controls
            JsonObject hello = frame(true, "connected", "none");
            JsonObject kept = states.get(key(link));
            hello.addProperty("state_lastmodified", kept != null ? kept.get("state_lastmodified").getAsDouble() : 0);
            conn.send(hello.toString());
            sendSessions(s.user);
        }
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        synchronized (state) {
            Link link = conn.getAttachment();
            if (link != null && sockets.remove(conn)) {
                state.connected.computeIfPresent(link.device.uuid, (k, n) -> n > 1 ? n - 1 : null);
                sendSessions(link.device.user);
            }
        }
    }

    @Override
    public void onMessage(WebSocket conn, String text) {
        synchronized (state) {
            Link link = conn.getAttachment();
            if (link == null) {
                return;
            }
            JsonObject request;
            try {
                request = JsonParser.parseString(text).getAsJsonObject();
            } catch (RuntimeException e) {
                conn.send(frame(false, "Unable to read request", "none").toString());
                return;
            }
            String target = StubState.str(request, "session_uuid");
            StubState.Session targetSession = target == null ? null : state.sessionsByUuid.get(target);
            if (targetSession != null && targetSession.user == link.device.user) {
                link.target = target;
            } else if ("".equals(target)) {
                link.target = link.device.uuid;
            }
            String command = StubState.str(request, "command");
            JsonElement value = request.get("value");
            if ("set_state".equals(command) || "set_progress".equals(command)) {
                setState(conn, link, value != null && value.isJsonObject() ? value.getAsJsonObject() : new JsonObject());
            } else if ("get_state".equals(command)) {
                JsonObject kept = states.get(key(link));
                if (kept != null) {
                    conn.send(stateFrame(kept, link, link.device.uuid).toString());
                } else {
                    JsonObject none = frame(true, "no state", "none");
                    none.addProperty("role", role(link));
                    none.addProperty("state_lastmodified", 0);
                    conn.send(none.toString());
                }
            } else if ("end_session".equals(command)) {
                String ended = value != null && value.isJsonPrimitive() ? value.getAsString() : link.target;
                endQueue(conn, link.device.user, ended);
            } else if ("sessions".equals(command) || "get_sessions".equals(command)) {
                sendSessions(link.device.user);
            } else {
                JsonObject none = frame(true, "ok", "none");
                none.addProperty("role", role(link));
                conn.send(none.toString());
            }
        }
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        // a broken socket is closed by the library; onClose updates the sessions
    }

    // ---------------------------------------------------------------- queue state

    private String key(Link link) {
        return "1".equals(StubState.str(link.device.user.preferences, "onequeue")) ? "user:" + link.device.user.id : link.target;
    }

    private String role(Link link) {
        return link.device.uuid.equals(link.target) ? PLAYER : CONTROLLER;
    }

    private void setState(WebSocket sender, Link link, JsonObject value) {
        String key = key(link);
        JsonObject kept = states.computeIfAbsent(key, k -> new JsonObject());
        for (Map.Entry<String, JsonElement> e : value.entrySet()) {
            kept.add(e.getKey(), e.getValue().deepCopy());
        }
        double now = System.currentTimeMillis() / 1000.0;
        kept.addProperty("state_lastmodified", now);
        kept.addProperty("lastModified", System.currentTimeMillis());
        for (WebSocket other : sockets) {
            Link l = other.getAttachment();
            if (other != sender && other.isOpen() && l.device.user == link.device.user && key(l).equals(key)) {
                other.send(stateFrame(kept, l, link.device.uuid).toString());
            }
        }
        JsonObject ack = frame(true, "state saved", "none");
        ack.addProperty("role", role(link));
        ack.addProperty("state_lastmodified", now);
        sender.send(ack.toString());
    }

    private JsonObject stateFrame(JsonObject kept, Link to, String sender) {
        JsonObject f = kept.deepCopy();
        f.addProperty("result", true);
        f.addProperty("message", "set_state");
        f.addProperty("command", "set_state");
        f.addProperty("role", role(to));
        f.addProperty("sender", sender);
        f.addProperty("timestamp", System.currentTimeMillis() / 1000.0);
        return f;
    }

    private void endQueue(WebSocket sender, StubState.User user, String sessionUuid) {
        for (WebSocket other : new ArrayList<>(sockets)) {
            Link l = other.getAttachment();
            if (other != sender && other.isOpen() && l.device.user == user && sessionUuid != null && sessionUuid.equals(l.target)) {
                other.send(frame(true, "end_session", "end_session").toString());
            }
        }
        states.remove(sessionUuid);
        sender.send(frame(true, "session ended", "none").toString());
    }

    // ---------------------------------------------------------------- pushes from the HTTP side

    /** The library changed: every socket of the user gets update_library with the new time. */
    void libraryChanged(StubState.User user, String lastModified) {
        JsonObject f = frame(true, "update_library", "update_library");
        f.addProperty("lastmodified", lastModified);
        send(user, f);
    }

    void bookmarksChanged(StubState.User user) {
        JsonObject f = frame(true, "update_bookmarks", "update_bookmarks");
        f.addProperty("lastmodified", user.bookmarksLastModified);
        send(user, f);
    }

    void preferencesChanged(StubState.User user) {
        JsonObject f = frame(true, "preferences", "preferences");
        f.add("preferences", user.preferences.deepCopy());
        send(user, f);
    }

    void message(StubState.User user, JsonObject message) {
        JsonObject f = frame(true, "message", "message");
        f.add("value", message.deepCopy());
        send(user, f);
    }

    /** A revoked or logged-out session: its sockets get end_session and are closed. */
    void sessionEnded(StubState.Session session) {
        for (WebSocket s : new ArrayList<>(sockets)) {
            Link l = s.getAttachment();
            if (l.device == session && s.isOpen()) {
                s.send(frame(true, "end_session", "end_session").toString());
                s.close(1000, "session ended");
            }
        }
        sendSessions(session.user);
    }

    /** The session's sockets are cut off without a close frame, as a lost connection is. */
    void drop(String sessionUuid) {
        for (WebSocket s : new ArrayList<>(sockets)) {
            if (((Link) s.getAttachment()).device.uuid.equals(sessionUuid)) {
                s.closeConnection(1006, "connection lost");
            }
        }
    }

    void sendSessions(StubState.User user) {
        JsonObject f = frame(true, "sessions", "sessions");
        f.add("value", state.sessionsJson(user));
        send(user, f);
    }

    /** The state kept for a queue (a session uuid, or "user:<id>" for one queue), or null. */
    JsonObject queueState(String key) {
        JsonObject kept = states.get(key);
        return kept == null ? null : kept.deepCopy();
    }

    private void send(StubState.User user, JsonObject frame) {
        String text = frame.toString();
        for (WebSocket s : sockets) {
            Link l = s.getAttachment();
            if (l.device.user == user && s.isOpen()) {
                s.send(text);
            }
        }
    }

    private static JsonObject frame(boolean result, String message, String command) {
        JsonObject f = new JsonObject();
        f.addProperty("result", result);
        f.addProperty("message", message);
        if (command != null) {
            f.addProperty("command", command);
        }
        return f;
    }

    static String query(String uri, String name) {
        int q = uri == null ? -1 : uri.indexOf('?');
        if (q < 0) {
            return null;
        }
        for (String pair : uri.substring(q + 1).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(name)) {
                return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }
}
