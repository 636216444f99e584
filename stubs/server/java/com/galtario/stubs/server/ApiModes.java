/*
 * Stands in for the app's own server (stubs/server): the JSON API calls (POST <api>/<mode>).
 */
package com.galtario.stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import com.galtario.stubs.server.StubState.Library;
import com.galtario.stubs.server.StubState.Session;
import com.galtario.stubs.server.StubState.User;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;

import static com.galtario.stubs.server.StubState.array;
import static com.galtario.stubs.server.StubState.bool;
import static com.galtario.stubs.server.StubState.failure;
import static com.galtario.stubs.server.StubState.has;
import static com.galtario.stubs.server.StubState.lng;
import static com.galtario.stubs.server.StubState.longs;
import static com.galtario.stubs.server.StubState.str;

/**
 * The stand-in server's answers to the client's JSON calls. Every call but login, login_token and
 * forgot_password needs a session (Bearer access token, or the body's user_id and token). A
 * successful answer is the full envelope plus the call's own fields; an edit of the library
 * changes the user's data, moves its last-modified time and tells the user's play-queue sockets.
 */
final class ApiModes {

    private final StubState st;
    private final QueueSocket queue;
    private final Random random = new Random();

    ApiModes(StubState st, QueueSocket queue) {
        this.st = st;
        this.queue = queue;
    }

    /** The request as the server saw it: headers the answers use. */
    static final class Caller {
        String authorization;
        String client;
        String userAgent;
        String remoteAddr;
    }

