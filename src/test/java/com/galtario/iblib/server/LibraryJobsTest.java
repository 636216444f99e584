/*
 * Runs library jobs through the iblib tasks and chains: load and reload, search, playlists,
 * ratings, trash, bookmarks, home rows, artwork, play stats, track user data, messages and debug
 * logs. Before each test, loginAndLoad logs the account in and loads its library, so every test
 * starts from a filled local database. Checks read the local copy through local and the server's
 * copy through serverCell or server(). Each task's completion is awaited by polling a flag or
 * reference that its listener sets. Edits made at the server through otherDevice, as from another
 * of the account's devices, are reverted in finally blocks so one test's changes do not reach the
 * next.
 */
package com.galtario.iblib.server;

import static com.galtario.iblib.server.ServerJobs.ADA;
import static com.galtario.iblib.server.ServerJobs.await;
import static com.galtario.iblib.server.ServerJobs.loadLibrary;
import static com.galtario.iblib.server.ServerJobs.otherAdaDevice;
import static com.galtario.iblib.server.ServerJobs.otherDevice;
import static com.galtario.iblib.server.ServerJobs.server;
import static com.galtario.iblib.server.ServerJobs.serverCell;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.galtario.iblib.Application;
import com.galtario.iblib.api.response.CreatePlaylistResponse;
import com.galtario.iblib.api.task.CreateNewPlaylistTask;
import com.galtario.iblib.api.task.DeletePlaylistTask;
import com.galtario.iblib.api.task.EnterArtworkURLTask;
import com.galtario.iblib.api.task.GetTrackUserDataTask;
import com.galtario.iblib.api.task.ReadMessageTask;
import com.galtario.iblib.api.task.RestoreTracksTask;
import com.galtario.iblib.api.task.SendDebugLogTask;
import com.galtario.iblib.api.task.SendMessageTask;
import com.galtario.iblib.api.task.SetArtworkTask;
import com.galtario.iblib.api.task.TrashTrackTask;
import com.galtario.iblib.api.task.UpdatePlaylistTask;
import com.galtario.iblib.api.task.UpdateRatingsTask;
import com.galtario.iblib.chain.ChainException;
import com.galtario.iblib.chain.StatusChain;
import com.galtario.iblib.database.JsonDatabase;
import com.galtario.iblib.database.provider.ProviderHelper;
import com.galtario.iblib.database.provider.RowNotFoundException;
import com.galtario.iblib.database.table.Playlist;
import com.galtario.iblib.database.table.Track;
import com.galtario.iblib.database.task.SearchDBTask;
import com.galtario.iblib.messaging.Messages;
import com.galtario.iblib.ratings.SetRatingTask;
import com.galtario.iblib.sharedPreferences.LibraryViewSort;
import com.galtario.iblib.suggestionEngine.GetHomeContentTask;
import com.galtario.iblib.suggestionEngine.HomeRowType;
import com.galtario.iblib.suggestionEngine.model.SuggestionEngineHome;
import com.galtario.iblib.trackUserData.TrackUserDataItem;
import com.galtario.iblib.types.ContainerData;
import com.galtario.iblib.types.ContainerType;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicReference;

/** Library jobs against the stand-in server, through the iblib tasks and chains the screens call, after Ada's login and library load. */
@RunWith(RobolectricTestRunner.class)
public class LibraryJobsTest {

    /**
     * JUnit runs this before every test; the refresh form, loadLibrary(true), is left to the test
     * that needs it.
     */
    @Before
    public void loginAndLoad() {
        ServerJobs.loginAda();
        loadLibrary(false);
    }

    /**
     * Reads one local cell, with the row id passed as a string; the declared RowNotFoundException
     * passes straight to the calling test.
     */
    private static Object local(String table, long id, Enum<?> column) throws RowNotFoundException {
        return ProviderHelper.getColumn(table, String.valueOf(id), column);
    }

