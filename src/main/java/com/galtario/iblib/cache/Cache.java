/*
 * Holds the track cache as a concurrent map from track id to CacheItem and persists it as JSON in
 * cache.ibdb through DataFile. load reads that file, and when the file is missing or unreadable it
 * falls back to createNew, which installs an empty map and saves it. save writes to a .tmp file
 * first and then renames it over the target. The map stays null until load, createNew or save
 * runs, so add, get, remove and getTrackId need one of them to run first.
 */
package com.galtario.iblib.cache;

import com.google.gson.reflect.TypeToken;
import com.galtario.iblib.Application;
import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.util.DataFile;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Cache extends DataFile {

    public static final String TAG = "Cache";

    /**
     * Keyed by CacheItem.getTrackId, so adding a second item for the same track replaces the first
     * one.
     */
    ConcurrentHashMap<Long, CacheItem> items;

    public Cache() {
        super("cache.ibdb");
    }

    public void add(CacheItem item) {
        items.put(item.getTrackId(), item);
    }

    public ConcurrentHashMap<Long, CacheItem> getItems() {
        return items;
    }

    public boolean clear() {
        Application.log().addGeneral(TAG, "Clearing", DebugLogLevel.INFO);
        // Empties the in-memory map before the base clear runs; the returned result is the base
        // class's.
        items.clear();
        return super.clear();
    }

    public File save() {
        return save(getPath());
    }

    /**
     * The base save prepares path.tmp, and a null from it skips the write and returns null. The
     * JSON is then appended to that temp file and moved onto path, so an exception while writing
     * leaves the target file as it was.
     */
    public File save(String path) {
        File tmpFile = super.save(path + ".tmp");
        File cacheFile = new File(path);
        if (tmpFile != null) {
            try {
                try (BufferedWriter writer = new BufferedWriter(new FileWriter(tmpFile, true))) {
                // A save before any load still writes an empty map, which Gson writes as {}.
                if (items == null) {
                    items = new ConcurrentHashMap<>();
                }
                Application.api().getGson().toJson(items, writer);
                writer.flush();
                }
                // A failed rename returns null, as a failed write does, so callers can tell it
                // from a success by the return value.
                if (tmpFile.renameTo(cacheFile)) {
                    Application.log().addGeneral(TAG, "Saved " + items.size() + " tracks to " + cacheFile.getName(), DebugLogLevel.INFO);
                    return cacheFile;
                } else {
                    Application.log().addGeneral(TAG, "Unable to save " + cacheFile.getName(), DebugLogLevel.ERROR);
                    return null;
                }
            } catch (Exception e) {
                Application.log().addGeneral(TAG, "Error saving cache " + e.getMessage(), DebugLogLevel.ERROR);
                return null;
            }
        }
        return null;
    }

    /**
     * Returns the loaded file, or whatever createNew returns when the file is absent or reading it
     * throws; in that case the cache on disk is overwritten with an empty one.
     */
    public File load(String path) {

        File cacheFile = new File(path);
        if (cacheFile.exists()) {
            try {
                try (BufferedReader reader = new BufferedReader(new FileReader(cacheFile))) {
                // Only the first line is parsed, so the JSON must sit on one line. An empty file
                // gives a null line, Gson returns null for it, and the null check below turns that
                // into an empty map.
                String json = reader.readLine();
                Type type = new TypeToken<Map<Long, CacheItem>>() {
                }.getType();

                try {
                    items = Application.api().getGson().fromJson(json, type);
                } catch (ClassCastException cce) {
                    // Gson may hand back a plain map, so copy it into a concurrent one
                    HashMap<Long, CacheItem> hItems = Application.api().getGson().fromJson(json, type);
                    items = new ConcurrentHashMap<>(hItems);
                } catch (Exception e) {
                    // On any other parse error, items keeps its earlier value, or becomes an empty
                    // map below if it was null.
                    Application.log().addGeneral(TAG, "Exception loading cache data " + e.getMessage(), DebugLogLevel.ERROR);
                }


                if (items == null) {
                    items = new ConcurrentHashMap<Long, CacheItem>();
                }

                Application.log().addGeneral(TAG, "Loaded " + items.size() + " tracks from " + cacheFile.getName(), DebugLogLevel.INFO);

                return cacheFile;
                }
            } catch (Exception e) {
                Application.log().addGeneral(TAG, "Error loading cache " + e.getMessage(), DebugLogLevel.ERROR);
            }
        }

        return createNew();
    }

    public void remove(Long trackId) {
        if (items.remove(trackId) == null) {
            Application.log().addGeneral(TAG, "Unable to remove " + trackId + " from cache", DebugLogLevel.WARN);
        }
    }

    public File createNew() {
        Application.log().addGeneral(TAG, "Creating new", DebugLogLevel.INFO);
        items = new ConcurrentHashMap<Long, CacheItem>();
        return save();
    }

    // Find a CacheItem with a specific downloadManagerId and return its trackId
    public Long getTrackId(Long downloadManagerId) {
        // Linear scan over a ConcurrentHashMap, whose iteration order is unspecified, so if two
        // items share a download id either one may be returned. A null argument never matches and
        // gives null.
        for (Map.Entry<Long, CacheItem> entry : items.entrySet()) {
            if (entry.getValue().getDownloadManagerId() != null && entry.getValue().getDownloadManagerId().equals(downloadManagerId)) {
                return entry.getValue().getTrackId();
            }
        }
        return null;
    }

    public CacheItem get(Long trackId) {
        return items.get(trackId);
    }
}