    JsonObject call(String mode, JsonObject b, Caller c) {
        synchronized (st) {
            switch (mode) {
                case "login":
                    return login(b, c);
                case "login_token":
                    return loginWithToken(str(b, "login_token"), null, c);
                case "forgot_password":
                    return forgotPassword(b);
                default:
                    break;
            }
            Session s = st.authenticate(c.authorization, b);
            if (s == null) {
                return failure(false, "Not authenticated");
            }
            User u = s.user;
            Library l = u.library;
            switch (mode) {
                // ---------------------------------------------------------------- account
                case "status":
                    return status(s, b);
                case "logout":
                    st.endSession(s);
                    queue.sessionEnded(s);
                    return result(true, false, "Logged out");
                case "revoke_token":
                    return revokeToken(s, str(b, "session_uuid"));
                case "changeemailaddress":
                    return changeEmail(s, str(b, "password"), str(b, "email_address"));
                case "changepassword":
                    return changePassword(s, str(b, "old_password"), str(b, "new_password"));
                case "device_authentication":
                    return deviceAuthentication(s, str(b, "auth_type"), str(b, "auth_name"));
                case "authenticate_device":
                    return authenticateDevice(s, b, c);
                case "playqueue_token": {
                    String token = st.newToken();
                    st.queueTokens.put(token, s);
                    st.queueTokenExpiry.put(token, System.currentTimeMillis() + 10 * 60 * 1000);
                    JsonObject o = st.envelope(s);
                    o.addProperty("token", token);
                    return o;
                }
                case "streaming_usage": {
                    JsonObject o = st.envelope(s);
                    o.addProperty("bytes", u.streamedBytes);
                    o.addProperty("rbytes", String.valueOf(u.streamedBytes));
                    o.addProperty("readable", readable(u.streamedBytes));
                    return o;
                }
                case "set_preference": {
                    String name = str(b, "preference");
                    if (name == null || name.isEmpty()) {
                        return failure(true, "No preference given");
                    }
                    u.preferences.addProperty(name, Objects.toString(str(b, "value"), ""));
                    queue.preferencesChanged(u);
                    return st.envelope(s);
                }
                case "setbitratepref": {
                    String bitrate = str(b, "bitrate");
                    if (bitrate == null || !(bitrate.equals("orig") || bitrate.matches("\\d+"))) {
                        return failure(true, "Unknown bitrate: " + bitrate);
                    }
                    u.preferences.addProperty("bitratepref", bitrate);
                    queue.preferencesChanged(u);
                    return st.envelope(s);
                }
                case "send_message":
                    return sendMessage(s, str(b, "message"));
                case "flag_read":
                    return flagRead(s, lng(b, "id"));
                case "blackbox": {
                    JsonObject entry = new JsonObject();
                    entry.addProperty("user_id", u.id);
                    entry.addProperty("session_uuid", s.uuid);
                    entry.addProperty("method", str(b, "method"));
                    entry.addProperty("log", str(b, "log"));
                    st.blackbox.add(entry);
                    return st.envelope(s);
                }
                case "badfile": {
                    Long track = lng(b, "track_id");
                    if (track == null || !l.tracks.containsKey(track)) {
                        return failure(true, "Unknown track");
                    }
                    JsonObject report = new JsonObject();
                    report.addProperty("user_id", u.id);
                    report.addProperty("track_id", track);
                    report.add("kbps", b.get("kbps"));
                    report.addProperty("error", str(b, "error"));
                    st.repairs.add(report);
                    JsonObject o = st.envelope(s);
                    o.addProperty("message", "The track has been reported");
                    return o;
                }

                // ---------------------------------------------------------------- bookmarks, user data
                case "getbookmarks": {
                    JsonObject o = st.envelope(s);
                    o.add("bookmarks", u.bookmarks.deepCopy());
                    return o;
                }
                case "setbookmarks": {
                    JsonElement bookmarks = b.get("bookmarks");
                    u.bookmarks = bookmarks != null && bookmarks.isJsonObject() ? bookmarks.getAsJsonObject().deepCopy() : new JsonObject();
                    u.bookmarksLastModified = Math.max(System.currentTimeMillis() / 1000, u.bookmarksLastModified + 1);
                    queue.bookmarksChanged(u);
                    return st.envelope(s);
                }
                case "gettrackuserdata": {
                    Long track = lng(b, "track_id");
                    JsonArray list = new JsonArray();
                    for (JsonObject d : u.userData) {
                        if (Objects.equals(lng(d, "track_id"), track)) {
                            list.add(d.deepCopy());
                        }
                    }
                    JsonObject o = st.envelope(s);
                    o.add("userdata", list);
                    return o;
                }
                case "settrackuserdata":
                    return setTrackUserData(s, b);
                case "deletetrackuserdata": {
                    Long id = lng(b, "id");
                    if (!u.userData.removeIf(d -> Objects.equals(lng(d, "id"), id))) {
                        return failure(true, "No such user data");
                    }
                    return st.envelope(s);
                }

                // ---------------------------------------------------------------- playlists
                case "createplaylist":
                    return createPlaylist(s, b);
                case "createPlaylistFolder": {
                    String name = str(b, "name");
                    if (name == null || name.trim().isEmpty()) {
                        return failure(true, "A folder needs a name");
                    }
                    long id = st.nextId();
                    l.playlists.put(id, playlist(id, name, "", new ArrayList<>(), "folder", l.playlists.size()));
                    JsonObject o = edited(s);
                    o.addProperty("playlist_id", id);
                    o.add("tracks", new JsonArray());
                    return o;
                }
                case "updateplaylist": {
                    Long id = lng(b, "playlist", "playlist_id");
                    JsonObject p = id == null ? null : l.playlists.get(id);
                    if (p == null) {
                        return failure(true, "Unknown playlist");
                    }
                    if (has(b, "tracks")) {
                        p.add("tracks", array(longs(b, "tracks")));
                    }
                    if (str(b, "name") != null) {
                        p.addProperty("name", str(b, "name"));
                    }
                    JsonObject o = edited(s);
                    o.addProperty("playlist_id", id);
                    o.add("tracks", p.get("tracks").deepCopy());
                    return o;
                }
                case "appendplaylist": {
                    Long id = lng(b, "playlist", "playlist_id");
                    JsonObject p = id == null ? null : l.playlists.get(id);
                    if (p == null) {
                        return failure(true, "Unknown playlist");
                    }
                    Set<Long> tracks = new LinkedHashSet<>(longs(p, "tracks"));
                    for (Long t : longs(b, "tracks")) {
                        // a folder's "tracks" are the ids of the playlists it holds
                        if ("folder".equals(str(p, "type")) ? l.playlists.containsKey(t) : l.tracks.containsKey(t)) {
                            tracks.add(t);
                        }
                    }
                    p.add("tracks", array(new ArrayList<>(tracks)));
                    JsonObject o = edited(s);
                    o.addProperty("playlist_id", id);
                    o.add("tracks", p.get("tracks").deepCopy());
                    return o;
                }
                case "deleteplaylist": {
                    Long id = lng(b, "playlist", "playlist_id");
                    JsonObject p = id == null ? null : l.playlists.get(id);
                    if (p == null) {
                        return failure(true, "Unknown playlist");
                    }
                    if (bool(p, "system_created")) {
                        return failure(true, "A system playlist cannot be deleted");
                    }
                    l.playlists.remove(id);
                    for (JsonObject other : l.playlists.values()) {
                        if ("folder".equals(str(other, "type"))) {
                            List<Long> children = longs(other, "tracks");
                            children.remove(id);
                            other.add("tracks", array(children));
                        }
                    }
                    return edited(s);
                }
                case "playlistorder": {
                    List<Long> order = longs(b, "playlists");
                    for (int i = 0; i < order.size(); i++) {
                        JsonObject p = l.playlists.get(order.get(i));
                        if (p != null) {
                            p.addProperty("sort", i);
                        }
                    }
                    return edited(s);
                }
                case "makeplaylistpublic":
                case "revokeplaylistpublic": {
                    Long id = lng(b, "playlist_id", "playlist");
                    JsonObject p = id == null ? null : l.playlists.get(id);
                    if (p == null) {
                        return failure(true, "Unknown playlist");
                    }
                    boolean share = mode.equals("makeplaylistpublic");
                    if (share && str(p, "public_id") == null) {
                        p.addProperty("public_id", st.newToken().substring(0, 12));
                    } else if (!share) {
                        p.add("public_id", com.google.gson.JsonNull.INSTANCE);
                    }
                    JsonObject o = edited(s);
                    if (share) {
                        o.addProperty("public_id", str(p, "public_id"));
                    }
                    return o;
                }

                // ---------------------------------------------------------------- tracks, artists, albums
                case "update_track":
                    return updateTracks(s, b.get("tracks"));
                case "create_artist": {
                    String name = str(b, "name");
                    if (name == null || name.trim().isEmpty()) {
                        return failure(true, "An artist needs a name");
                    }
                    long id = st.nextId();
                    JsonObject a = new JsonObject();
                    a.addProperty("name", name.trim());
                    a.addProperty("rating", 0);
                    a.add("artwork_id", com.google.gson.JsonNull.INSTANCE);
                    a.add("icatid", com.google.gson.JsonNull.INSTANCE);
                    a.addProperty("trashed", false);
                    l.artists.put(id, a);
                    JsonObject o = edited(s);
                    o.addProperty("artist_id", id);
                    return o;
                }
                case "create_album": {
                    String name = str(b, "name");
                    Long artist = lng(b, "artist_id");
                    if (name == null || name.trim().isEmpty() || artist == null || !l.artists.containsKey(artist)) {
                        return failure(true, "An album needs a name and a known artist");
                    }
                    long id = st.nextId();
                    JsonObject a = new JsonObject();
                    a.addProperty("name", name.trim());
                    a.addProperty("rating", 0);
                    a.addProperty("trashed", false);
                    a.addProperty("artist_id", artist);
                    a.addProperty("disc", 1);
                    a.addProperty("year", 0);
                    a.add("artists_additional", new JsonArray());
                    l.albums.put(id, a);
                    JsonObject o = edited(s);
                    o.addProperty("album_id", id);
                    return o;
                }
                case "trash":
                case "restore": {
                    List<Long> ids = longs(b, "tracks");
                    if (ids.isEmpty()) {
                        return failure(true, "No tracks given");
                    }
                    for (Long id : ids) {
                        JsonObject t = l.tracks.get(id);
                        if (t != null) {
                            t.addProperty("trashed", mode.equals("trash"));
                        }
                    }
                    return edited(s);
                }
                case "empty_trash": {
                    List<Long> ids = longs(b, "tracks");
                    List<Long> removed = new ArrayList<>();
                    for (Map.Entry<Long, JsonObject> e : l.tracks.entrySet()) {
                        if (bool(e.getValue(), "trashed") && (ids.isEmpty() || ids.contains(e.getKey()))) {
                            removed.add(e.getKey());
                        }
                    }
                    for (Long id : removed) {
                        l.tracks.remove(id);
                        u.bookmarks.remove(String.valueOf(id));
                        u.userData.removeIf(d -> Objects.equals(lng(d, "track_id"), id));
                    }
                    for (Map<Long, JsonObject> holders : List.of(l.playlists, l.tags)) {
                        for (JsonObject h : holders.values()) {
                            if (!"folder".equals(str(h, "type"))) {
                                List<Long> tracks = longs(h, "tracks");
                                tracks.removeAll(removed);
                                h.add("tracks", array(tracks));
                            }
                        }
                    }
                    return edited(s);
                }

                // ---------------------------------------------------------------- tags
                case "createtag": {
                    String name = str(b, "name");
                    if (name == null || name.trim().isEmpty()) {
                        return failure(true, "A tag needs a name");
                    }
                    for (JsonObject t : l.tags.values()) {
                        if (name.trim().equalsIgnoreCase(str(t, "name"))) {
                            return failure(true, "A tag with that name already exists");
                        }
                    }
                    long id = st.nextId();
                    JsonObject t = new JsonObject();
                    t.addProperty("name", name.trim());
                    t.add("tracks", new JsonArray());
                    t.addProperty("archived", false);
                    l.tags.put(id, t);
                    JsonObject o = edited(s);
                    o.addProperty("id", id);
                    return o;
                }
                case "deletetags": {
                    List<Long> ids = longs(b, "tagids");
                    if (!l.tags.keySet().removeAll(ids)) {
                        return failure(true, "Unknown tag");
                    }
                    return edited(s);
                }
                case "tagtracks": {
                    JsonObject tag = tag(l, b.get("tagid"));
                    if (tag == null) {
                        return failure(true, "Unknown tag");
                    }
                    List<Long> tracks = longs(tag, "tracks");
                    for (Long id : longs(b, "tracks")) {
                        if (bool(b, "untag")) {
                            tracks.remove(id);
                        } else if (l.tracks.containsKey(id) && !tracks.contains(id)) {
                            tracks.add(id);
                        }
                    }
                    tag.add("tracks", array(tracks));
                    return edited(s);
                }
                case "archivetracks": {
                    JsonElement ids = b.get("tagids");
                    boolean any = false;
                    for (JsonElement id : ids != null && ids.isJsonArray() ? ids.getAsJsonArray() : new JsonArray()) {
                        JsonObject tag = tag(l, id);
                        if (tag != null) {
                            tag.addProperty("archived", bool(b, "archived"));
                            any = true;
                        }
                    }
                    return any ? edited(s) : failure(true, "Unknown tag");
                }

                // ---------------------------------------------------------------- ratings
                case "ratetrack":
                    return rateTracks(s, longs(b, "track_id"), lng(b, "rating"));
                case "ratealbum":
                case "rateartist": {
                    Long rating = lng(b, "rating");
                    if (rating == null || rating < 0 || rating > 5) {
                        return failure(true, "A rating is 0 to 5");
                    }
                    Map<Long, JsonObject> table = mode.equals("ratealbum") ? l.albums : l.artists;
                    List<Long> ids = longs(b, mode.equals("ratealbum") ? "album_id" : "artist_id");
                    for (Long id : ids) {
                        JsonObject row = table.get(id);
                        if (row == null) {
                            return failure(true, "Unknown id " + id);
                        }
                        row.addProperty("rating", rating);
                    }
                    return edited(s);
                }

                // ---------------------------------------------------------------- artwork
                case "get_artwork": {
                    Long id = lng(b, "track_id", "id");
                    JsonObject t = id == null ? null : l.tracks.get(id);
                    if (t == null) {
                        return failure(true, "Unknown track");
                    }
                    Set<Long> art = new LinkedHashSet<>();
                    addArt(art, t.get("artwork_id"));
                    for (JsonObject other : l.tracks.values()) {
                        if (Objects.equals(lng(other, "album_id"), lng(t, "album_id"))) {
                            addArt(art, other.get("artwork_id"));
                        }
                    }
                    JsonObject artist = l.artists.get(lng(t, "artist_id"));
                    if (artist != null) {
                        addArt(art, artist.get("artwork_id"));
                    }
                    JsonArray list = new JsonArray();
                    for (Long a : art) {
                        JsonObject o = new JsonObject();
                        o.addProperty("artwork_id", a);
                        list.add(o);
                    }
                    JsonObject o = st.envelope(s);
                    o.add("art", list);
                    return o;
                }
                case "set_artwork":
                case "playlist_artwork":
                case "set_artist_artwork": {
                    Long art = lng(b, "artwork_id");
                    if (art == null || !st.artwork.containsKey(art)) {
                        return failure(true, "Unknown artwork");
                    }
                    Map<Long, JsonObject> table = mode.equals("set_artwork") ? l.tracks : mode.equals("playlist_artwork") ? l.playlists : l.artists;
                    List<Long> ids = longs(b, mode.equals("set_artwork") ? "tracks" : mode.equals("playlist_artwork") ? "playlist_id" : "artist_id");
                    if (ids.isEmpty()) {
                        return failure(true, "Nothing to set the artwork of");
                    }
                    for (Long id : ids) {
                        JsonObject row = table.get(id);
                        if (row == null) {
                            return failure(true, "Unknown id " + id);
                        }
                        row.addProperty("artwork_id", art);
                    }
                    return edited(s);
                }

                // ---------------------------------------------------------------- track lists
                case "random_tracks": {
                    List<Long> ids = playable(l);
                    Collections.shuffle(ids, random);
                    JsonObject o = st.envelope(s);
                    o.add("tracks", array(ids.subList(0, Math.min(100, ids.size()))));
                    return o;
                }
                case "similar_tracks":
                case "createtracklist": {
                    Long seed = lng(b, "track_id");
                    if (seed == null || !l.tracks.containsKey(seed)) {
                        return failure(true, "Unknown track");
                    }
                    Long max = lng(b, "max");
                    JsonObject o = st.envelope(s);
                    o.add("tracks", array(similar(l, seed, max == null || max <= 0 ? 25 : max.intValue(), str(b, "favor"),
                            !has(b, "similar_artists") || bool(b, "similar_artists"))));
                    return o;
                }
                default:
                    return failure(true, "Unknown mode: " + mode);
            }
        }
    }