    /** LibraryChain.load fills JsonDatabase and writes library.json; the refresh takes in an edit made on another device. */
    @Test
    public void libraryLoadAndReloadAfterEditElsewhere() throws Exception {
        // After the load the library is marked loaded and saved as library.json. Its last-updated
        // mark equals the server's last-modified time, which ties the two copies together.
        assertTrue(Application.db().getLoaded());
        assertTrue(new File(Application.getContext().getFilesDir(), "library.json").isFile());
        assertEquals("Low Tide", local("tracks", 31, Track.Columns.TITLE));
        assertEquals(server().lastModified(ADA), (long) Application.preferences().getLibraryLastUpdated());

        JsonObject other = otherAdaDevice();
        other.addProperty("name", "S3 made elsewhere");
        other.add("tracks", new com.google.gson.Gson().toJsonTree(new long[]{31}));
        // The playlist exists only at the server, so it stays absent locally until
        // loadLibrary(true) refreshes and the mark catches up again.
        long id = otherDevice("createplaylist", other).get("playlist_id").getAsLong();
        try {
            assertFalse(ProviderHelper.getContainsRow("playlists", String.valueOf(id)));
            loadLibrary(true);
            assertEquals("S3 made elsewhere", local("playlists", id, Playlist.Columns.NAME));
            assertEquals(server().lastModified(ADA), (long) Application.preferences().getLibraryLastUpdated());
        } finally {
            // Deleting needs the id under the key playlist, added to the same request object.
            other.addProperty("playlist", id);
            otherDevice("deleteplaylist", other);
        }

        // A fractional cell, as a replay gain may be, is written with the saved library, so its
        // row reads back in place.
        Application.db().setColumnValue("tracks", Track.Columns.REPLAY_GAIN, "33", -6.5);
        StringWriter saved = new StringWriter();
        Application.db().writeJsonToBuffer(new BufferedWriter(saved));
        JsonDatabase loaded = Application.db();
        JsonDatabase reloaded = new JsonDatabase();
        reloaded.readJsonFromStream(new ByteArrayInputStream(saved.toString().getBytes(StandardCharsets.UTF_8)));
        // The reloaded database is swapped in only so local reads from it; the finally block
        // restores the loaded one for the rest of the run.
        Application.setDb(reloaded);
        try {
            assertEquals(-6.5, local("tracks", 33, Track.Columns.REPLAY_GAIN));
        } finally {
            Application.setDb(loaded);
        }
    }

    /** SearchDBTask over the loaded library finds tracks; with all fields searched, a match only in the trash is counted, not listed. */
    @Test
    public void searchFindsTracksAndCountsTrashedMatches() {
        AtomicReference<Object[]> found = new AtomicReference<>();
        // The first term runs with all-fields search off and must list only 31. The second runs
        // with it on and must list nothing while counting one trashed match.
        for (String term : new String[]{"low tide", "old maps"}) {
            // Clearing found on each pass makes the await wait for this search instead of seeing
            // the previous result.
            found.set(null);
            Application.preferences().setSearchAllFields(term.equals("old maps"));
            // The container takes the saved sort for track lists and also carries the search term.
            ContainerData tracks = new ContainerData(new LibraryViewSort().getPreferences().getPreference(ContainerType.TRACK_LIST),
                    ContainerType.TRACK_LIST, null, null, null, term);
            // Only the ids and the trashed count are kept; tags and the cancelled flag are
            // ignored.
            new SearchDBTask(term, tracks, null, (ids, trashed, tags, cancelled) -> found.set(new Object[]{ids, trashed})).execute();
            await("search " + term, () -> found.get() != null);
            List<?> ids = (List<?>) found.get()[0];
            if (term.equals("low tide")) {
                assertEquals("[31]", ids.toString());
            } else {
                assertTrue(ids.isEmpty());
                assertEquals(1, found.get()[1]);
            }
        }
    }

