/*
 * Stands in for the app's own server (stubs/server): the in-memory state of the stand-in.
 */
package com.galtario.stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * State of the stand-in server, kept in memory and seeded from stubs/server/data/seed.json: users,
 * their sessions and tokens, each user's library, artwork, bookmarks, track user data, messages and
 * what the server "sent" (mails, debug logs, repair reports). It also builds the JSON the client
 * reads: the response envelope and the library tables. Every reader and writer holds this
 * object's lock.
 */
public final class StubState {

    /** Dates travel as UTC "yyyy-MM-dd HH:mm:ss", the form the client parses. */
    public static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.ROOT).withZone(ZoneOffset.UTC);

    /** Column order of each library table (the client's database/table enums). */
    static final String[] TRACK_COLUMNS = {"genre", "trashed", "track", "uploaded_on", "uploaded_time", "file", "uid", "plays",
            "size", "artwork_id", "artist_id", "icatid", "length", "title", "path", "rating", "album_id", "enid", "year", "type",
            "replay_gain", "artists_additional", "genres_additional"};
    static final String[] ALBUM_COLUMNS = {"name", "rating", "tracks", "trashed", "artist_id", "disc", "year", "artists_additional"};
    static final String[] ARTIST_COLUMNS = {"name", "rating", "tracks", "artwork_id", "icatid", "trashed"};
    static final String[] PLAYLIST_COLUMNS = {"name", "description", "uid", "tracks", "type", "public_id", "artwork_id", "system_created", "sort"};
    static final String[] TRASH_COLUMNS = {"name", "tracks"};
    static final String[] ADDITIONAL_COLUMNS = {"artist_id", "type", "phrase"};

    /** The streaming path of a track: the client drops the first four characters ("/128"). */
    static String trackFile(long trackId) {
        return "/128/t/" + trackId + ".wav";
    }

    public static final class User {
        public final long id;
        String email;
        String password;
        final boolean verified;
        final boolean tester;
        final JsonObject preferences;
        final Library library = new Library();
        final List<JsonObject> messages = new ArrayList<>();
        /** trackId -> {position, paused_on, device} */
        JsonObject bookmarks = new JsonObject();
        /** whole seconds, the unit the client's smart pause compares */
        long bookmarksLastModified;
        /** {id, track_id, type, name, value} */
        final List<JsonObject> userData = new ArrayList<>();
        int plays;
        long streamedBytes;

        User(long id, String email, String password, boolean verified, boolean tester, JsonObject preferences) {
            this.id = id;
            this.email = email;
            this.password = password;
            this.verified = verified;
            this.tester = tester;
            this.preferences = preferences;
        }

        public String email() {
            return email;
        }
    }

    /** One signed-in device: its legacy token, its session uuid and what it told us about itself. */
    public static final class Session {
        public final String uuid;
        public final String token;
        public final User user;
        String client;
        String deviceName;
        String userAgent;
        String remoteAddr;
        String deviceHash;
        /** what the device said it stands for (a speaker group id), sent back in the sessions list */
        String data;
        long lastLogin;

        Session(String uuid, String token, User user) {
            this.uuid = uuid;
            this.token = token;
            this.user = user;
        }
    }

    /** A user's library. Album and artist track lists and the trash are derived from the tracks. */
    static final class Library {
        final Map<Long, JsonObject> artists = new LinkedHashMap<>();
        final Map<Long, JsonObject> albums = new LinkedHashMap<>();
        final Map<Long, JsonObject> tracks = new LinkedHashMap<>();
        final Map<Long, JsonObject> playlists = new LinkedHashMap<>();
        final Map<Long, JsonObject> tags = new LinkedHashMap<>();
        long lastModified;
    }

    /** An OAuth device code, pending until approved for a user. */
    static final class DeviceCode {
        String deviceCode;
        String userCode;
        long expiresAt;
        User approvedFor;
    }

    /** An OAuth grant: access and refresh token of one session. */
    static final class Grant {
        Session session;
        String accessToken;
        long accessExpiresAt;
        String refreshToken;
    }

    /** A token issued by device_authentication (cast receivers, speakers) for authenticate_device. */
    static final class DeviceAuth {
        User user;
        String type;
        String name;
    }

    private final SecureRandom random = new SecureRandom();
    private long nextId = 100000;

    String baseUrl = "";
    final Map<Long, User> users = new LinkedHashMap<>();
    final Map<String, Session> sessionsByToken = new LinkedHashMap<>();
    final Map<String, Session> sessionsByUuid = new LinkedHashMap<>();
    final Map<String, DeviceCode> deviceCodes = new LinkedHashMap<>();
    final Map<String, Grant> grantsByAccess = new HashMap<>();
    final Map<String, Grant> grantsByRefresh = new HashMap<>();
    /** play-queue socket token -> session, with its expiry */
    final Map<String, Session> queueTokens = new HashMap<>();
    final Map<String, Long> queueTokenExpiry = new HashMap<>();
    /** one-time login token -> user */
    final Map<String, User> loginTokens = new HashMap<>();
    final Map<String, DeviceAuth> deviceAuths = new HashMap<>();
    /** artwork id -> uploaded bytes and type; a null value means generated */
    final Map<Long, byte[]> artwork = new LinkedHashMap<>();
    final Map<Long, String> artworkTypes = new HashMap<>();
    final Map<Long, String> artworkUrls = new HashMap<>();
    /** session uuids with an open play-queue socket, and how many */
    final Map<String, Integer> connected = new HashMap<>();
    /** what the server sent or received besides answers: mails, debug logs, bad-file reports */
    final List<JsonObject> outbox = new ArrayList<>();
    final List<JsonObject> blackbox = new ArrayList<>();
    final List<JsonObject> repairs = new ArrayList<>();
    /** What the envelope reports: the newest app version, maintenance (its message, null when off), review promotion. */
    String appVersion = "1.0.0";
    String maintenance;
    boolean allowReview;

    /** Loads the seed from the class path (stubs/server/seed.json) or from stubs/server/data/seed.json. */
    static StubState seeded() throws IOException {
        StubState state = new StubState();
        try (InputStream in = openSeed()) {
            state.load(JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject());
        }
        return state;
    }

    private static InputStream openSeed() throws IOException {
        InputStream in = StubState.class.getClassLoader().getResourceAsStream("stubs/server/seed.json");
        if (in != null) {
            return in;
        }
        for (Path p : new Path[]{Paths.get("stubs/server/data/seed.json"), Paths.get("../stubs/server/data/seed.json")}) {
            if (Files.exists(p)) {
                return Files.newInputStream(p);
            }
        }
        throw new IOException("seed.json of the stand-in server not found");
    }

    private void load(JsonObject seed) {
        long now = nowSecondsMs();
        JsonObject lib = seed.getAsJsonObject("library");
        for (JsonElement e : seed.getAsJsonArray("users")) {
            JsonObject u = e.getAsJsonObject();
            User user = new User(u.get("id").getAsLong(), u.get("email").getAsString(), u.get("password").getAsString(),
                    bool(u, "verified"), bool(u, "tester"), u.getAsJsonObject("preferences").deepCopy());
            fill(user.library, lib);
            user.library.lastModified = now;
            for (JsonElement m : seed.getAsJsonArray("messages")) {
                JsonObject msg = m.getAsJsonObject().deepCopy();
                msg.addProperty("to_id", user.id);
                user.messages.add(msg);
            }
            users.put(user.id, user);
        }
    }

    /** Copies the seed library into a user's library, filling the columns the seed leaves out. */
    private void fill(Library l, JsonObject lib) {
        int sort = 0;
        for (JsonElement e : lib.getAsJsonArray("artists")) {
            JsonObject a = e.getAsJsonObject().deepCopy();
            defaults(a, "rating", 0, "trashed", false);
            nullIfMissing(a, "artwork_id", "icatid");
            l.artists.put(a.remove("id").getAsLong(), a);
            knowArtwork(a.get("artwork_id"));
        }
        for (JsonElement e : lib.getAsJsonArray("albums")) {
            JsonObject a = e.getAsJsonObject().deepCopy();
            defaults(a, "rating", 0, "trashed", false, "disc", 1);
            if (!a.has("artists_additional")) {
                a.add("artists_additional", new JsonArray());
            }
            l.albums.put(a.remove("id").getAsLong(), a);
        }
        for (JsonElement e : lib.getAsJsonArray("tracks")) {
            JsonObject t = e.getAsJsonObject().deepCopy();
            long id = t.remove("id").getAsLong();
            defaults(t, "trashed", false, "plays", 0, "rating", 0, "type", "audio/wav", "replay_gain", 0);
            t.addProperty("file", trackFile(id));
            t.addProperty("uid", "trk-" + id);
            t.addProperty("size", Media.wavSize(t.get("length").getAsInt()));
            JsonObject album = l.albums.get(lng(t, "album_id"));
            JsonObject artist = l.artists.get(lng(t, "artist_id"));
            t.addProperty("path", (artist != null ? str(artist, "name") : "") + "/" + (album != null ? str(album, "name") : ""));
            nullIfMissing(t, "icatid", "enid");
            for (String k : new String[]{"artists_additional", "genres_additional"}) {
                if (!t.has(k)) {
                    t.add(k, new JsonArray());
                }
            }
            l.tracks.put(id, t);
            knowArtwork(t.get("artwork_id"));
        }
        for (JsonElement e : lib.getAsJsonArray("playlists")) {
            JsonObject p = e.getAsJsonObject().deepCopy();
            long id = p.remove("id").getAsLong();
            defaults(p, "description", "", "system_created", false, "sort", sort++);
            p.addProperty("uid", "pl-" + id);
            nullIfMissing(p, "type", "public_id", "artwork_id");
            l.playlists.put(id, p);
        }
        for (JsonElement e : lib.getAsJsonArray("tags")) {
            JsonObject t = e.getAsJsonObject().deepCopy();
            defaults(t, "archived", false);
            l.tags.put(t.remove("id").getAsLong(), t);
        }
    }

    private void knowArtwork(JsonElement id) {
        if (id != null && !id.isJsonNull()) {
            artwork.putIfAbsent(id.getAsLong(), null);
        }
    }

    private static void defaults(JsonObject o, Object... pairs) {
        for (int i = 0; i < pairs.length; i += 2) {
            String k = (String) pairs[i];
            if (!o.has(k)) {
                o.add(k, json(pairs[i + 1]));
            }
        }
    }

    private static void nullIfMissing(JsonObject o, String... keys) {
        for (String k : keys) {
            if (!o.has(k)) {
                o.add(k, JsonNull.INSTANCE);
            }
        }
    }

    // ---------------------------------------------------------------- ids, tokens, time

    long nextId() {
        return nextId++;
    }

    String newToken() {
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }

    String newUuid() {
        String t = newToken();
        return t.substring(0, 8) + "-" + t.substring(8, 12) + "-" + t.substring(12, 16) + "-" + t.substring(16, 20) + "-" + t.substring(20);
    }

    static long nowSecondsMs() {
        return System.currentTimeMillis() / 1000 * 1000;
    }

    /** Moves a library's last-modified time on, by at least a second so every edit shows. */
    String touch(User u) {
        u.library.lastModified = Math.max(nowSecondsMs(), u.library.lastModified + 1000);
        return DATE.format(Instant.ofEpochMilli(u.library.lastModified));
    }

    // ---------------------------------------------------------------- users and sessions

    User userByEmail(String email) {
        if (email == null) {
            return null;
        }
        for (User u : users.values()) {
            if (u.email.equalsIgnoreCase(email.trim())) {
                return u;
            }
        }
        return null;
    }

    Session newSession(User u, String client, String deviceName, String userAgent, String remoteAddr) {
        Session s = new Session(newUuid(), newToken(), u);
        s.client = client;
        s.deviceName = deviceName;
        s.userAgent = userAgent;
        s.remoteAddr = remoteAddr;
        s.lastLogin = System.currentTimeMillis();
        sessionsByToken.put(s.token, s);
        sessionsByUuid.put(s.uuid, s);
        return s;
    }

    /** Ends a session: its token, its OAuth grants and its play-queue tokens stop working. */
    void endSession(Session s) {
        sessionsByToken.remove(s.token);
        sessionsByUuid.remove(s.uuid);
        grantsByAccess.values().removeIf(g -> g.session == s);
        grantsByRefresh.values().removeIf(g -> g.session == s);
        queueTokens.values().removeIf(q -> q == s);
    }

    List<Session> sessionsOf(User u) {
        List<Session> list = new ArrayList<>();
        for (Session s : sessionsByUuid.values()) {
            if (s.user == u) {
                list.add(s);
            }
        }
        return list;
    }

    /**
     * The session a request speaks for: a Bearer access token when one is sent, otherwise the
     * legacy token in the body (and the user id, when sent, must match).
     */
    Session authenticate(String authorization, JsonObject body) {
        if (authorization != null && authorization.startsWith("Bearer ")) {
            Grant g = grantsByAccess.get(authorization.substring(7).trim());
            return g != null && g.accessExpiresAt > System.currentTimeMillis() ? g.session : null;
        }
        String token = str(body, "token", "_token", "user_token", "userToken");
        Session s = token != null ? sessionsByToken.get(token) : null;
        if (s == null) {
            return null;
        }
        Long uid = lng(body, "user_id", "userId", "_userid");
        return uid == null || uid == s.user.id ? s : null;
    }

    // ---------------------------------------------------------------- JSON the client reads

    /** The full envelope every successful answer carries (Api.updateFromResponse reads it all). */
    JsonObject envelope(Session s) {
        User u = s.user;
        JsonObject o = new JsonObject();
        o.addProperty("result", true);
        o.addProperty("authenticated", true);
        o.addProperty("message", maintenance == null ? "" : maintenance);
        o.addProperty("maintenance", maintenance != null);
        JsonArray messages = new JsonArray();
        for (JsonObject m : u.messages) {
            messages.add(m.deepCopy());
        }
        o.add("messages", messages);

        JsonObject user = new JsonObject();
        user.addProperty("id", u.id);
        user.addProperty("email_address", u.email);
        user.addProperty("token", s.token);
        user.addProperty("tester", u.tester);
        user.addProperty("premium", false);
        user.addProperty("is_artist", false);
        user.addProperty("verified", u.verified);
        user.addProperty("show_welcome", "0");
        JsonObject flags = new JsonObject();
        flags.addProperty("allow_review", allowReview);
        user.add("flags", flags);
        JsonObject session = new JsonObject();
        session.addProperty("session_uuid", s.uuid);
        session.add("sessions", sessionsJson(u));
        user.add("session", session);
        user.add("preferences", u.preferences.deepCopy());
        JsonObject subscription = new JsonObject();
        subscription.addProperty("canceled", false);
        subscription.addProperty("expired", false);
        subscription.addProperty("display_title", "Free account");
        subscription.addProperty("display_message", "No subscription");
        JsonObject payment = new JsonObject();
        payment.addProperty("type", "NONE");
        subscription.add("payment_method", payment);
        user.add("subscription", subscription);
        o.add("user", user);

        JsonObject status = new JsonObject();
        status.addProperty("plays", u.plays);
        status.addProperty("app_version", appVersion);
        status.addProperty("lastmodified", DATE.format(Instant.ofEpochMilli(u.library.lastModified)));
        status.addProperty("bookmarks_lastmodified", u.bookmarksLastModified);
        // the catalogue below: the welcome one is earned by signing in, the first-play one by a play
        JsonObject achieved = new JsonObject();
        achieved.add("1", JsonParser.parseString("{\"completed_on\":\"2024-01-01 00:00:00\"}"));
        if (u.plays > 0) {
            achieved.add("2", JsonParser.parseString("{\"completed_on\":\"" + DATE.format(Instant.now()) + "\"}"));
        }
        status.add("achievement_status", achieved);
        o.add("status", status);

        JsonObject settings = new JsonObject();
        settings.addProperty("fast_polling", 30);
        settings.addProperty("slow_polling", 300);
        settings.addProperty("artwork_server", baseUrl);
        settings.addProperty("streaming_server", baseUrl + "/stream");
        settings.add("achievements", JsonParser.parseString("[{\"id\":1,\"name\":\"Welcome\",\"description\":\"Sign in for the first time\"},"
                + "{\"id\":2,\"name\":\"First play\",\"description\":\"Play a track\"}]"));
        o.add("settings", settings);
        return o;
    }

    static JsonObject failure(boolean authenticated, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("result", false);
        o.addProperty("authenticated", authenticated);
        o.addProperty("message", message);
        o.addProperty("maintenance", false);
        return o;
    }

    JsonArray sessionsJson(User u) {
        JsonArray list = new JsonArray();
        for (Session s : sessionsOf(u)) {
            JsonObject o = new JsonObject();
            o.addProperty("session_uuid", s.uuid);
            o.addProperty("client", s.client);
            o.addProperty("device_name", s.deviceName);
            o.addProperty("nickname", "");
            o.addProperty("location", "");
            o.addProperty("remote_addr", s.remoteAddr);
            o.addProperty("user_agent", s.userAgent);
            o.addProperty("last_login", DATE.format(Instant.ofEpochMilli(s.lastLogin)));
            o.addProperty("data", s.data);
            boolean live = connected.getOrDefault(s.uuid, 0) > 0;
            o.addProperty("connected", live);
            o.addProperty("joinable", live);
            list.add(o);
        }
        return list;
    }

    /** {"map": {column: index, ...}, "id": [row], ...}, the table form the client's database reads. */
    private static JsonObject table(String[] columns, Map<Long, JsonObject> rows, Map<Long, JsonArray> derivedTracks, boolean additionalMap) {
        JsonObject map = new JsonObject();
        for (int i = 0; i < columns.length; i++) {
            map.addProperty(columns[i], i);
        }
        if (additionalMap) {
            JsonObject additional = new JsonObject();
            for (int i = 0; i < ADDITIONAL_COLUMNS.length; i++) {
                additional.addProperty(ADDITIONAL_COLUMNS[i], i);
            }
            map.add("artists_additional_map", additional);
        }
        JsonObject table = new JsonObject();
        table.add("map", map);
        for (Map.Entry<Long, JsonObject> e : rows.entrySet()) {
            JsonArray row = new JsonArray();
            for (String c : columns) {
                if (derivedTracks != null && c.equals("tracks")) {
                    row.add(derivedTracks.getOrDefault(e.getKey(), new JsonArray()));
                } else {
                    JsonElement v = e.getValue().get(c);
                    row.add(v == null ? JsonNull.INSTANCE : v.deepCopy());
                }
            }
            table.add(String.valueOf(e.getKey()), row);
        }
        return table;
    }

    /** The library object of the library call: tracks, albums, artists, playlists, trash and tags. */
    JsonObject libraryJson(User u) {
        Library l = u.library;
        Map<Long, JsonArray> albumTracks = new HashMap<>();
        Map<Long, JsonArray> artistTracks = new HashMap<>();
        JsonArray trash = new JsonArray();
        for (Map.Entry<Long, JsonObject> e : l.tracks.entrySet()) {
            albumTracks.computeIfAbsent(lng(e.getValue(), "album_id"), k -> new JsonArray()).add(e.getKey());
            artistTracks.computeIfAbsent(lng(e.getValue(), "artist_id"), k -> new JsonArray()).add(e.getKey());
            if (bool(e.getValue(), "trashed")) {
                trash.add(e.getKey());
            }
        }
        JsonObject lib = new JsonObject();
        lib.add("tracks", table(TRACK_COLUMNS, l.tracks, null, true));
        lib.add("albums", table(ALBUM_COLUMNS, l.albums, albumTracks, true));
        lib.add("artists", table(ARTIST_COLUMNS, l.artists, artistTracks, false));
        lib.add("playlists", table(PLAYLIST_COLUMNS, l.playlists, null, false));
        Map<Long, JsonObject> trashRow = new TreeMap<>();
        JsonObject t = new JsonObject();
        t.addProperty("name", "Trash");
        t.add("tracks", trash);
        trashRow.put(0L, t);
        lib.add("trash", table(TRASH_COLUMNS, trashRow, null, false));
        JsonObject tags = new JsonObject();
        for (Map.Entry<Long, JsonObject> e : l.tags.entrySet()) {
            tags.add(String.valueOf(e.getKey()), e.getValue().deepCopy());
        }
        lib.add("tags", tags);
        return lib;
    }

    /** Home rows built from the library: a greeting, recently added tracks, albums and playlists. */
    JsonObject homeJson(User u) {
        Library l = u.library;
        JsonArray home = new JsonArray();

        JsonObject text = new JsonObject();
        text.addProperty("row_type", "text");
        text.addProperty("maintitle", "Hello, " + u.email);
        text.addProperty("text", l.tracks.size() + " tracks in your library");
        home.add(text);

        List<Map.Entry<Long, JsonObject>> recent = new ArrayList<>();
        for (Map.Entry<Long, JsonObject> e : l.tracks.entrySet()) {
            if (!bool(e.getValue(), "trashed")) {
                recent.add(e);
            }
        }
        recent.sort((a, b) -> (str(b.getValue(), "uploaded_on") + str(b.getValue(), "uploaded_time"))
                .compareTo(str(a.getValue(), "uploaded_on") + str(a.getValue(), "uploaded_time")));
        JsonObject tracks = new JsonObject();
        tracks.addProperty("row_type", "track");
        tracks.addProperty("maintitle", "Recently added");
        JsonArray items = new JsonArray();
        for (Map.Entry<Long, JsonObject> e : recent) {
            items.add(String.valueOf(e.getKey()));
        }
        tracks.add("items", items);
        home.add(tracks);

        JsonObject albums = new JsonObject();
        albums.addProperty("row_type", "container");
        albums.addProperty("maintitle", "Albums");
        JsonArray albumItems = new JsonArray();
        for (Map.Entry<Long, JsonObject> a : l.albums.entrySet()) {
            List<Long> ids = new ArrayList<>();
            for (Map.Entry<Long, JsonObject> t : l.tracks.entrySet()) {
                if (a.getKey().equals(lng(t.getValue(), "album_id")) && !bool(t.getValue(), "trashed")) {
                    ids.add(t.getKey());
                }
            }
            if (!ids.isEmpty()) {
                JsonObject artist = l.artists.get(lng(a.getValue(), "artist_id"));
                albumItems.add(container(l, str(a.getValue(), "name"), artist != null ? str(artist, "name") : "", ids));
            }
        }
        albums.add("items", albumItems);
        home.add(albums);

        JsonObject playlists = new JsonObject();
        playlists.addProperty("row_type", "container");
        playlists.addProperty("maintitle", "Playlists");
        JsonArray playlistItems = new JsonArray();
        for (JsonObject p : l.playlists.values()) {
            List<Long> ids = longs(p, "tracks");
            ids.removeIf(id -> !l.tracks.containsKey(id));
            if (!ids.isEmpty() && !"folder".equals(str(p, "type"))) {
                playlistItems.add(container(l, str(p, "name"), str(p, "description"), ids));
            }
        }
        playlists.add("items", playlistItems);
        home.add(playlists);

        // A banner row: one image and the page its tap opens.
        JsonObject banner = new JsonObject();
        banner.addProperty("row_type", "banner");
        JsonObject image = new JsonObject();
        image.addProperty("uri", baseUrl + "/artwork/601-1000");
        image.addProperty("width", 1000);
        image.addProperty("height", 250);
        JsonArray images = new JsonArray();
        images.add(image);
        banner.add("images", images);
        banner.addProperty("uri", baseUrl + "/news/welcome");
        home.add(banner);

        JsonObject o = new JsonObject();
        o.addProperty("result", true);
        JsonArray modes = new JsonArray();
        modes.add("home");
        o.add("supported_modes", modes);
        o.add("home", home);
        return o;
    }

    private JsonObject container(Library l, String title, String subtitle, List<Long> ids) {
        JsonObject c = new JsonObject();
        c.addProperty("title", title);
        c.addProperty("subtitle", subtitle);
        JsonArray tracks = new JsonArray();
        for (Long id : ids) {
            tracks.add(String.valueOf(id));
        }
        c.add("tracks", tracks);
        JsonElement art = l.tracks.get(ids.get(0)).get("artwork_id");
        if (art != null && !art.isJsonNull()) {
            c.addProperty("artwork", baseUrl + "/artwork/" + art.getAsString() + "-300");
        }
        return c;
    }

    // ---------------------------------------------------------------- reading request JSON

    /** First of the keys that is present and not null, as a string. */
    static String str(JsonObject o, String... keys) {
        JsonElement e = first(o, keys);
        return e == null ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    /** First of the keys as a long; the client sends longs as strings. */
    static Long lng(JsonObject o, String... keys) {
        JsonElement e = first(o, keys);
        if (e == null) {
            return null;
        }
        try {
            return e.getAsJsonPrimitive().isNumber() ? e.getAsLong() : Long.valueOf(e.getAsString().trim());
        } catch (RuntimeException ex) {
            return null;
        }
    }

    /** "1", "true", 1 and true are true. */
    static boolean bool(JsonObject o, String... keys) {
        JsonElement e = first(o, keys);
        if (e == null || !e.isJsonPrimitive()) {
            return false;
        }
        JsonPrimitive p = e.getAsJsonPrimitive();
        if (p.isBoolean()) {
            return p.getAsBoolean();
        }
        String s = p.getAsString().trim();
        return s.equals("1") || s.equalsIgnoreCase("true");
    }

    /** A list of longs from an array (of numbers or strings) or from a single value. */
    static List<Long> longs(JsonObject o, String... keys) {
        JsonElement e = first(o, keys);
        List<Long> list = new ArrayList<>();
        if (e == null) {
            return list;
        }
        for (JsonElement x : e.isJsonArray() ? e.getAsJsonArray() : Collections.singletonList(e)) {
            try {
                if (!x.isJsonNull()) {
                    list.add(x.getAsJsonPrimitive().isNumber() ? x.getAsLong() : Long.valueOf(x.getAsString().trim()));
                }
            } catch (RuntimeException ignored) {
                // not an id
            }
        }
        return list;
    }

    static boolean has(JsonObject o, String... keys) {
        return first(o, keys) != null;
    }

    static JsonElement first(JsonObject o, String... keys) {
        if (o == null) {
            return null;
        }
        for (String k : keys) {
            JsonElement e = o.get(k);
            if (e != null && !e.isJsonNull()) {
                return e;
            }
        }
        return null;
    }

    static JsonArray array(List<Long> ids) {
        JsonArray a = new JsonArray();
        for (Long id : ids) {
            a.add(id);
        }
        return a;
    }

    static JsonElement json(Object v) {
        if (v == null) {
            return JsonNull.INSTANCE;
        }
        if (v instanceof Boolean) {
            return new JsonPrimitive((Boolean) v);
        }
        if (v instanceof Number) {
            return new JsonPrimitive((Number) v);
        }
        return new JsonPrimitive(v.toString());
    }
}