    // ---------------------------------------------------------------- account

    private JsonObject login(JsonObject b, Caller c) {
        String email = str(b, "email_address", "email");
        if (email == null) {
            return loginWithToken(str(b, "login_token"), lng(b, "user_id"), c);
        }
        User u = st.userByEmail(email);
        String password = str(b, "password");
        if (u == null || password == null || !password.equals(u.password)) {
            return failure(false, "The email address or password is incorrect.");
        }
        Session s = st.newSession(u, c.client, deviceName(c), c.userAgent, c.remoteAddr);
        s.deviceHash = str(b, "device_name");
        queue.sendSessions(u);
        return st.envelope(s);
    }

    /** A one-time login token (from forgot_password's mail or issueLoginToken) signs a device in. */
    private JsonObject loginWithToken(String token, Long userId, Caller c) {
        User u = token == null ? null : st.loginTokens.get(token);
        if (u == null || (userId != null && userId != u.id)) {
            return failure(false, "The login link is invalid or has expired.");
        }
        st.loginTokens.remove(token);
        Session s = st.newSession(u, c.client, deviceName(c), c.userAgent, c.remoteAddr);
        queue.sendSessions(u);
        return st.envelope(s);
    }

    private static String deviceName(Caller c) {
        return c.client != null ? c.client + " device" : "device";
    }