    /** A playlist created, renamed and deleted, in the client's library and on the server. */
    @Test
    public void playlistCreatedRenamedAndDeleted() throws Exception {
        AtomicReference<CreatePlaylistResponse> created = new AtomicReference<>();
        // The new playlist starts with tracks 31 and 32, which the server's tracks cell must show
        // as [31,32].
        new CreateNewPlaylistTask("S3 list", false, "made by S3", null, null, new Long[]{31L, 32L},
                new CreateNewPlaylistTask.CreatePlaylistListener() {
                    @Override
                    public void onCreated(CreatePlaylistResponse response) {
                        created.set(response);
                    }

                    @Override
                    public void onFailed(CreatePlaylistResponse response) {
                        throw new AssertionError("create failed");
                    }
                }).execute();
        await("create", () -> created.get() != null);
        long id = created.get().getPlaylistId();
        assertEquals("S3 list", local("playlists", id, Playlist.Columns.NAME));
        assertEquals("[31,32]", serverCell("playlists", id, "tracks").toString());

        AtomicReference<Object> done = new AtomicReference<>();
        // The update sends the full track list along with the new name.
        new UpdatePlaylistTask(id, new ArrayList<>(Arrays.asList(31L, 32L)), "S3 renamed", done::set).execute();
        await("rename", () -> done.get() != null);
        assertEquals("S3 renamed", local("playlists", id, Playlist.Columns.NAME));
        assertEquals("S3 renamed", serverCell("playlists", id, "name").getAsString());

        done.set(null);
        new DeletePlaylistTask(id, done::set).execute();
        await("delete", () -> done.get() != null);
        assertFalse(ProviderHelper.getContainsRow("playlists", String.valueOf(id)));
        // Once the playlist is deleted, serverCell returns null for its name, and the local
        // last-updated mark must follow the server's again.
        assertNull(serverCell("playlists", id, "name"));
        assertEquals(server().lastModified(ADA), (long) Application.preferences().getLibraryLastUpdated());
    }

    /** SetRatingTask rates locally, UpdateRatingsTask sends it; the server rates and likes the track. */
    @Test
    public void ratingIsSavedLocallyAndSent() throws Exception {
        boolean[] done = {false};
        // The rating's completion starts UpdateRatingsTask, whose completion sets the flag, so one
        // await covers both saving and sending.
        new SetRatingTask(ContainerData.createTrackContainer(33L), 5L, () -> new UpdateRatingsTask(() -> done[0] = true).execute()).execute();
        await("rating", () -> done[0]);
        try {
            // The cell is read through Number so the check holds whichever boxed integer type
            // comes back. A pending count of 0 shows the rating was sent and dropped.
            assertEquals(5L, ((Number) local("tracks", 33, Track.Columns.RATING)).longValue());
            assertEquals(0, Application.ratings().getCount());
            assertEquals(5, serverCell("tracks", 33, "rating").getAsInt());
        } finally {
            // The server rating is set back to 0 from another device, so the track is unrated
            // again for other tests.
            JsonObject other = otherAdaDevice();
            other.add("track_id", new com.google.gson.Gson().toJsonTree(new long[]{33}));
            other.addProperty("rating", 0);
            otherDevice("ratetrack", other);
        }
    }

    /** TrashTrackTask trashes a track on the server and locally; RestoreTracksTask brings it back. */
    @Test
    public void trashAndRestore() throws Exception {
        AtomicReference<Object> done = new AtomicReference<>();
        new TrashTrackTask(ContainerData.createTrackContainer(35L), done::set).execute();
        await("trash", () -> done.get() != null);
        // TRASHED must come back as the boxed value true, and the server's flag must agree.
        assertEquals(true, local("tracks", 35, Track.Columns.TRASHED));
        assertTrue(serverCell("tracks", 35, "trashed").getAsBoolean());

        done.set(null);
        // Restoring takes an array of ids, here only 35, and must turn both flags back to false.
        new RestoreTracksTask(new Object[]{35L}, done::set).execute();
        await("restore", () -> done.get() != null);
        assertEquals(false, local("tracks", 35, Track.Columns.TRASHED));
        assertFalse(serverCell("tracks", 35, "trashed").getAsBoolean());
    }

