/*
 * Keeps a music library in memory as JsonTables whose entries are Object[] rows keyed by id, with
 * a parallel table of column-name-to-index maps so a row can be read by column. readJsonFromStream
 * reads a response envelope and either parses the whole "library" value and hands it to setData,
 * or, once a library is already loaded, installs its children one by one into the live tables.
 * Both paths end in finishLoad, which rebuilds derived lookup tables (genres, date added, artists,
 * composers, multi-disc albums, additional genres and artists) from the tracks and albums tables
 * and then snapshots key arrays for positional access. The derived builders read column indices
 * through Application.db(), so they only see this instance's maps when it is the installed
 * database.
 */
package com.galtario.iblib.database;

import android.content.res.AssetManager;
import android.util.JsonWriter;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.galtario.iblib.Application;
import com.galtario.iblib.database.provider.JsonLookup;
import com.galtario.iblib.database.provider.ProviderHelper;
import com.galtario.iblib.database.table.AdditionalAlbumArtist;
import com.galtario.iblib.database.table.AdditionalGenre;
import com.galtario.iblib.database.table.AdditionalTrackArtist;
import com.galtario.iblib.database.table.Album;
import com.galtario.iblib.database.table.Album_Artist;
import com.galtario.iblib.database.table.ArtistAdditionalMap;
import com.galtario.iblib.database.table.Composer;
import com.galtario.iblib.database.table.DateAdded;
import com.galtario.iblib.database.table.Genre;
import com.galtario.iblib.database.table.Multi_Disc;
import com.galtario.iblib.database.table.Track;
import com.galtario.iblib.database.table.Track_Artist;
import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.downloader.Downloader;
import com.galtario.iblib.types.ContainerType;
import com.galtario.iblib.util.JsonUtil;
import com.galtario.iblib.util.LongUtil;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class JsonDatabase {
    public static final String TAG = "JsonDatabase";
    public static final String MAP_NAME = "map";
    public static final String ARTISTS_ADDITIONAL_MAP_NAME = "artists_additional_map";
    public static final String GENRES_ADDITIONAL_MAP_NAME = "genres_additional_map";

    private static final boolean LOG_HEAP_USAGE = true;

    /**
     * Raw library tables plus every derived cache table; all of it is what writeJsonToBuffer
     * serialises.
     */
    private JsonTable data;
    /**
     * Per-table column layouts (column name to Long index), plus the two additional-artist layouts
     * stored under "albums_" or "tracks_" prefixed keys.
     */
    private JsonTable map;
    /**
     * Heap figure in KB taken before a load, subtracted in finishLoad to report how much the load
     * added.
     */
    private long startUsage = 0;
    /**
     * Set on each readJsonFromStream call and cleared only when the response reports a failed
     * result.
     */
    private boolean loadingStarted = false;

    /**
     * Snapshot of each table's keys as an array, so getKey can turn a row position into a key;
     * rebuilt only by refreshKeys.
     */
    private HashMap<String, Object[]> keys;

    /**
     * False while tables are being replaced; readJsonFromStream uses it to pick the incremental
     * path.
     */
    private boolean loaded = false;
    private Thread heapSampler;

    public JsonDatabase() {
        data = new JsonTable();
        map = new JsonTable();
        keys = new HashMap<>();
        loaded = false;
    }

    public boolean getLoaded()
    {
        return loaded;
    }

    public boolean isLoadingStarted()
    {
        return loadingStarted;
    }

    public void setData(final JsonTable jsonTable) {
        Application.log().addDB(TAG, "Setting Data", DebugLogLevel.INFO);
        startUsage = logHeapUsage("JAVA HEAP: before loading data");

        loaded = false;

        // Some payloads wrap the tables in a "table" child and others hold them at the top level;
        // both end up with data pointing at the object that holds tracks, albums and the rest.
        if(jsonTable.containsKey("table"))
        {
            data = jsonTable.getTable("table");
        } else {
            data = jsonTable;
        }

        // release the wrapper only, never the table that is now the data
        if (jsonTable != data) {
            jsonTable.clear();
        }

        // loadMaps must run before removeMaps because it reads the very "map" children that
        // removeMaps deletes; both require tracks, artists, albums, playlists and trash to exist,
        // or they throw NullPointerException.
        loadMaps();
        removeMaps();
        finishLoad();
    }

    /**
     * Shared tail of both load paths: derived tables first, then key snapshots, then the loaded
     * flag, so a reader that waits for loaded sees complete caches.
     */
    private void finishLoad() {
        // Generate cache at end when we know what the data holds
        refreshCache();
        // Must follow refreshCache, since refreshKeys snapshots cached-genre and
        // cached-date-added, which refreshCache creates.
        refreshKeys();
        loaded = true;

        long endUsage = logHeapUsage("JAVA HEAP: library load + cache build");
        Application.log().addDB(TAG, "JAVA HEAP: total usage: " + (endUsage - startUsage) + " KB", DebugLogLevel.INFO);
    }

    //增量加载
    private void swapLibraryIncrementally(JsonReader reader) throws Exception {
        Application.log().addDB(TAG, "Swapping library incrementally", DebugLogLevel.INFO);
        startUsage = logHeapUsage("JAVA HEAP: before loading data");

        // The reader is positioned at the "library" value; data is not cleared first, so each
        // incoming child overwrites its key and any key the response leaves out keeps its previous
        // value.
        reader.beginObject();
        while (reader.hasNext()) {
            String key = reader.nextName();

            // A "table" wrapper is descended into so its children land at the top of data, the
            // same layout setData produces.
            if(key.equals("table") && reader.peek() == JsonToken.BEGIN_OBJECT) {
                reader.beginObject();
                while (reader.hasNext()) {
                    installOneChild(reader.nextName(), reader);
                }
                reader.endObject();
            } else {
                installOneChild(key, reader);
            }
        }
        reader.endObject();

        logHeapUsage("refresh: raw tables swapped (pre-cache regen)");
        finishLoad();
    }

    private void installOneChild(String key, JsonReader reader) throws Exception {
        // Dispatches on the next token so every kind of JSON value is consumed and stored under
        // its key; tokens that cannot start a value are skipped so the reader stays in step.
        JsonToken jt = reader.peek();
        switch (jt) {
            case BEGIN_ARRAY:
                data.put(key, JsonUtil.loadArray(reader, 0)[0]);
                break;
            case BEGIN_OBJECT:
                reader.beginObject();
                // The object's opening brace is consumed here, so loadObject starts inside it at
                // depth 1; the result goes through installTable to split off its column map.
                installTable(key, JsonUtil.loadObject(new JsonTable(), reader, 1));
                break;
            case BOOLEAN:
                data.put(key, reader.nextBoolean());
                break;
            case NULL:
                reader.nextNull();
                data.put(key, null);
                break;
            case NUMBER:
                // A fractional number such as 3.5 makes nextLong throw, and the same token is then
                // read by nextDouble, so integral values are stored as Long and others as Double.
                try { data.put(key, reader.nextLong()); }
                catch (Exception e) { data.put(key, reader.nextDouble()); }
                break;
            case STRING:
                // Interning lets repeated string values across many rows share one String
                // instance, which lowers heap use on large libraries.
                data.put(key, reader.nextString().intern());
                break;
            case END_ARRAY:
            case END_DOCUMENT:
            case END_OBJECT:
            case NAME:
            default:
                reader.skipValue();
                break;
        }
    }

    /**
     * Mirrors loadMaps and removeMaps for a single table during an incremental load, keeping data
     * and map in the same shape a full load gives.
     */
    private void installTable(String key, JsonTable table) {
        // pull this table's "map" child out into the top-level maps collection
        if (table.containsKey(MAP_NAME)) {
            Object mapChild = table.get(MAP_NAME);
            map.put(key, mapChild);
            // albums and tracks also carry an artists_additional_map inside their map,
            // which is stored as its own entry in map.
            if ((key.equals("albums") || key.equals("tracks"))) {
                // The nested layout is fetched by casting the map child; if the cast or lookup
                // fails, the failure is logged as a warning and the table is still installed.
                try {
                    map.put(key + "_" + JsonDatabase.ARTISTS_ADDITIONAL_MAP_NAME,
                            ((JsonTable) mapChild).getTable(JsonDatabase.ARTISTS_ADDITIONAL_MAP_NAME));
                } catch (Exception e) {
                    Application.log().addDB(TAG,
                            "installTable: no additional artist map for " + key + ": " + e.getMessage(),
                            DebugLogLevel.WARN);
                }
            }
            // Removing the layout leaves only rows in the table, so key snapshots and the cache
            // builders, which cast every entry to Object[], never meet the map child.
            table.remove(MAP_NAME);
        }
        data.put(key, table);
    }

    /**
     * Runs the collector twice with a 100 ms pause so the used-memory figure reflects live objects
     * rather than garbage; this blocks the calling thread each time it is logged, and returns the
     * used heap in KB.
     */
    private long logHeapUsage(String label) {
        Runtime runtime = Runtime.getRuntime();
        runtime.gc();
        try { Thread.sleep(100); } catch (InterruptedException ignored) { Thread.currentThread().interrupt(); }
        runtime.gc();

        long used = (runtime.totalMemory() - runtime.freeMemory()) / 1024;
        // Counts rows in whichever tracks table data holds at the moment of the call, which before
        // a load is still the old one.
        int count = data.getTable("tracks") != null ? data.getTable("tracks").size() : 0;
        Application.log().addDB(TAG, "JAVA HEAP: after " + label + ": " + used + " KB (" + count + " tracks)", DebugLogLevel.INFO);
        return used;
    }

    // sample to get the max memory usage during the work
    private volatile long peakUsedKb;
    private volatile boolean heapSampling;
    /**
     * Polls used heap every 50 ms on a background thread and keeps the largest value seen, so a
     * short spike between two polls can be missed.
     */
    private void startHeapSampling() {
        peakUsedKb = 0;
        heapSampling = true;
        heapSampler = new Thread(() -> {
            Runtime rt = Runtime.getRuntime();
            while (heapSampling) {
                long used = (rt.totalMemory() - rt.freeMemory()) / 1024;
                if (used > peakUsedKb) peakUsedKb = used;
                try { Thread.sleep(50); } catch (InterruptedException ignored) { Thread.currentThread().interrupt(); return; }
            }
        }, "HeapPeakSampler");
        heapSampler.start();
    }

    /**
     * Clears the flag, then waits at most 500 ms for the sampler to finish its current sleep
     * before logging the peak; a sampler still sleeping exits on its next loop check.
     */
    private void stopHeapSampling(String label) {
        heapSampling = false;
        if (heapSampler != null) {
            try { heapSampler.join(500); } catch (InterruptedException ignored) { Thread.currentThread().interrupt(); }
            heapSampler = null;
        }
        Application.log().addDB(TAG, "JAVA HEAP: peak during " + label + ": " + peakUsedKb + " KB", DebugLogLevel.INFO);
    }
    /* We are provided with the response format as an embedded map in the response however if we just store what is provided
    we lose out on quick lookups. By extracting the map and storing it separately against a static key index
    we can perform constant speed lookups. */
    public JsonTable getMap(final String key) {
        //In place table lookup by string key
        return (JsonTable) map.get(key);
    }

    /**
     * index is a position in the table's key order as of the last refreshKeys; a table not
     * snapshotted there throws NullPointerException and an index past the end throws
     * ArrayIndexOutOfBoundsException.
     */
    public String getKey(final String table, final int index) {
        return keys.get(table)[index].toString();
    }

    /**
     * Reads the stored Long index for the column name from the table's layout, e.g. after
     * refreshCache the composer layout gives NAME as 1; a missing table or column throws on
     * unboxing.
     */
    public int getColumn(final String table, final Enum column) {
        JsonTable table_map = map.getTable(table);
        long value = (Long) table_map.get(column.toString());
        return (int)value;
    }

    /**
     * Writes into the in-memory row in place, using ProviderHelper's column index rather than this
     * object's map; a missing table or row is only logged, and nothing reaches disk until the
     * library is written again.
     */
    public void setColumnValue(final String table, final Enum column, final String key, final Object value) {
        try {
            Object[] row = data.getTable(table).getRow(key);
            row[ProviderHelper.getColumnMap(table, column)] = value;
        } catch (Exception e) {
            Application.log().addDB(TAG, e.getMessage(), DebugLogLevel.ERROR);
        }
    }

    public JsonTable getTable(final String key) {
        //In place table lookup by string key
        return  data.getTable(key);
    }

    /**
     * Deletes library.json from the downloader's files directory and empties every in-memory
     * structure; loadingStarted is left as it was.
     */
    public void clear() {
        Application.log().addDB(TAG, "Clearing DB", DebugLogLevel.INFO);
        if (new File(Downloader.getFilesDir().getAbsolutePath() + File.separator + "library.json").delete()) {
            Application.log().addDB(TAG, "DB deleted", DebugLogLevel.INFO);
        } else {
            Application.log().addDB(TAG, "DB not found for deletion", DebugLogLevel.INFO);
        }
        data.clear();
        map.clear();
        keys.clear();
        loaded = false;
    }

    private void refreshKeys() {
        long start1 = System.currentTimeMillis();
        // Each array is a copy of the table's key set at this moment, so rows added or removed
        // later are not seen by getKey until the next finishLoad.
        keys.put("tracks", data.getTable("tracks").keySet().toArray(new Object[0]));
        keys.put("artists", data.getTable("artists").keySet().toArray(new Object[0]));
        keys.put("albums", data.getTable("albums").keySet().toArray(new Object[0]));
        keys.put("playlists", data.getTable("playlists").keySet().toArray(new Object[0]));
        keys.put("trash", data.getTable("trash").keySet().toArray(new Object[0]));
        keys.put("cached-genre", data.getTable("cached-genre").keySet().toArray(new Object[0]));
        keys.put("cached-date-added", data.getTable("cached-date-added").keySet().toArray(new Object[0]));

        Application.log().addDB(TAG, "Refreshed keys " + (System.currentTimeMillis() - start1) + "ms", DebugLogLevel.INFO);
    }

    /**
     * Copies a reference to each main table's "map" child into map under the table's name, and
     * lifts the additional-artist layouts nested inside the albums and tracks layouts to their own
     * prefixed keys, which the additional-artist and composer builders read.
     */
    private void loadMaps() {
        long start0 = System.currentTimeMillis();
        map.put("tracks", data.getTable("tracks").get(MAP_NAME));
        map.put("artists", data.getTable("artists").get(MAP_NAME));
        map.put("albums", data.getTable("albums").get(MAP_NAME));
        map.put("playlists", data.getTable("playlists").get(MAP_NAME));
        map.put("trash", data.getTable("trash").get(MAP_NAME));
        map.put("albums_" + JsonDatabase.ARTISTS_ADDITIONAL_MAP_NAME, data.getTable("albums").getTable(MAP_NAME).getTable(JsonDatabase.ARTISTS_ADDITIONAL_MAP_NAME));
        map.put("tracks_" + JsonDatabase.ARTISTS_ADDITIONAL_MAP_NAME, data.getTable("tracks").getTable(MAP_NAME).getTable(JsonDatabase.ARTISTS_ADDITIONAL_MAP_NAME));
        Application.log().addDB(TAG, "Loaded maps " + (System.currentTimeMillis() - start0) + "ms", DebugLogLevel.INFO);

    }

    private void removeMaps() {
        long start0 = System.currentTimeMillis();
        data.getTable("tracks").remove(MAP_NAME);
        data.getTable("artists").remove(MAP_NAME);
        data.getTable("albums").remove(MAP_NAME);
        data.getTable("playlists").remove(MAP_NAME);
        data.getTable("trash").remove(MAP_NAME);
        Application.log().addDB(TAG, "Removed maps " + (System.currentTimeMillis() - start0) + "ms", DebugLogLevel.INFO);

    }

    /**
     * Rebuilds every derived table from scratch; each builder replaces both its data entry and its
     * layout in map, so calling this again after rows change gives fresh caches.
     */
    public void refreshCache() {

        long start0 = System.currentTimeMillis();

        //Cache table generation
        HashMap<Long, String> albumIdCache = new HashMap<>(getTable("albums").size() * 4 / 3 + 1);
        for (String albumKey : data.getTable("albums").keySet()) {
            // Seeding with the albums table's own key strings lets every cache reuse those same
            // String instances for album ids instead of creating new ones.
            albumIdCache.put(LongUtil.validateLong(albumKey), albumKey);
        }
        generateGenreCache(albumIdCache);
        generateDateAddedCache(albumIdCache);
        generateTrackArtistCache();
        generateAlbumArtistCache();
        generateComposerCache();
        generateMultiDiscList();
        generateAdditionalGenreCache(albumIdCache);
        generateAdditionalTrackArtistCache();
        generateAdditionalAlbumArtistCache(albumIdCache);

        Application.log().addDB(TAG, "Refreshed json cache " + (System.currentTimeMillis() - start0) + "ms", DebugLogLevel.INFO);
    }

    /** Canonical String album id for comparisons and map keys.
     *  Returns the cached String for the Long album id, creating and
     *  caching one when it is missing, so the same String instance is reused.
     */
    private static String canonicalAlbumId(Map<Long, String> albumIdCache, Long albumIdLong) {
        String canonicalAlbumId = albumIdCache.get(albumIdLong);
        if(canonicalAlbumId == null)
        {
            // Reached for an album id that a track refers to but that is not a key of albums; the
            // String is made once and reused by later lookups for that id.
            canonicalAlbumId = albumIdLong.toString();
            albumIdCache.put(albumIdLong, canonicalAlbumId);
        }
        return canonicalAlbumId;
    }

    /**
     * Builds cached-additional-album-artist: for each additional (non-composer) artist, the ids of
     * the non-trashed albums that list them, each row being a one-element array holding the album
     * ids.
     */
    private void generateAdditionalAlbumArtistCache(Map<Long, String> albumIdCache) {
        HashMap<String, CacheTempTable> additionalTempTable = new HashMap<>();
        for (Map.Entry<String, Object> entry :  getTable("albums").entrySet()) {
            Object[] album = (Object[])entry.getValue();
            if(JsonLookup.isAlbumIdTrashed(LongUtil.validateLong(entry.getKey())))
            {
                continue;
            }
            Object[] additionalArtists = null;
            try {
                // A row shorter than the layout or a value of another type lands here; the album
                // is logged and then skipped by the empty check below.
                additionalArtists = (Object[])album[getColumn("albums", Album.Columns.ARTIST_ADDITIONAL)];
            } catch (Exception e) {
                Application.log().addDB(TAG, "Error loading Album.Columns.ARTIST_ADDITIONAL: " + e.getMessage(), DebugLogLevel.ERROR);
            }
            if(additionalArtists == null || additionalArtists.length == 0)
            {
                continue;
            }

            // Positions inside each additional-artist entry come from the albums layout, so artist
            // id and type are located by column name, not fixed offsets.
            int artistIdCol = (int)(long)Application.db().getMap("albums_" + JsonDatabase.ARTISTS_ADDITIONAL_MAP_NAME).get(ArtistAdditionalMap.Columns.ARTIST_ID.toString());
            int typeCol = (int)(long)Application.db().getMap("albums_" + JsonDatabase.ARTISTS_ADDITIONAL_MAP_NAME).get(ArtistAdditionalMap.Columns.TYPE.toString());
            for (Object additionalArtistEntry : additionalArtists) {
                // album info does not need composer entries
                if (((Object[]) additionalArtistEntry)[typeCol].equals("composer")) {
                    continue;
                }

                Object artistId = ((Object[]) additionalArtistEntry)[artistIdCol];
                if(artistId == null)
                {
                    continue;
                }
                String artistIdString = artistId.toString();
                // Example: album "12" listing artist 7 as featured and artist 9 as composer adds
                // "12" under key "7" and nothing under "9".
                String albumIdString = canonicalAlbumId(albumIdCache, LongUtil.validateLong(entry.getKey()));
                CacheTempTable temp = additionalTempTable.get(artistIdString);
                if (temp == null) {
                    temp = new CacheTempTable();
                    additionalTempTable.put(artistIdString, temp);
                }
                temp.getAlbumsId().add(albumIdString);
            }
        }
        JsonTable additionalAlbumArtist = new JsonTable();
        for(Map.Entry<String, CacheTempTable> entry : additionalTempTable.entrySet())
        {
            Object[] additionalArtistValues = new Object[1];
            String key = entry.getKey();
            CacheTempTable temp = entry.getValue();
            additionalArtistValues[0] = temp.getAlbumsId().toArray(new Object[0]);
            additionalAlbumArtist.put(key, additionalArtistValues);
        }
        data.put("cached-additional-album-artist", additionalAlbumArtist);

        //Keys
        JsonTable additionalAlbumArtistKeys = new JsonTable();
        additionalAlbumArtistKeys.put(AdditionalAlbumArtist.Columns.ALBUMS.toString(),  0L);
        map.put("cached-additional-album-artist", additionalAlbumArtistKeys);
    }

    /**
     * Builds cached-additional-track-artist: for each additional non-composer artist, the keys of
     * the non-trashed tracks that list them; an empty list adds nothing because the loop simply
     * does not run.
     */
    private void generateAdditionalTrackArtistCache() {
        HashMap<String, CacheTempTable> additionalTempTable = new HashMap<>();
        for (Map.Entry<String, Object> entry :  getTable("tracks").entrySet()) {
            Object[] track = (Object[])entry.getValue();
            if(JsonLookup.isTrashed(entry.getKey()))
            {
                continue;
            }
            Object[] additionalArtists = (Object[])track[getColumn("tracks", Track.Columns.ARTIST_ADDITIONAL)];
            if(additionalArtists == null)
            {
                continue;
            }

            int artistIdCol = (int)(long)Application.db().getMap("tracks_" + JsonDatabase.ARTISTS_ADDITIONAL_MAP_NAME).get(ArtistAdditionalMap.Columns.ARTIST_ID.toString());
            int typeCol = (int)(long)Application.db().getMap("tracks_" + JsonDatabase.ARTISTS_ADDITIONAL_MAP_NAME).get(ArtistAdditionalMap.Columns.TYPE.toString());
            for (Object additionalArtistEntry : additionalArtists) {
                if (((Object[]) additionalArtistEntry)[typeCol].equals("composer")) {
                    continue;
                }

                Object artistId = ((Object[]) additionalArtistEntry)[artistIdCol];
                if(artistId == null)
                {
                    continue;
                }
                String artistIdString = artistId.toString();
                CacheTempTable temp = additionalTempTable.get(artistIdString);
                if (temp == null) {
                    temp = new CacheTempTable();
                    additionalTempTable.put(artistIdString, temp);
                }
                // Track ids are stored as the tracks table's own key strings.
                temp.getTracksId().add(entry.getKey());
            }
        }
        JsonTable additionalTracksArtist = new JsonTable();
        for(Map.Entry<String, CacheTempTable> entry : additionalTempTable.entrySet())
        {
            Object[] additionalArtistValues = new Object[1];
            String key = entry.getKey();
            CacheTempTable temp = entry.getValue();
            additionalArtistValues[0] = temp.getTracksId().toArray(new Object[0]);
            additionalTracksArtist.put(key, additionalArtistValues);
        }
        data.put("cached-additional-track-artist", additionalTracksArtist);

        //Keys
        JsonTable additionalTrackArtistKeys = new JsonTable();
        additionalTrackArtistKeys.put(AdditionalTrackArtist.Columns.TRACKS.toString(),  0L);
        map.put("cached-additional-track-artist", additionalTrackArtistKeys);
    }

    /**
     * Builds the composer table from the composer-typed additional artists of non-trashed tracks,
     * giving per artist a row of track ids, name and rating.
     */
    private void generateComposerCache() {
        HashMap<String, CacheArtistTable> composerTable = new HashMap<>();
        for (Map.Entry<String, Object> entry :  getTable("tracks").entrySet()) {
            Object[] track = (Object[])entry.getValue();
            if(JsonLookup.isTrashed(entry.getKey()))
            {
                continue;
            }
            Object[] additionalArtists = (Object[])track[getColumn("tracks", Track.Columns.ARTIST_ADDITIONAL)];
            if(additionalArtists == null)
            {
                continue;
            }
            int artistIdCol = (int)(long)Application.db().getMap("tracks_" + JsonDatabase.ARTISTS_ADDITIONAL_MAP_NAME).get(ArtistAdditionalMap.Columns.ARTIST_ID.toString());
            int typeCol = (int)(long)Application.db().getMap("tracks_" + JsonDatabase.ARTISTS_ADDITIONAL_MAP_NAME).get(ArtistAdditionalMap.Columns.TYPE.toString());
            for (Object additionalArtistEntry : additionalArtists) {
                if (((Object[]) additionalArtistEntry)[typeCol].equals("composer")) {
                    Object artistIdObj = ((Object[]) additionalArtistEntry)[artistIdCol];
                    if(artistIdObj == null)
                    {
                        continue;
                    }
                    // The id goes through validateLong and Long.toString, so the key is a decimal
                    // string of the Long no matter how the id was stored in the row.
                    Long artistId = LongUtil.validateLong(artistIdObj);
                    String artistIdString = artistId.toString();
                    CacheArtistTable composer = composerTable.get(artistIdString);
                    if (composer == null) {
                        composer = new CacheArtistTable();
                        composer.setArtistId(artistIdString);
                        composer.setName(JsonLookup.getArtistNameFromId(artistId));
                        // Artist id 0 gets rating 0 without a lookup; every other id asks
                        // JsonLookup for the artist's star rating.
                        composer.setRating(artistId == 0l ? 0 : JsonLookup.getStarRating(artistId, ContainerType.ARTIST));
                        composerTable.put(artistIdString, composer);
                    }
                    composer.getTracksId().add(entry.getKey());
                }
            }
        }

        JsonTable composer = new JsonTable();
        for(Map.Entry<String, CacheArtistTable> entry : composerTable.entrySet())
        {
            Object[] value = new Object[3];
            CacheArtistTable cat = entry.getValue();
            String key = entry.getKey();
            value[0] = cat.getTracksId().toArray(new Object[0]);
            value[1] = cat.getName();
            value[2] = cat.getRating();
            composer.put(key, value);
        }
        data.put("composer", composer);

        //Keys
        JsonTable composerKeys = new JsonTable();
        composerKeys.put(Composer.Columns.TRACKS.toString(),  0L);
        composerKeys.put(Composer.Columns.NAME.toString(),  1L);
        composerKeys.put(Composer.Columns.RATING.toString(),  2L);
        map.put("composer", composerKeys);
    }

    /**
     * Builds cached-additional-genre: each value in a track's additional genres becomes a key
     * whose row holds the track ids and the album ids of those tracks.
     */
    private void generateAdditionalGenreCache(Map<Long, String> albumIdCache) {
        HashMap<String, CacheTempTable> additionalTempTable = new HashMap<>();
        for (Map.Entry<String, Object> entry :  getTable("tracks").entrySet()) {
            Object[] track = (Object[])entry.getValue();
            if(JsonLookup.isTrashed(entry.getKey()))
            {
                continue;
            }
            Object[] additionalGenres = (Object[])track[getColumn("tracks", Track.Columns.GENRES_ADDITIONAL)];
            if(additionalGenres == null)
            {
                continue;
            }
            for (Object additionalGenreEntry : additionalGenres) {
                String additionalGenreString = additionalGenreEntry.toString();
                // The album id is the same for every genre of one track; it is looked up once per
                // genre entry.
                String albumIdString = canonicalAlbumId(albumIdCache, LongUtil.validateLong(track[getColumn("tracks", Track.Columns.ALBUM_ID)]));
                CacheTempTable temp = additionalTempTable.get(additionalGenreString);
                if (temp == null) {
                    temp = new CacheTempTable();
                    additionalTempTable.put(additionalGenreString, temp);
                }
                temp.getAlbumsId().add(albumIdString);
                temp.getTracksId().add(entry.getKey());
            }
        }
        JsonTable additionalTracksGenre = new JsonTable();
        for(Map.Entry<String, CacheTempTable> entry : additionalTempTable.entrySet())
        {
            Object[] t = new Object[2];
            CacheTempTable cat = entry.getValue();
            String key = entry.getKey();
            t[0] = cat.getTracksId().toArray(new Object[0]);
            t[1] = cat.getAlbumsId().toArray(new Object[0]);
            additionalTracksGenre.put(key, t);
        }
        data.put("cached-additional-genre", additionalTracksGenre);

        //Keys
        JsonTable genreKeys = new JsonTable();
        genreKeys.put(AdditionalGenre.Columns.TRACKS.toString(),  0L);
        genreKeys.put(AdditionalGenre.Columns.ALBUM_IDS.toString(),  1L);
        map.put("cached-additional-genre", genreKeys);
    }

    /**
     * Groups non-trashed tracks by primary genre; tracks with no genre are left out. Example:
     * track 1 (Rock, album 5) and track 2 (Rock, album 8) give a Rock row holding tracks 1 and 2
     * and albums 5 and 8.
     */
    private void generateGenreCache(Map<Long, String> albumIdCache)
    {
        HashMap<String, CacheTempTable> tempTable = new HashMap<>();
        for (Map.Entry<String, Object> entry :  getTable("tracks").entrySet()) {
            Object[] track = (Object[])entry.getValue();
            if(JsonLookup.isTrashed(entry.getKey()))
            {
                continue;
            }
            Object genreObj = (Object)track[getColumn("tracks", Track.Columns.GENRE)];
            if(genreObj == null)
            {
                continue;
            }
            String genreString = genreObj.toString();
            String albumIdString = canonicalAlbumId( albumIdCache,  LongUtil.validateLong(track[getColumn("tracks", Track.Columns.ALBUM_ID)]));
            CacheTempTable temp = tempTable.get(genreString);
            if (temp == null) {
                temp = new CacheTempTable();
                tempTable.put(genreString, temp);
            }
            temp.getAlbumsId().add(albumIdString);
            temp.getTracksId().add(entry.getKey());
        }
        JsonTable genre = new JsonTable();
        for(Map.Entry<String, CacheTempTable> entry : tempTable.entrySet())
        {
            Object[] t = new Object[2];
            CacheTempTable cat = entry.getValue();
            String key = entry.getKey();
            t[0] = cat.getTracksId().toArray(new Object[0]);
            t[1] = cat.getAlbumsId().toArray(new Object[0]);
            genre.put(key, t);
        }
        data.put("cached-genre", genre);

        //Keys
        JsonTable genreKeys = new JsonTable();
        genreKeys.put(Genre.Columns.TRACKS.toString(),  0L);
        genreKeys.put(Genre.Columns.ALBUM_IDS.toString(),  1L);
        map.put("cached-genre", genreKeys);
    }

    private void generateDateAddedCache(Map<Long, String> albumIdCache)
    {
        HashMap<String, CacheTempTable> tempTable = new HashMap<>();
        for (Map.Entry<String, Object> entry :  getTable("tracks").entrySet()) {
            Object[] track = (Object[])entry.getValue();
            if(JsonLookup.isTrashed(entry.getKey()))
            {
                continue;
            }
            // Tracks are grouped by the string form of their upload value, so only exactly equal
            // strings share a row.
            Object uploadedOnObj = track[getColumn("tracks", Track.Columns.UPLOADED_ON)];
            String uploadedOn = uploadedOnObj != null ? uploadedOnObj.toString() : null;
            String albumIdString = canonicalAlbumId(albumIdCache,LongUtil.validateLong(track[getColumn("tracks", Track.Columns.ALBUM_ID)]));
            // A null upload value never gets an entry, so get(null) returns null and the track is
            // skipped by the check below; its album id has already been resolved but is not
            // stored.
            CacheTempTable temp = tempTable.get(uploadedOn);
            if (uploadedOn != null && temp == null) {
                temp = new CacheTempTable();
                tempTable.put(uploadedOn, temp);
            }
            if(temp != null) {
                temp.getAlbumsId().add(albumIdString);
                temp.getTracksId().add(entry.getKey());
            }
        }
        JsonTable dateAdded = new JsonTable();
        for(Map.Entry<String, CacheTempTable> entry : tempTable.entrySet())
        {
            Object[] t = new Object[2];
            CacheTempTable cat = entry.getValue();
            String key = entry.getKey();
            t[0] = cat.getTracksId().toArray(new Object[0]);
            t[1] = cat.getAlbumsId().toArray(new Object[0]);
            dateAdded.put(key, t);
        }
        data.put("cached-date-added", dateAdded);

        //Keys
        JsonTable dateAddedKeys = new JsonTable();
        dateAddedKeys.put(DateAdded.Columns.TRACKS.toString(),  0L);
        dateAddedKeys.put(DateAdded.Columns.ALBUM_IDS.toString(),  1L);
        map.put("cached-date-added", dateAddedKeys);
    }

    /**
     * Builds track_artist from every non-trashed track, grouped by the id JsonLookup returns for
     * it; each row holds the track ids, artist id, name and rating.
     */
    private void generateTrackArtistCache() {
        HashMap<String, CacheArtistTable> artistTable = new HashMap<>();
        // 哪些 track 属于这个艺术家的，没有的设置 0
        for (Map.Entry<String, Object> entry :  getTable("tracks").entrySet()) {
            if(JsonLookup.isTrashed(entry.getKey()))
            {
                continue;
            }
            // 非 trashed 获取艺术家
            Long artistId = JsonLookup.getArtistId(Long.parseLong(entry.getKey()));
            String artistIdString = artistId.toString();
            // 然后获取这个特定的艺术家
            CacheArtistTable artist = artistTable.get(artistIdString);
            if (artist == null) {
                artist = new CacheArtistTable();
                artist.setArtistId(artistIdString);
                artist.setName(JsonLookup.getArtistNameFromId(artistId));
                artist.setRating(artistId == 0 ? 0 : JsonLookup.getStarRating(artistId, ContainerType.ARTIST));
                artistTable.put(artistIdString, artist);
            }
            artist.getTracksId().add(entry.getKey());
        }
        JsonTable trackCacheTable = new JsonTable();
        for(Map.Entry<String, CacheArtistTable> entry : artistTable.entrySet())
        {
            Object vals[] = new Object[4];
            CacheArtistTable cat = entry.getValue();
            String key  = entry.getKey();
            vals[0] = cat.getTracksId().toArray(new Object[0]);
            vals[1] = cat.getArtistId();
            vals[2] = cat.getName();
            vals[3] = cat.getRating();
            trackCacheTable.put(key, vals);
        }
        data.put("track_artist", trackCacheTable);

        //Keys
        JsonTable trackArtistKeys = new JsonTable();
        trackArtistKeys.put(Track_Artist.Columns.TRACKS.toString(),  0L);
        trackArtistKeys.put(Track_Artist.Columns.ARTIST_ID.toString(),  1L);
        trackArtistKeys.put(Track_Artist.Columns.NAME.toString(),  2L);
        trackArtistKeys.put(Track_Artist.Columns.RATING.toString(),  3L);
        map.put("track_artist", trackArtistKeys);
    }

    /**
     * Groups tracks, not albums, by the album artist of each track, so the row lists every
     * non-trashed track whose album artist is that id.
     */
    private void generateAlbumArtistCache() {
        HashMap<String, CacheArtistTable> albumArtistTable = new HashMap<>();
        for (Map.Entry<String, Object> entry :  getTable("tracks").entrySet()) {
            if(JsonLookup.isTrashed(entry.getKey()))
            {
                continue;
            }
            Long artistId = JsonLookup.getAlbumArtistId(Long.valueOf(Long.parseLong(entry.getKey())));
            String artistIdString = artistId.toString();
            CacheArtistTable artist = albumArtistTable.get(artistIdString);
            if (artist == null) {
                artist = new CacheArtistTable();
                artist.setArtistId(artistIdString);
                artist.setName(JsonLookup.getArtistNameFromId(artistId));
                artist.setRating(artistId == 0 ? 0 : JsonLookup.getStarRating(artistId, ContainerType.ARTIST));
                albumArtistTable.put(artistIdString, artist);
            }
            artist.getTracksId().add(entry.getKey());
        }
        JsonTable albumArtist = new JsonTable();
        for(Map.Entry<String, CacheArtistTable> entry : albumArtistTable.entrySet())
        {
            Object[] vals = new Object[4];
            CacheArtistTable cat = entry.getValue();
            String key  = entry.getKey();
            vals[0] = cat.getTracksId().toArray(new Object[0]);
            vals[1] = cat.getArtistId();
            vals[2] = cat.getName();
            vals[3] = cat.getRating();
            albumArtist.put(key, vals);
        }
        data.put("album_artist", albumArtist);

        //Keys
        JsonTable albumArtistKeys = new JsonTable();
        albumArtistKeys.put(Album_Artist.Columns.TRACKS.toString(),  0L);
        albumArtistKeys.put(Album_Artist.Columns.ARTIST_ID.toString(),  1L);
        albumArtistKeys.put(Album_Artist.Columns.NAME.toString(),  2L);
        albumArtistKeys.put(Album_Artist.Columns.RATING.toString(),  3L);
        map.put("album_artist", albumArtistKeys);
    }

    /**
     * Collects albums whose disc value equals 2 into multi_disc, keyed by "name artist year"
     * joined with spaces, each with a row holding true; albums sharing all three collapse into one
     * key.
     */
    private void generateMultiDiscList() {
        HashMap<String, Boolean> tempTable = new HashMap<>();
        for(Map.Entry<String, Object> entry : getTable("albums").entrySet())
        {
            try {
                Long albumId = Long.parseLong(entry.getKey());
                Integer disc = JsonLookup.getAlbumDisc(albumId);
                // The Integer is unboxed for the comparison, so a null disc throws; that, or any
                // failing lookup, is caught below and only that album is skipped.
                if (disc == 2) {
                    String albumName = JsonLookup.getAlbumNameFromId(albumId);
                    String albumArtist = JsonLookup.getArtistNameFromId(JsonLookup.getAlbumArtistId(albumId.toString()));
                    String albumYear = JsonLookup.getAlbumYear(albumId);
                    tempTable.put(albumName+" "+albumArtist+" "+albumYear,true);
                }
            } catch (Exception e){
                Application.log().silentFail(e);
            }
        }
        JsonTable multiDisc = new JsonTable();
        for(Map.Entry<String, Boolean> entry : tempTable.entrySet())
        {
            multiDisc.put(entry.getKey(),new Object[]{true});
        }
        data.put("multi_disc",multiDisc);

        //Keys
        JsonTable multiDiscKeys = new JsonTable();
        multiDiscKeys.put(Multi_Disc.Columns.HAS_MULTI_DISC.toString(),  0L);
        map.put("multi_disc", multiDiscKeys);

    }

    /**
     * Reads the envelope fields result, message and authenticated alongside library and skips any
     * other field. Heap sampling covers both parsing and the cache rebuild, and the finally block
     * stops it even when loading fails.
     */
    public void readJsonFromStream(final InputStream inputStream) throws Exception {
        loadingStarted = true;
        startHeapSampling();
        try (JsonReader jsonReader = new JsonReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {
            long tStart = System.currentTimeMillis();
            boolean result = true;
            String message = "";
            boolean authenticated = true;
            //Top level object
            JsonTable temp = null; // holds the parsed library for a full load

            jsonReader.beginObject();
            while (jsonReader.hasNext()) {
                String child_name = jsonReader.nextName();
                if (child_name.equals("result")) {
                    result = jsonReader.nextBoolean();
                } else if (child_name.equals("message")) {
                    message = jsonReader.nextString();
                } else if (child_name.equals("authenticated")) {
                    authenticated = jsonReader.nextBoolean();
                } else if (child_name.equals("library")) {
                    // Incremental only if our in-memory DB is already built
                    boolean incremental = loaded && result;
                    Application.log().addDB(TAG, "Library parse path: " + (incremental ? "INCREMENTAL" : "FULL")
                            + " (loaded=" + loaded + ", result=" + result + ")", DebugLogLevel.INFO);
                    if (incremental) {
                        try {
                            swapLibraryIncrementally(jsonReader);
                        } catch (Throwable t) {
                            // Clearing loaded sends the next response down the full parse path,
                            // which rebuilds everything through setData rather than patching
                            // tables that may be half replaced.
                            loaded = false; // force a full load next time
                            throw t;
                        }
                    } else {
                        // temp is null at this point, so loadObject supplies the table; on the
                        // incremental path temp stays null and setData is skipped because
                        // finishLoad has already run.
                        temp = JsonUtil.loadObject(temp, jsonReader, 0);
                    }
                } else {
                    jsonReader.skipValue();
                }
            }
            jsonReader.close();

            // Thrown after the library has been consumed, so the caller receives the server
            // message as the exception text.
            if (!result) {
                Application.log().addGeneral(TAG, "ERROR loading library: " + message + " authenticated: " + authenticated, DebugLogLevel.ERROR);
                loadingStarted = false;
                throw new Exception(message);
            }

            if(temp != null) {
                setData(temp);
            }
            long tEnd = System.currentTimeMillis();
            long tDelta = tEnd - tStart;
            Application.log().addDB(TAG, "Library stream to memory " + tDelta + "ms", DebugLogLevel.INFO);
        } finally {
            stopHeapSampling("library load/refresh (parse + cache build)");
        }
    }

    /**
     * Writes data under a single "library" key; the derived cache tables live in data and are
     * written too, but map is not written. Closing the JsonWriter also closes the BufferedWriter
     * passed in.
     */
    public void writeJsonToBuffer(final BufferedWriter bufferedWriter) throws Exception {
        long tStart = System.currentTimeMillis();
        JsonWriter jsonWriter = new JsonWriter(bufferedWriter);

        jsonWriter.beginObject();
        jsonWriter.name("library");
        JsonUtil.writeObject(jsonWriter, data, "library", 0);
        jsonWriter.endObject();

        jsonWriter.close();
        long tEnd = System.currentTimeMillis();
        long tDelta = tEnd - tStart;
        Application.log().addDB(TAG, "Library memory to disk "+tDelta+"ms", DebugLogLevel.INFO);
    }

    /**
     * Installs a fresh JsonDatabase as the application database and loads the bundled
     * empty_db.json into that new instance, not into this one. Since the new instance is not
     * loaded, the full path through setData runs, so the asset must hold the five main tables with
     * their map children. Any failure is swallowed.
     */
    public void loadBlank(AssetManager assetManager) {
        try {
            InputStream is = assetManager.open("empty_db.json");
            Application.setDb(new JsonDatabase());
            Application.db().readJsonFromStream(new BufferedInputStream(is));
        } catch(Exception ex) {
            Application.log().silentFail(ex);
        }
    }
}