    private JsonObject forgotPassword(JsonObject b) {
        User u = st.userByEmail(str(b, "email_address", "email"));
        if (u == null) {
            return failure(false, "No account uses that email address.");
        }
        String token = st.newToken();
        st.loginTokens.put(token, u);
        JsonObject mail = new JsonObject();
        mail.addProperty("to", u.email);
        mail.addProperty("subject", "Reset your password");
        mail.addProperty("user_id", u.id);
        mail.addProperty("login_token", token);
        st.outbox.add(mail);
        return result(true, false, "We have sent a link to reset your password to " + u.email + ".");
    }

    private JsonObject status(Session s, JsonObject b) {
        if (b.has("fbtoken")) {
            return failure(false, "Facebook sign-in is not available");
        }
        JsonElement history = b.get("history");
        if (history != null && history.isJsonArray()) {
            for (JsonElement day : history.getAsJsonArray()) {
                JsonElement plays = day.isJsonObject() ? day.getAsJsonObject().get("plays") : null;
                if (plays != null && plays.isJsonObject()) {
                    for (Map.Entry<String, JsonElement> p : plays.getAsJsonObject().entrySet()) {
                        JsonObject t = s.user.library.tracks.get(parse(p.getKey()));
                        int n = p.getValue().getAsInt();
                        if (t != null && n > 0) {
                            t.addProperty("plays", t.get("plays").getAsInt() + n);
                            s.user.plays += n;
                        }
                    }
                }
            }
        }
        return st.envelope(s);
    }