    /** A smart pause is sent to the server; bookmarks set on another device come back with the next status. */
    @Test
    public void bookmarksSync() {
        // The pause is given in milliseconds and the server holds seconds, so 42000 becomes 42.0.
        Application.smartPause().pause(31L, 42000.0);
        await("bookmark sent", () -> server().bookmarks(ADA).has("31"));
        assertEquals(42.0, server().bookmarks(ADA).getAsJsonObject("31").get("position").getAsDouble(), 0.001);

        JsonObject other = otherAdaDevice();
        // Another device sets the bookmarks to one entry, for 33 at 7.5, with none for 31.
        other.add("bookmarks", com.google.gson.JsonParser.parseString("{\"33\":{\"position\":7.5,\"paused_on\":1,\"device\":\"other\"}}"));
        otherDevice("setbookmarks", other);
        boolean[] done = {false};
        new StatusChain(new StatusChain.StatusChainListener() {
            @Override
            public void onReceivedStatus(com.galtario.iblib.api.response.SimpleResponse response) {
                done[0] = true;
            }

            @Override
            public void onException(ChainException exception) {
                throw new AssertionError(exception);
            }
        }).get(null);
        // The status callback alone is not enough; the wait also needs bookmark 33 to be kept
        // locally.
        await("bookmarks fetched", () -> done[0] && Application.smartPause().getPaused(33L) != null);
        assertEquals(7.5, Application.smartPause().getPaused(33L).getPosition(), 0.001);
        // 31 must be gone, so the fetched bookmarks replace the local set rather than merging with
        // it.
        assertNull(Application.smartPause().getPaused(31L));
    }

    /** GetHomeContentTask stores the stand-in's home rows; each row the stand-in sends is kept, its row_type a HomeRowType wire name. */
    @Test
    public void homeContentRows() {
        AtomicReference<Boolean> success = new AtomicReference<>();
        // The listener stores a Boolean, so await ends once a result arrives and the next line
        // demands true.
        new GetHomeContentTask(false, success::set).execute();
        await("home", () -> success.get() != null);
        assertTrue(success.get());
        // The same home endpoint is fetched directly with the account's id and token, giving the
        // rows the server sends to compare by count and order.
        JsonArray sent = ServerJobs.fetch(new okhttp3.Request.Builder().url(server().baseUrl() + "/se/?user_id=1001&token="
                + Application.preferences().getUserToken()).build()).getAsJsonArray("home");
        SuggestionEngineHome[] homes = Application.homeContentDataFile().getHomes();
        assertEquals(sent.size(), homes.length);
        Set<String> wireNames = new TreeSet<>();
        // The set holds every wire name HomeRowType defines, so each stored row_type must be one
        // the enum knows.
        for (HomeRowType type : HomeRowType.values()) {
            wireNames.add(type.getType());
        }
        for (int i = 0; i < homes.length; i++) {
            assertEquals(sent.get(i).getAsJsonObject().get("row_type").getAsString(), homes[i].getRowType());
            assertTrue(wireNames.contains(homes[i].getRowType()));
        }
    }

    /** EnterArtworkURLTask uploads an image URL, and the artwork id it returns is set on a track; a bad URL fails. */
    @Test
    public void artworkUploadFromUrl() throws Exception {
        AtomicReference<String> result = new AtomicReference<>();
        EnterArtworkURLTask.EnterArtworkURLListener listener = new EnterArtworkURLTask.EnterArtworkURLListener() {
            @Override
            public void onComplete(String artworkId) {
                result.set(artworkId);
            }

            @Override
            public void onFail(String reason) {
                result.set("fail: " + reason);
            }
        };
        // A string that is not a URL fails, and the reason arrives behind the prefix the listener
        // adds.
        new EnterArtworkURLTask("not a url", null, listener).execute();
        await("refused upload", () -> result.get() != null);
        assertEquals("fail: Unable to add entered url No image or URL given", result.get());

        result.set(null);
        // A valid URL yields an artwork id, which SetArtworkTask then puts on track 36 both
        // locally and at the server.
        new EnterArtworkURLTask("https://images.example.com/cover.jpg", null, listener).execute();
        await("upload", () -> result.get() != null);
        String artworkId = result.get();
        AtomicReference<Boolean> set = new AtomicReference<>();
        new SetArtworkTask(new Object[]{36L}, artworkId, (ok, message) -> set.set(ok)).execute();
        await("set artwork", () -> set.get() != null);
        try {
            assertTrue(set.get());
            // String.valueOf lets the local cell match the id whatever type it is stored as.
            assertEquals(artworkId, String.valueOf(local("tracks", 36, Track.Columns.ARTWORK_ID)));
            assertEquals(artworkId, serverCell("tracks", 36, "artwork_id").getAsString());
        } finally {
            JsonObject other = otherAdaDevice();
            other.add("tracks", new com.google.gson.Gson().toJsonTree(new long[]{36}));
            // The server's artwork id for track 36 is set back to 503 from another device.
            other.addProperty("artwork_id", 503);
            otherDevice("set_artwork", other);
        }
    }

