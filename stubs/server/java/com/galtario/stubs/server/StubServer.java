/*
 * Stands in for the app's own server (stubs/server): start, stop and the HTTP side.
 */
package com.galtario.stubs.server;

import com.galtario.iblib.api.Api;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A stand-in for the app's own server, run in-process on a localhost port chosen at start. One
 * port carries everything: a small front reads each connection's request head and hands it to the
 * JDK HTTP server, or, for a websocket upgrade, to the play-queue socket. Paths under the base URL:
 * <pre>
 *   /s/JSON/&lt;mode&gt;   the JSON API (ApiModes)          /library       the library JSON
 *   /stream/...        track audio (GET, HEAD, Range)  /artwork/&lt;id&gt;  generated or uploaded images
 *   /artwork-upload/   artwork upload (multipart)      /se/           home content rows
 *   /oauth/...         device code, token, revoke      /ws            the play-queue websocket
 *   /payments/         receipts (never verified)       /sonos/..., /sonos-app/...  speaker cloud calls
 * </pre>
 * Point the client at {@link #baseUrl()} with its server base URL setting (EndpointManager).
 * Tests read the state through the public methods here; they lock the state themselves.
 */
public final class StubServer implements AutoCloseable {

    /** The app header the client sends; the streaming answer's bitrate header shares its prefix. */
    static final String APP_HEADER = Api.HEADER_APP_NAME;
    static final String BITRATE_HEADER = APP_HEADER.substring(0, APP_HEADER.lastIndexOf('-') + 1) + "bitrate";

    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final Pattern UPGRADE = Pattern.compile("(?im)^upgrade:\\s*websocket\\s*$");
    private static final Pattern BITRATE_NAME = Pattern.compile("(?im)^" + Pattern.quote(BITRATE_HEADER) + ":");
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");

    private final StubState state;
    private final QueueSocket queue;
    private final ApiModes api;
    private final HttpServer http;
    private final ServerSocket front;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "stub-server");
        t.setDaemon(true);
        return t;
    });
    private final Map<String, byte[]> generated = new HashMap<>();
    private final String baseUrl;
    private volatile boolean running = true;

    /** Sonos speaker cloud: the one group's state, and the tokens the speaker API accepts. */
    private String sonosPlayback = "PLAYBACK_STATE_IDLE";
    private final Map<String, String> sonosRefreshTokens = new HashMap<>();
    private final List<String> sonosAccessTokens = new ArrayList<>();

    private StubServer(int port) throws IOException {
        state = StubState.seeded();
        queue = new QueueSocket(state);
        api = new ApiModes(state, queue);
        InetAddress loopback = InetAddress.getLoopbackAddress();
        http = HttpServer.create(new InetSocketAddress(loopback, 0), 50);
        http.createContext("/", this::handle);
        http.setExecutor(pool);
        http.start();
        int socketPort;
        try {
            socketPort = queue.startAndWait();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
        front = new ServerSocket(port, 50, loopback);
        baseUrl = "http://127.0.0.1:" + front.getLocalPort();
        state.baseUrl = baseUrl;
        int httpPort = http.getAddress().getPort();
        pool.execute(() -> accept(httpPort, socketPort));
    }

    /** Starts a server on a free localhost port. */
    public static StubServer start() throws IOException {
        return start(0);
    }

    /** Starts a server on the given localhost port (0: any free port). */
    public static StubServer start(int port) throws IOException {
        return new StubServer(port);
    }

    /** e.g. http://127.0.0.1:40123, the value of the client's server base URL setting. */
    public String baseUrl() {
        return baseUrl;
    }

    public void stop() {
        running = false;
        try {
            front.close();
        } catch (IOException ignored) {
            // already closed
        }
        http.stop(0);
        try {
            queue.stop(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        pool.shutdownNow();
    }

    @Override
    public void close() {
        stop();
    }

    // ---------------------------------------------------------------- for tests and the start command

    /** Approves a pending OAuth device code (the code the app shows) for the user with this email. */
    public boolean approveDeviceCode(String userCode, String email) {
        synchronized (state) {
            StubState.User u = state.userByEmail(email);
            for (StubState.DeviceCode dc : state.deviceCodes.values()) {
                if (dc.userCode.equalsIgnoreCase(userCode.trim()) && dc.expiresAt > System.currentTimeMillis() && u != null) {
                    dc.approvedFor = u;
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * What every envelope reports from now on: the newest app version ("1.0.0" at start), maintenance
     * with its message (null: none), and whether the app may ask for a store review.
     */
    public void announce(String appVersion, String maintenance, boolean allowReview) {
        synchronized (state) {
            state.appVersion = appVersion;
            state.maintenance = maintenance;
            state.allowReview = allowReview;
        }
    }

    /** The user code of the newest pending device code, or null. */
    public String latestUserCode() {
        synchronized (state) {
            String code = null;
            for (StubState.DeviceCode dc : state.deviceCodes.values()) {
                if (dc.approvedFor == null && dc.expiresAt > System.currentTimeMillis()) {
                    code = dc.userCode;
                }
            }
            return code;
        }
    }

    /** Adds a playlist of these tracks to the user's library, as a test's own, and returns its id. */
    public long addPlaylist(String email, String name, long... tracks) {
        synchronized (state) {
            StubState.User u = state.userByEmail(email);
            long id = state.nextId();
            JsonObject p = new JsonObject();
            p.addProperty("name", name);
            p.addProperty("description", "");
            p.addProperty("uid", "pl-" + id);
            JsonArray list = new JsonArray();
            for (long t : tracks) {
                list.add(t);
            }
            p.add("tracks", list);
            p.add("type", JsonNull.INSTANCE);
            p.add("public_id", JsonNull.INSTANCE);
            p.add("artwork_id", JsonNull.INSTANCE);
            p.addProperty("system_created", false);
            p.addProperty("sort", u.library.playlists.size());
            u.library.playlists.put(id, p);
            state.touch(u);
            return id;
        }
    }

    /** A one-time login token for the user (the client's login with user id and token). */
    public String issueLoginToken(String email) {
        synchronized (state) {
            StubState.User u = state.userByEmail(email);
            if (u == null) {
                throw new IllegalArgumentException("no user " + email);
            }
            String token = state.newToken();
            state.loginTokens.put(token, u);
            return token;
        }
    }

    public long userId(String email) {
        synchronized (state) {
            return state.userByEmail(email).id;
        }
    }

    /** The user's library exactly as the library call serves it. */
    public JsonObject library(String email) {
        synchronized (state) {
            return state.libraryJson(state.userByEmail(email));
        }
    }

    /** The user's library last-modified time, in ms (whole seconds). */
    public long lastModified(String email) {
        synchronized (state) {
            return state.userByEmail(email).library.lastModified;
        }
    }

    /** The envelope the user's newest session would get, or null when the user has none. */
    public JsonObject envelope(String email) {
        synchronized (state) {
            List<StubState.Session> sessions = state.sessionsOf(state.userByEmail(email));
            return sessions.isEmpty() ? null : state.envelope(sessions.get(sessions.size() - 1));
        }
    }

    /** Session uuids of the user, oldest first. */
    public List<String> sessions(String email) {
        synchronized (state) {
            List<String> list = new ArrayList<>();
            for (StubState.Session s : state.sessionsOf(state.userByEmail(email))) {
                list.add(s.uuid);
            }
            return list;
        }
    }

    public boolean isConnected(String sessionUuid) {
        synchronized (state) {
            return state.connected.getOrDefault(sessionUuid, 0) > 0;
        }
    }

    /** Cuts the play-queue sockets of a session off, as a lost connection does. */
    public void dropQueueSockets(String sessionUuid) {
        synchronized (state) {
            queue.drop(sessionUuid);
        }
    }

    /** The play-queue state kept for a session uuid (or "user:&lt;id&gt;" for a one-queue user), or null. */
    public JsonObject queueState(String key) {
        synchronized (state) {
            return queue.queueState(key);
        }
    }

    public JsonObject preferences(String email) {
        synchronized (state) {
            return state.userByEmail(email).preferences.deepCopy();
        }
    }

    public JsonObject bookmarks(String email) {
        synchronized (state) {
            return state.userByEmail(email).bookmarks.deepCopy();
        }
    }

    public List<JsonObject> messages(String email) {
        synchronized (state) {
            return copy(state.userByEmail(email).messages);
        }
    }

    /** Mails the server sent (forgot_password: to, subject, user_id, login_token). */
    public List<JsonObject> outbox() {
        synchronized (state) {
            return copy(state.outbox);
        }
    }

    /** Debug logs received (blackbox: user_id, session_uuid, method, log). */
    public List<JsonObject> blackbox() {
        synchronized (state) {
            return copy(state.blackbox);
        }
    }

    /** Bad-file reports received (badfile: user_id, track_id, kbps, error). */
    public List<JsonObject> repairs() {
        synchronized (state) {
            return copy(state.repairs);
        }
    }

    public long streamedBytes(String email) {
        synchronized (state) {
            return state.userByEmail(email).streamedBytes;
        }
    }

    /** Tokens as the speaker link would give them: {"access_token", "refresh_token"}. */
    public JsonObject sonosTokens() {
        synchronized (state) {
            return newSonosTokens();
        }
    }

    private static List<JsonObject> copy(List<JsonObject> list) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject o : list) {
            out.add(o.deepCopy());
        }
        return out;
    }

    /**
     * The start command: runs a server (port from the first argument, default any) until stdin
     * closes, and prints its base URL. Lines on stdin: "approve &lt;user_code&gt; &lt;email&gt;",
     * "approve-latest &lt;email&gt;", "login-token &lt;email&gt;".
     */
    public static void main(String[] args) throws IOException {
        StubServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(server.baseUrl());
        System.out.flush();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            String[] w = line.trim().split("\\s+");
            if (w.length == 3 && w[0].equals("approve")) {
                System.out.println(server.approveDeviceCode(w[1], w[2]) ? "approved" : "no such code");
            } else if (w.length == 2 && w[0].equals("approve-latest")) {
                String code = server.latestUserCode();
                System.out.println(code != null && server.approveDeviceCode(code, w[1]) ? "approved " + code : "no pending code");
            } else if (w.length == 2 && w[0].equals("login-token")) {
                System.out.println(server.issueLoginToken(w[1]));
            } else if (!line.isBlank()) {
                System.out.println("commands: approve <user_code> <email> | approve-latest <email> | login-token <email>");
            }
            System.out.flush();
        }
        server.stop();
    }

    // ---------------------------------------------------------------- the front: one port for both

    private void accept(int httpPort, int socketPort) {
        while (running) {
            try {
                Socket client = front.accept();
                pool.execute(() -> relay(client, httpPort, socketPort));
            } catch (IOException e) {
                if (!running) {
                    return;
                }
            }
        }
    }

    /** Reads the request head, then pipes the connection to the HTTP server or the socket server. */
    private void relay(Socket client, int httpPort, int socketPort) {
        try (Socket c = client) {
            InputStream in = new BufferedInputStream(c.getInputStream());
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            in.mark(65536);
            int last4 = 0;
            int n;
            while ((n = in.read()) >= 0 && head.size() < 65536) {
                head.write(n);
                last4 = (last4 << 8) | n;
                if (last4 == 0x0D0A0D0A) {
                    break;
                }
            }
            in.reset();
            boolean upgrade = UPGRADE.matcher(head.toString(StandardCharsets.ISO_8859_1)).find();
            try (Socket back = new Socket(InetAddress.getLoopbackAddress(), upgrade ? socketPort : httpPort)) {
                pool.execute(() -> {
                    try {
                        in.transferTo(back.getOutputStream());
                        back.shutdownOutput();
                    } catch (IOException ignored) {
                        // the other direction closes both
                    }
                });
                InputStream answer = back.getInputStream();
                if (!upgrade) {
                    c.getOutputStream().write(answerHead(answer));
                }
                answer.transferTo(c.getOutputStream());
            }
        } catch (IOException ignored) {
            // a dropped connection
        }
    }

    /**
     * Reads an HTTP answer's head. The JDK server writes header names as "X-abc-def"; the client
     * looks the bitrate header up in a case-sensitive map, so its name goes out as the client
     * spells it.
     */
    private static byte[] answerHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int last4 = 0;
        int n;
        while (last4 != 0x0D0A0D0A && (n = in.read()) >= 0) {
            head.write(n);
            last4 = (last4 << 8) | n;
        }
        return BITRATE_NAME.matcher(head.toString(StandardCharsets.ISO_8859_1)).replaceFirst(BITRATE_HEADER + ":")
                .getBytes(StandardCharsets.ISO_8859_1);
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            ex.getResponseHeaders().set("Connection", "close");
            String path = ex.getRequestURI().getRawPath();
            if (path.startsWith("/s/JSON/")) {
                apiCall(ex, path.substring("/s/JSON/".length()));
            } else if (path.equals("/library") || path.startsWith("/library/")) {
                library(ex);
            } else if (path.startsWith("/artwork-upload")) {
                upload(ex);
            } else if (path.startsWith("/artwork/")) {
                artwork(ex, URLDecoder.decode(path.substring("/artwork/".length()), StandardCharsets.UTF_8));
            } else if (path.startsWith("/stream/")) {
                stream(ex, path.substring("/stream".length()));
            } else if (path.equals("/se") || path.startsWith("/se/")) {
                home(ex);
            } else if (path.startsWith("/oauth/")) {
                oauth(ex, path.substring("/oauth/".length()));
            } else if (path.startsWith("/payments/")) {
                payments(ex);
            } else if (path.startsWith("/sonos/control/api/v1/")) {
                sonos(ex, path.substring("/sonos/control/api/v1/".length()));
            } else if (path.startsWith("/sonos-app/control/oauth/refresh")) {
                sonosRefresh(ex);
            } else {
                text(ex, 404, "Not found: " + path);
            }
        } catch (RuntimeException e) {
            text(ex, 500, "Server error: " + e);
        } finally {
            ex.close();
        }
    }

    private void apiCall(HttpExchange ex, String mode) throws IOException {
        if (!ex.getRequestMethod().equals("POST")) {
            text(ex, 405, "POST only");
            return;
        }
        JsonObject body = body(ex);
        json(ex, 200, api.call(mode, body, caller(ex)));
    }

    private ApiModes.Caller caller(HttpExchange ex) {
        ApiModes.Caller c = new ApiModes.Caller();
        c.authorization = ex.getRequestHeaders().getFirst("Authorization");
        c.client = ex.getRequestHeaders().getFirst(APP_HEADER);
        c.userAgent = ex.getRequestHeaders().getFirst("User-Agent");
        c.remoteAddr = ex.getRemoteAddress().getAddress().getHostAddress();
        return c;
    }

    /** The library call: POST of URL-encoded JSON (mode, user_id, token), or a Bearer token. */
    private void library(HttpExchange ex) throws IOException {
        JsonObject body = body(ex);
        JsonObject answer;
        int code;
        synchronized (state) {
            StubState.Session s = state.authenticate(ex.getRequestHeaders().getFirst("Authorization"), body);
            if (s == null) {
                code = 401;
                answer = StubState.failure(false, "Not authenticated");
            } else {
                code = 200;
                answer = new JsonObject();
                answer.addProperty("result", true);
                answer.addProperty("authenticated", true);
                answer.addProperty("message", "");
                answer.add("library", state.libraryJson(s.user));
            }
        }
        json(ex, code, answer);
    }

    private void payments(HttpExchange ex) throws IOException {
        JsonObject body = body(ex);
        JsonObject o = new JsonObject();
        synchronized (state) {
            o.addProperty("result", false);
            o.addProperty("authorized", state.authenticate(ex.getRequestHeaders().getFirst("Authorization"), body) != null);
            o.addProperty("premium", false);
            o.addProperty("message", "The receipt could not be verified.");
        }
        json(ex, 200, o);
    }

    /** GET /artwork/&lt;id&gt;[-80|-150|-300|-1000]; a collage asks for four ids separated by spaces. */
    private void artwork(HttpExchange ex, String what) throws IOException {
        Matcher m = Pattern.compile("^(.*?)(?:-(\\d+))?$").matcher(what.trim());
        if (!m.matches()) {
            text(ex, 404, "Not found");
            return;
        }
        int size = m.group(2) != null ? Math.min(1000, Math.max(16, Integer.parseInt(m.group(2)))) : 300;
        String[] parts = m.group(1).trim().split("\\s+");
        long[] ids = new long[Math.min(4, parts.length)];
        byte[] uploaded = null;
        String type = "image/png";
        synchronized (state) {
            for (int i = 0; i < ids.length; i++) {
                try {
                    ids[i] = Long.parseLong(parts[i].replaceAll("-\\d+$", ""));
                } catch (NumberFormatException e) {
                    text(ex, 404, "Not found");
                    return;
                }
                if (!state.artwork.containsKey(ids[i])) {
                    text(ex, 404, "No artwork " + ids[i]);
                    return;
                }
            }
            if (ids.length == 1 && state.artwork.get(ids[0]) != null) {
                uploaded = state.artwork.get(ids[0]);
                type = state.artworkTypes.getOrDefault(ids[0], "image/jpeg");
            }
        }
        byte[] image = uploaded;
        if (image == null) {
            String key = java.util.Arrays.toString(ids) + size;
            synchronized (generated) {
                image = generated.computeIfAbsent(key, k -> Media.png(ids, size));
            }
        }
        ex.getResponseHeaders().set("Cache-Control", "max-age=86400");
        bytes(ex, 200, type, image);
    }

    /** POST multipart: _userid, _token, client, device_name, and uploaded_file or artworkurl. */
    private void upload(HttpExchange ex) throws IOException {
        Map<String, Media.Part> parts = Media.multipart(ex.getRequestHeaders().getFirst("Content-Type"), ex.getRequestBody().readAllBytes());
        JsonObject o = new JsonObject();
        synchronized (state) {
            JsonObject auth = new JsonObject();
            for (String k : new String[]{"_userid", "_token"}) {
                if (parts.containsKey(k)) {
                    auth.addProperty(k, parts.get(k).text());
                }
            }
            StubState.Session s = state.authenticate(null, auth);
            Media.Part file = parts.get("uploaded_file");
            Media.Part url = parts.get("artworkurl");
            if (s == null) {
                o.addProperty("result", false);
                o.addProperty("message", "Not authenticated");
            } else if (file != null && isImage(file.data)) {
                long id = state.nextId();
                state.artwork.put(id, file.data);
                state.artworkTypes.put(id, file.contentType != null && file.contentType.startsWith("image/") && !file.contentType.contains(".")
                        ? file.contentType : imageType(file.data));
                o.addProperty("result", true);
                o.addProperty("artwork_id", String.valueOf(id));
                o.addProperty("message", "");
            } else if (url != null && url.text().trim().matches("(?i)https?://\\S+")) {
                long id = state.nextId();
                state.artwork.put(id, null);
                state.artworkUrls.put(id, url.text().trim());
                o.addProperty("result", true);
                o.addProperty("artwork_id", String.valueOf(id));
                o.addProperty("message", "");
            } else {
                o.addProperty("result", false);
                o.addProperty("message", file != null ? "The file is not an image" : "No image or URL given");
            }
        }
        json(ex, 200, o);
    }

    private static boolean isImage(byte[] d) {
        return imageType(d) != null;
    }

    private static String imageType(byte[] d) {
        if (d.length > 8 && (d[0] & 0xFF) == 0x89 && d[1] == 'P' && d[2] == 'N' && d[3] == 'G') {
            return "image/png";
        }
        if (d.length > 3 && (d[0] & 0xFF) == 0xFF && (d[1] & 0xFF) == 0xD8) {
            return "image/jpeg";
        }
        if (d.length > 6 && d[0] == 'G' && d[1] == 'I' && d[2] == 'F') {
            return "image/gif";
        }
        if (d.length > 12 && d[0] == 'R' && d[1] == 'I' && d[8] == 'W' && d[9] == 'E' && d[10] == 'B' && d[11] == 'P') {
            return "image/webp";
        }
        return null;
    }

    /**
     * GET or HEAD /stream/&lt;kbps|orig&gt;/&lt;path&gt;?Signature=&lt;token&gt;&amp;user_id=...: the track whose
     * file path (less its first four characters) is &lt;path&gt;, as WAV, with Range support.
     */
    private void stream(HttpExchange ex, String path) throws IOException {
        String method = ex.getRequestMethod();
        if (!method.equals("GET") && !method.equals("HEAD")) {
            text(ex, 405, "GET or HEAD only");
            return;
        }
        String query = ex.getRequestURI().getRawQuery();
        int slash = path.indexOf('/', 1);
        String quality = slash > 0 ? path.substring(1, slash) : "";
        if (slash < 0 || !(quality.equals("orig") || quality.matches("\\d+"))) {
            text(ex, 404, "Not found");
            return;
        }
        String file = path.substring(slash);
        StubState.User user;
        long trackId = -1;
        int seconds = 0;
        synchronized (state) {
            String signature = QueueSocket.query("?" + query, "Signature");
            String userId = QueueSocket.query("?" + query, "user_id");
            StubState.Grant grant = signature == null ? null : state.grantsByAccess.get(signature);
            StubState.Session s = grant != null && grant.accessExpiresAt > System.currentTimeMillis() ? grant.session
                    : signature == null ? null : state.sessionsByToken.get(signature);
            if (s == null || (userId != null && !userId.equals(String.valueOf(s.user.id)))) {
                text(ex, 403, "Forbidden");
                return;
            }
            user = s.user;
            for (Map.Entry<Long, JsonObject> e : user.library.tracks.entrySet()) {
                String f = StubState.str(e.getValue(), "file");
                if (f != null && f.length() > 4 && f.substring(4).equals(file)) {
                    trackId = e.getKey();
                    seconds = e.getValue().get("length").getAsInt();
                }
            }
        }
        if (trackId < 0) {
            text(ex, 404, "No such track");
            return;
        }
        byte[] audio;
        String key = "wav" + trackId + ":" + seconds;
        synchronized (generated) {
            long id = trackId;
            int len = seconds;
            audio = generated.computeIfAbsent(key, k -> Media.wav(id, len));
        }
        long from = 0;
        long to = audio.length - 1;
        int code = 200;
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null) {
            Matcher m = RANGE.matcher(range.trim());
            if (!m.matches() || (m.group(1).isEmpty() && m.group(2).isEmpty())) {
                text(ex, 416, "Bad range");
                return;
            }
            if (m.group(1).isEmpty()) {
                from = Math.max(0, audio.length - Long.parseLong(m.group(2)));
            } else {
                from = Long.parseLong(m.group(1));
                if (!m.group(2).isEmpty()) {
                    to = Math.min(to, Long.parseLong(m.group(2)));
                }
            }
            if (from >= audio.length || from > to) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + audio.length);
                text(ex, 416, "Range not satisfiable");
                return;
            }
            code = 206;
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + audio.length);
        }
        long length = to - from + 1;
        ex.getResponseHeaders().set("Content-Type", "audio/wav");
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        ex.getResponseHeaders().set(BITRATE_HEADER, String.valueOf(Media.KBPS));
        if (method.equals("HEAD")) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(length));
            ex.sendResponseHeaders(code, -1);
            return;
        }
        ex.sendResponseHeaders(code, length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(audio, (int) from, (int) length);
        }
        synchronized (state) {
            user.streamedBytes += length;
        }
    }

    /** GET /se/?user_id=&amp;token=&amp;...: the home rows. */
    private void home(HttpExchange ex) throws IOException {
        String query = "?" + ex.getRequestURI().getRawQuery();
        JsonObject auth = new JsonObject();
        auth.addProperty("token", QueueSocket.query(query, "token"));
        auth.addProperty("user_id", QueueSocket.query(query, "user_id"));
        JsonObject answer;
        synchronized (state) {
            StubState.Session s = state.authenticate(ex.getRequestHeaders().getFirst("Authorization"), auth);
            answer = s == null ? null : state.homeJson(s.user);
        }
        if (answer == null) {
            json(ex, 401, StubState.failure(false, "Not authenticated"));
        } else {
            json(ex, 200, answer);
        }
    }

    // ---------------------------------------------------------------- OAuth device flow

    private void oauth(HttpExchange ex, String what) throws IOException {
        String method = ex.getRequestMethod();
        if (what.equals("device/code") && method.equals("GET")) {
            JsonObject o = new JsonObject();
            synchronized (state) {
                StubState.DeviceCode dc = new StubState.DeviceCode();
                dc.deviceCode = state.newToken();
                String letters = "BCDFGHJKLMNPQRSTVWXZ";
                StringBuilder code = new StringBuilder();
                String random = state.newToken();
                for (int i = 0; i < 8; i++) {
                    code.append(letters.charAt(Integer.parseInt(random.substring(i * 2, i * 2 + 2), 16) % letters.length()));
                    if (i == 3) {
                        code.append('-');
                    }
                }
                dc.userCode = code.toString();
                dc.expiresAt = System.currentTimeMillis() + 600_000;
                state.deviceCodes.put(dc.deviceCode, dc);
                o.addProperty("device_code", dc.deviceCode);
                o.addProperty("user_code", dc.userCode);
                o.addProperty("verification_uri", baseUrl + "/oauth/device");
                o.addProperty("verification_uri_complete", baseUrl + "/oauth/device?user_code=" + dc.userCode);
                o.addProperty("expires_in", 600);
                o.addProperty("interval", 1);
            }
            json(ex, 200, o);
        } else if (what.equals("token") && method.equals("POST")) {
            token(ex, body(ex));
        } else if (what.equals("revoke") && method.equals("POST")) {
            JsonObject body = body(ex);
            synchronized (state) {
                StubState.Grant g = state.grantsByRefresh.get(StubState.str(body, "refresh_token"));
                if (g != null) {
                    state.endSession(g.session);
                    queue.sessionEnded(g.session);
                }
            }
            json(ex, 200, new JsonObject());
        } else if (what.equals("device") && method.equals("GET")) {
            String code = QueueSocket.query("?" + ex.getRequestURI().getRawQuery(), "user_code");
            bytes(ex, 200, "text/html; charset=utf-8", ("<html><body><form method=\"post\" action=\"/oauth/device\">"
                    + "Code <input name=\"user_code\" value=\"" + (code == null ? "" : code.replaceAll("[^A-Z-]", "")) + "\"> "
                    + "Email <input name=\"email\"> Password <input name=\"password\" type=\"password\"> "
                    + "<button>Approve</button></form></body></html>").getBytes(StandardCharsets.UTF_8));
        } else if (what.equals("device") && method.equals("POST")) {
            JsonObject form = body(ex);
            String email = StubState.str(form, "email");
            String code = StubState.str(form, "user_code");
            boolean ok;
            synchronized (state) {
                StubState.User u = state.userByEmail(email);
                ok = u != null && u.password.equals(StubState.str(form, "password")) && code != null;
            }
            if (ok && approveDeviceCode(code, email)) {
                text(ex, 200, "Device approved");
            } else {
                text(ex, ok ? 400 : 403, ok ? "Unknown or expired code" : "Wrong email or password");
            }
        } else {
            text(ex, 404, "Not found");
        }
    }

    /** POST /oauth/token: grant_type device_code (poll) or refresh_token. */
    private void token(HttpExchange ex, JsonObject form) throws IOException {
        String grantType = StubState.str(form, "grant_type");
        JsonObject o = new JsonObject();
        int code;
        synchronized (state) {
            StubState.Session session = null;
            StubState.Grant grant = null;
            if ("device_code".equals(grantType)) {
                StubState.DeviceCode dc = state.deviceCodes.get(StubState.str(form, "device_code"));
                if (dc == null || dc.expiresAt < System.currentTimeMillis()) {
                    o.addProperty("error", "invalid_grant");
                } else if (dc.approvedFor == null) {
                    o.addProperty("error", "authorization_pending");
                } else {
                    state.deviceCodes.remove(dc.deviceCode);
                    ApiModes.Caller c = caller(ex);
                    session = state.newSession(dc.approvedFor, c.client, c.client != null ? c.client + " device" : "device", c.userAgent, c.remoteAddr);
                    grant = new StubState.Grant();
                    grant.session = session;
                    grant.refreshToken = state.newToken();
                    state.grantsByRefresh.put(grant.refreshToken, grant);
                }
            } else if ("refresh_token".equals(grantType)) {
                grant = state.grantsByRefresh.get(StubState.str(form, "refresh_token"));
                if (grant == null || !state.sessionsByUuid.containsKey(grant.session.uuid)) {
                    grant = null;
                    o.addProperty("error", "invalid_grant");
                } else {
                    state.grantsByAccess.remove(grant.accessToken);
                    session = grant.session;
                }
            } else {
                o.addProperty("error", "unsupported_grant_type");
            }
            if (grant != null) {
                grant.accessToken = state.newToken();
                grant.accessExpiresAt = System.currentTimeMillis() + 3600_000;
                state.grantsByAccess.put(grant.accessToken, grant);
                o.addProperty("access_token", grant.accessToken);
                o.addProperty("refresh_token", grant.refreshToken);
                o.addProperty("token_type", "Bearer");
                o.addProperty("expires_in", 3600);
                o.addProperty("scope", "user.account:read");
                code = 200;
                queue.sendSessions(session.user);
            } else {
                code = 400;
            }
        }
        json(ex, code, o);
    }

    // ---------------------------------------------------------------- speaker cloud (one household, group, player)

    private JsonObject newSonosTokens() {
        String access = state.newToken();
        String refresh = state.newToken();
        sonosAccessTokens.add(access);
        sonosRefreshTokens.put(refresh, access);
        JsonObject o = new JsonObject();
        o.addProperty("access_token", access);
        o.addProperty("refresh_token", refresh);
        // The stub never lets these tokens lapse: an access token stays in sonosAccessTokens until
        // its refresh token is used, whereas the Sonos authorization service stops accepting an
        // access token once expires_in has passed.
        o.addProperty("expires_in", 86400);
        return o;
    }

    private void sonosRefresh(HttpExchange ex) throws IOException {
        String refresh = QueueSocket.query("?" + ex.getRequestURI().getRawQuery(), "refresh_token");
        JsonObject o;
        synchronized (state) {
            if (refresh == null || !sonosRefreshTokens.containsKey(refresh)) {
                o = null;
            } else {
                sonosAccessTokens.remove(sonosRefreshTokens.remove(refresh));
                o = newSonosTokens();
            }
        }
        if (o == null) {
            json(ex, 401, StubState.failure(false, "Unknown refresh token"));
        } else {
            json(ex, 200, o);
        }
    }

    private void sonos(HttpExchange ex, String path) throws IOException {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        synchronized (state) {
            if (auth == null || !auth.startsWith("Bearer ") || !sonosAccessTokens.contains(auth.substring(7).trim())) {
                sonosError(ex, 401, "ERROR_NOT_AUTHORIZED");
                return;
            }
        }
        JsonObject body = ex.getRequestMethod().equals("POST") ? body(ex) : new JsonObject();
        String[] p = path.split("/");
        JsonObject o = new JsonObject();
        if (path.equals("households")) {
            com.google.gson.JsonArray list = new com.google.gson.JsonArray();
            JsonObject h = new JsonObject();
            // Every token sees this one fixed household here, whereas the Sonos Control API lists
            // the households linked to the account that owns the token.
            h.addProperty("id", "Household_1");
            list.add(h);
            o.add("households", list);
        } else if (p.length == 3 && p[0].equals("households") && p[2].equals("groups")) {
            if (!p[1].equals("Household_1")) {
                sonosError(ex, 404, "ERROR_RESOURCE_GONE");
                return;
            }
            com.google.gson.JsonArray groups = new com.google.gson.JsonArray();
            JsonObject g = new JsonObject();
            g.addProperty("id", "Group_1");
            g.addProperty("name", "Living Room");
            g.addProperty("coordinatorId", "Player_1");
            synchronized (state) {
                g.addProperty("playbackState", sonosPlayback);
            }
            com.google.gson.JsonArray ids = new com.google.gson.JsonArray();
            ids.add("Player_1");
            g.add("playerIds", ids);
            groups.add(g);
            com.google.gson.JsonArray players = new com.google.gson.JsonArray();
            JsonObject pl = new JsonObject();
            pl.addProperty("id", "Player_1");
            pl.addProperty("name", "Living Room");
            pl.addProperty("icon", "");
            pl.addProperty("softwareVersion", "1.0");
            pl.addProperty("apiVersion", "1.0");
            pl.addProperty("minApiVersion", "1.0");
            com.google.gson.JsonArray caps = new com.google.gson.JsonArray();
            caps.add("PLAYBACK");
            caps.add("CLOUD");
            pl.add("capabilities", caps);
            com.google.gson.JsonArray devices = new com.google.gson.JsonArray();
            devices.add("Device_1");
            pl.add("deviceIds", devices);
            players.add(pl);
            o.add("groups", groups);
            o.add("players", players);
        } else if (p.length == 4 && p[0].equals("households") && p[2].equals("musicServiceAccounts") && p[3].equals("match")) {
            o.addProperty("id", "Account_" + Math.abs(String.valueOf(StubState.str(body, "userIdHashCode")).hashCode()));
        } else if (p.length >= 2 && p[0].equals("groups") && !p[1].equals("Group_1")) {
            sonosError(ex, 404, "ERROR_RESOURCE_GONE");
            return;
        } else if (p.length == 4 && p[0].equals("groups") && p[2].equals("playbackSession") && p[3].equals("joinOrCreate")) {
            o.addProperty("sessionId", "Session_1");
            o.addProperty("sessionState", "SESSION_STATE_CONNECTED");
            o.addProperty("sessionCreated", true);
        } else if (p.length == 3 && p[0].equals("groups") && p[2].equals("playback")) {
            synchronized (state) {
                o.addProperty("playbackState", sonosPlayback);
            }
        } else if (p.length == 4 && p[0].equals("groups") && p[2].equals("playback")) {
            synchronized (state) {
                if (p[3].equals("play")) {
                    sonosPlayback = "PLAYBACK_STATE_PLAYING";
                } else if (p[3].equals("pause")) {
                    sonosPlayback = "PLAYBACK_STATE_PAUSED";
                } else if (p[3].equals("togglePlayPause")) {
                    sonosPlayback = sonosPlayback.equals("PLAYBACK_STATE_PLAYING") ? "PLAYBACK_STATE_PAUSED" : "PLAYBACK_STATE_PLAYING";
                }
            }
        } else if (p.length == 4 && p[0].equals("playbackSessions") && p[2].equals("playbackSession")) {
            if (!p[1].equals("Session_1")) {
                sonosError(ex, 404, "ERROR_SESSION_NOT_FOUND");
                return;
            }
            if (p[3].equals("loadCloudQueue") && StubState.bool(body, "playOnCompletion")) {
                synchronized (state) {
                    sonosPlayback = "PLAYBACK_STATE_PLAYING";
                }
            }
        } else if (!(path.endsWith("/subscription") || path.endsWith("/groupVolume"))) {
            sonosError(ex, 404, "ERROR_INVALID_PARAMETER");
            return;
        }
        json(ex, 200, o);
    }

    private void sonosError(HttpExchange ex, int code, String reason) throws IOException {
        ex.getResponseHeaders().set("X-Sonos-Reason", reason);
        JsonObject o = new JsonObject();
        o.addProperty("errorCode", reason);
        json(ex, code, o);
    }

    // ---------------------------------------------------------------- reading and writing

    /** The body as JSON: plain JSON, URL-encoded JSON (the library call) or a form. */
    private static JsonObject body(HttpExchange ex) throws IOException {
        String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")).toLowerCase(Locale.ROOT);
        if (text.isEmpty()) {
            return new JsonObject();
        }
        if (!type.contains("x-www-form-urlencoded") && !text.startsWith("{")) {
            String decoded = URLDecoder.decode(text, StandardCharsets.UTF_8).trim();
            if (decoded.startsWith("{")) {
                text = decoded;
            }
        }
        if (text.startsWith("{")) {
            JsonElement e = JsonParser.parseString(text);
            return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        }
        JsonObject form = new JsonObject();
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.addProperty(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static void json(HttpExchange ex, int code, JsonObject o) throws IOException {
        bytes(ex, code, "application/json; charset=utf-8", GSON.toJson(o).getBytes(StandardCharsets.UTF_8));
    }

    private static void text(HttpExchange ex, int code, String text) throws IOException {
        bytes(ex, code, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    private static void bytes(HttpExchange ex, int code, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        if (ex.getRequestMethod().equals("HEAD")) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(data.length));
            ex.sendResponseHeaders(code, -1);
            return;
        }
        ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }
}