    private JsonObject revokeToken(Session s, String uuid) {
        Session target = uuid == null ? null : st.sessionsByUuid.get(uuid);
        if (target == null || target.user != s.user) {
            return failure(true, "Unknown session");
        }
        st.endSession(target);
        queue.sessionEnded(target);
        return target == s ? result(true, false, "Signed out") : st.envelope(s);
    }

    private JsonObject changeEmail(Session s, String password, String email) {
        // the app's change-email screen sends the account's current address in this field
        if (password == null || !(password.equals(s.user.password) || password.equalsIgnoreCase(s.user.email))) {
            return failure(true, "The password is incorrect.");
        }
        if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            return failure(true, "That is not a valid email address.");
        }
        User other = st.userByEmail(email);
        if (other != null && other != s.user) {
            return failure(true, "That email address is already in use.");
        }
        s.user.email = email.trim();
        JsonObject o = st.envelope(s);
        o.addProperty("message", "Your email address has been changed.");
        return o;
    }

    private JsonObject changePassword(Session s, String old, String replacement) {
        if (old == null || !old.equals(s.user.password)) {
            return failure(true, "The current password is incorrect.");
        }
        if (replacement == null || replacement.length() < 6) {
            return failure(true, "The new password must have at least 6 characters.");
        }
        s.user.password = replacement;
        JsonObject o = st.envelope(s);
        o.addProperty("message", "Your password has been changed.");
        return o;
    }

    private JsonObject deviceAuthentication(Session s, String type, String name) {
        if (type == null || type.isEmpty()) {
            return failure(true, "No device type given");
        }
        StubState.DeviceAuth auth = new StubState.DeviceAuth();
        auth.user = s.user;
        auth.type = type;
        auth.name = name;
        String token = st.newToken();
        st.deviceAuths.put(token, auth);
        JsonObject o = st.envelope(s);
        o.addProperty("auth_token", token);
        return o;
    }

    /** Turns a device_authentication token into a session of its own for that device. */
    private JsonObject authenticateDevice(Session s, JsonObject b, Caller c) {
        StubState.DeviceAuth auth = st.deviceAuths.get(Objects.toString(str(b, "auth_token"), ""));
        if (auth == null || auth.user != s.user) {
            return failure(true, "The device could not be authenticated.");
        }
        st.deviceAuths.remove(str(b, "auth_token"));
        String name = str(b, "device_name");
        Session device = st.newSession(s.user, Objects.toString(str(b, "client"), auth.type), name != null ? name : auth.name, c.userAgent, c.remoteAddr);
        device.data = str(b, "data");
        queue.sendSessions(s.user);
        JsonObject o = st.envelope(s);
        o.addProperty("device_token", device.token);
        return o;
    }

    private JsonObject sendMessage(Session s, String text) {
        if (text == null || text.trim().isEmpty()) {
            return failure(true, "The message is empty");
        }
        JsonObject m = new JsonObject();
        m.addProperty("id", st.nextId());
        m.addProperty("to_id", 1000000); // support, as the client numbers it (Messages.IB_USER_ID)
        m.addProperty("from_id", s.user.id);
        m.addProperty("sent_on", StubState.DATE.format(Instant.now()));
        m.addProperty("message", text);
        s.user.messages.add(m);
        queue.message(s.user, m);
        return st.envelope(s);
    }

    private JsonObject flagRead(Session s, Long id) {
        for (JsonObject m : s.user.messages) {
            if (Objects.equals(lng(m, "id"), id) && Objects.equals(lng(m, "to_id"), s.user.id)) {
                m.addProperty("read_on", StubState.DATE.format(Instant.now()));
                return st.envelope(s);
            }
        }
        return failure(true, "No such message");
    }

    private JsonObject setTrackUserData(Session s, JsonObject b) {
        Long track = lng(b, "track_id");
        String type = str(b, "type");
        if (track == null || !s.user.library.tracks.containsKey(track) || type == null) {
            return failure(true, "User data needs a known track and a type");
        }
        Long id = lng(b, "id");
        JsonObject d = null;
        for (JsonObject x : s.user.userData) {
            if (id != null && id != 0 && Objects.equals(lng(x, "id"), id)) {
                d = x;
            }
        }
        if (d == null) {
            d = new JsonObject();
            d.addProperty("id", st.nextId());
            s.user.userData.add(d);
        }
        d.addProperty("track_id", track);
        d.addProperty("type", type);
        d.addProperty("name", str(b, "name"));
        d.addProperty("value", str(b, "value"));
        JsonObject o = st.envelope(s);
        o.add("userdata", d.deepCopy());
        return o;
    }

    // ---------------------------------------------------------------- library edits

    /** After a change: move the last-modified time, tell the user's sockets, answer the envelope. */
    private JsonObject edited(Session s) {
        queue.libraryChanged(s.user, st.touch(s.user));
        return st.envelope(s);
    }

    private JsonObject playlist(long id, String name, String description, List<Long> tracks, String type, int sort) {
        JsonObject p = new JsonObject();
        p.addProperty("name", name);
        p.addProperty("description", description);
        p.addProperty("uid", "pl-" + id);
        p.add("tracks", array(tracks));
        p.addProperty("type", type);
        p.add("public_id", com.google.gson.JsonNull.INSTANCE);
        p.add("artwork_id", com.google.gson.JsonNull.INSTANCE);
        p.addProperty("system_created", false);
        p.addProperty("sort", sort);
        return p;
    }

    private JsonObject createPlaylist(Session s, JsonObject b) {
        Library l = s.user.library;
        String name = str(b, "name");
        if (name == null || name.trim().isEmpty()) {
            return failure(true, "A playlist needs a name");
        }
        List<Long> tracks = new ArrayList<>();
        for (Long t : longs(b, "tracks")) {
            if (l.tracks.containsKey(t) && !tracks.contains(t)) {
                tracks.add(t);
            }
        }
        Long seed = lng(b, "seed");
        if (tracks.isEmpty() && seed != null && l.tracks.containsKey(seed)) {
            tracks = similar(l, seed, 25, null, true);
        }
        String mood = str(b, "mood");
        if (tracks.isEmpty() && mood != null && !mood.isEmpty()) {
            for (Map.Entry<Long, JsonObject> e : l.tracks.entrySet()) {
                if (!bool(e.getValue(), "trashed") && mood.equalsIgnoreCase(str(e.getValue(), "genre"))) {
                    tracks.add(e.getKey());
                }
            }
        }
        long id = st.nextId();
        JsonObject p = playlist(id, name.trim(), Objects.toString(str(b, "description"), ""), tracks, null, l.playlists.size());
        if (bool(b, "sharable")) {
            p.addProperty("public_id", st.newToken().substring(0, 12));
        }
        l.playlists.put(id, p);
        JsonObject o = edited(s);
        o.addProperty("playlist_id", id);
        o.add("tracks", array(tracks));
        if (str(p, "public_id") != null) {
            o.addProperty("public_id", str(p, "public_id"));
        }
        return o;
    }

    private JsonObject updateTracks(Session s, JsonElement updates) {
        Library l = s.user.library;
        if (updates == null || !updates.isJsonArray() || updates.getAsJsonArray().isEmpty()) {
            return failure(true, "No tracks given");
        }
        for (JsonElement e : updates.getAsJsonArray()) {
            JsonObject x = e.getAsJsonObject();
            Long id = lng(x, "file_id");
            Long artist = lng(x, "artist_id");
            Long album = lng(x, "album_id");
            if (id == null || !l.tracks.containsKey(id) || (artist != null && !l.artists.containsKey(artist))
                    || (album != null && !l.albums.containsKey(album))) {
                return failure(true, "Unknown track, artist or album");
            }
            if (str(x, "title") != null && str(x, "title").trim().isEmpty()) {
                return failure(true, "A track needs a title");
            }
        }
        for (JsonElement e : updates.getAsJsonArray()) {
            JsonObject x = e.getAsJsonObject();
            JsonObject t = l.tracks.get(lng(x, "file_id"));
            if (str(x, "title") != null) {
                t.addProperty("title", str(x, "title"));
            }
            if (str(x, "genre") != null) {
                t.addProperty("genre", str(x, "genre"));
            }
            if (str(x, "year") != null) {
                t.addProperty("year", Objects.requireNonNullElse(parse(str(x, "year")), 0L));
            }
            if (str(x, "track_no") != null) {
                t.addProperty("track", Objects.requireNonNullElse(parse(str(x, "track_no")), 0L));
            }
            Long artist = lng(x, "artist_id");
            if (artist != null) {
                t.addProperty("artist_id", artist);
                if (str(x, "artist") != null) {
                    l.artists.get(artist).addProperty("name", str(x, "artist"));
                }
            }
            Long album = lng(x, "album_id");
            if (album != null) {
                t.addProperty("album_id", album);
                if (str(x, "album") != null) {
                    l.albums.get(album).addProperty("name", str(x, "album"));
                }
            }
        }
        return edited(s);
    }

    /** Sets track ratings; 4 and 5 put the tracks on the thumbs-up playlist, other ratings take them off. */
    private JsonObject rateTracks(Session s, List<Long> ids, Long rating) {
        Library l = s.user.library;
        if (rating == null || rating < 0 || rating > 5) {
            return failure(true, "A rating is 0 to 5");
        }
        if (ids.isEmpty() || !l.tracks.keySet().containsAll(ids)) {
            return failure(true, "Unknown track");
        }
        Long thumbsUp = null;
        for (Map.Entry<Long, JsonObject> e : l.playlists.entrySet()) {
            if ("thumbsup".equals(str(e.getValue(), "type"))) {
                thumbsUp = e.getKey();
            }
        }
        if (thumbsUp == null) {
            thumbsUp = st.nextId();
            JsonObject p = playlist(thumbsUp, "Thumbs Up", "", new ArrayList<>(), "thumbsup", l.playlists.size());
            p.addProperty("system_created", true);
            l.playlists.put(thumbsUp, p);
        }
        JsonObject p = l.playlists.get(thumbsUp);
        List<Long> liked = longs(p, "tracks");
        for (Long id : ids) {
            l.tracks.get(id).addProperty("rating", rating);
            liked.remove(id);
            if (rating >= 4) {
                liked.add(0, id);
            }
        }
        p.add("tracks", array(liked));
        JsonObject o = edited(s);
        o.add("tracks", array(liked));
        o.addProperty("playlist_id", String.valueOf(thumbsUp));
        return o;
    }

    private static JsonObject tag(Library l, JsonElement idOrName) {
        if (idOrName == null || idOrName.isJsonNull() || !idOrName.isJsonPrimitive()) {
            return null;
        }
        Long id = parse(idOrName.getAsString());
        if (id != null && l.tags.containsKey(id)) {
            return l.tags.get(id);
        }
        for (JsonObject t : l.tags.values()) {
            if (idOrName.getAsString().equals(str(t, "name"))) {
                return t;
            }
        }
        return null;
    }

    private static void addArt(Set<Long> art, JsonElement id) {
        if (id != null && !id.isJsonNull()) {
            art.add(id.getAsLong());
        }
    }

    private static List<Long> playable(Library l) {
        List<Long> ids = new ArrayList<>();
        for (Map.Entry<Long, JsonObject> e : l.tracks.entrySet()) {
            if (!bool(e.getValue(), "trashed")) {
                ids.add(e.getKey());
            }
        }
        return ids;
    }

    /**
     * Tracks like the seed, the seed first: same artist, same genre and a near year score, "favor"
     * ("artist", "genre" or "year") doubles its part, and without similar_artists only the seed's
     * artist counts.
     */
    private static List<Long> similar(Library l, long seed, int max, String favor, boolean otherArtists) {
        JsonObject s = l.tracks.get(seed);
        List<Long> ids = playable(l);
        ids.remove(Long.valueOf(seed));
        ids.removeIf(id -> score(s, l.tracks.get(id), favor) == 0
                || (!otherArtists && !Objects.equals(lng(s, "artist_id"), lng(l.tracks.get(id), "artist_id"))));
        ids.sort(Comparator.comparingInt((Long id) -> -score(s, l.tracks.get(id), favor)).thenComparing(id -> id));
        List<Long> list = new ArrayList<>();
        list.add(seed);
        list.addAll(ids.subList(0, Math.min(ids.size(), Math.max(0, max - 1))));
        return list;
    }

    private static int score(JsonObject a, JsonObject b, String favor) {
        int score = 0;
        if (Objects.equals(lng(a, "artist_id"), lng(b, "artist_id"))) {
            score += "artist".equals(favor) ? 6 : 3;
        }
        if (Objects.equals(str(a, "genre"), str(b, "genre"))) {
            score += "genre".equals(favor) ? 4 : 2;
        }
        Long ya = lng(a, "year");
        Long yb = lng(b, "year");
        if (ya != null && yb != null && ya > 0 && Math.abs(ya - yb) <= 5) {
            score += "year".equals(favor) ? 2 : 1;
        }
        return score;
    }

    // ---------------------------------------------------------------- small helpers

    private static JsonObject result(boolean result, boolean authenticated, String message) {
        JsonObject o = failure(authenticated, message);
        o.addProperty("result", result);
        return o;
    }

    private static Long parse(String s) {
        try {
            return Long.valueOf(s.trim());
        } catch (RuntimeException e) {
            return null;
        }
    }

    static String readable(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        }
        String[] units = {"KB", "MB", "GB", "TB"};
        double v = bytes;
        int i = -1;
        while (v >= 1024 && i < units.length - 1) {
            v /= 1024;
            i++;
        }
        return String.format(java.util.Locale.ROOT, "%.1f %s", v, units[i]);
    }
}