    /** A play counted by Stats is sent with the status and cleared locally; the server counts it. */
    @Test
    public void playStatsAreSent() {
        // The server count is read first; the await needs it raised by exactly one while the local
        // plays list has emptied.
        int before = serverCell("tracks", 34, "plays").getAsInt();
        Application.stats().addPlay(34L);
        await("stats sent", () -> serverCell("tracks", 34, "plays").getAsInt() == before + 1
                && Application.stats().getPlays().isEmpty());
    }

    /** GetTrackUserDataTask fetches the track's user data from the server and keeps it. */
    @Test
    public void trackUserData() {
        JsonObject other = otherAdaDevice();
        other.addProperty("track_id", 32);
        other.addProperty("type", "lyrics");
        other.addProperty("value", "sparks on the water");
        // The id the server returns for the new entry is kept so the finally block deletes exactly
        // that entry.
        long id = otherDevice("settrackuserdata", other).getAsJsonObject("userdata").get("id").getAsLong();
        try {
            AtomicReference<TrackUserDataItem[]> items = new AtomicReference<>();
            new GetTrackUserDataTask(32L, items::set).execute();
            await("user data", () -> items.get() != null);
            assertEquals(1, items.get().length);
            assertEquals("lyrics", items.get()[0].getType());
            assertEquals("sparks on the water", items.get()[0].getValue());
            // Besides handing the items to the listener, the task keeps them in
            // Application.trackUserData under track 32.
            assertEquals(1, Application.trackUserData().get(32L).length);
        } finally {
            other.addProperty("id", id);
            otherDevice("deletetrackuserdata", other);
        }
    }

    /** A message to support is sent, the welcome message is flagged read, and the debug log reaches the blackbox. */
    @Test
    public void messagesAndDebugLog() {
        boolean[] sent = {false};
        new SendMessageTask(new SendMessageTask.SendMessageListener() {
            @Override
            public void onComplete() {
                sent[0] = true;
            }

            @Override
            public void onFail(String message) {
                throw new AssertionError(message);
            }
        }, "S3 says hello").execute();
        await("message", () -> sent[0]);
        // The message must appear both in the server's list for the account and in the local
        // Messages.
        assertTrue(server().messages(ADA).stream().anyMatch(m -> m.get("message").getAsString().equals("S3 says hello")));
        assertTrue(Messages.getMessages().stream().anyMatch(m -> m.getMessage().equals("S3 says hello")));

        AtomicReference<Object> read = new AtomicReference<>();
        // ReadMessageTask flags message 71, which the server must then show with read_on set.
        new ReadMessageTask(new ReadMessageTask.ReadMessageListener() {
            @Override
            public void onComplete(com.galtario.iblib.api.response.SimpleResponse response) {
                read.set(response);
            }

            @Override
            public void onFail(String message) {
                read.set(message);
            }
        }, 71L).execute();
        await("read", () -> read.get() != null);
        assertTrue(server().messages(ADA).stream().anyMatch(m -> m.get("id").getAsLong() == 71 && m.has("read_on")));

        // The blackbox size is taken first, so the new log sits at that index and must carry user
        // id 1001 and method manual.
        int logs = server().blackbox().size();
        new SendDebugLogTask(SendDebugLogTask.METHOD_MANUAL).execute();
        await("blackbox", () -> server().blackbox().size() > logs);
        JsonObject log = server().blackbox().get(logs);
        assertEquals(1001L, log.get("user_id").getAsLong());
        assertEquals("manual", log.get("method").getAsString());
    }
}
