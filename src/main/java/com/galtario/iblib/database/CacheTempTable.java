/*
 * Collects track and album IDs in two sets, so each ID is kept once; the getters return the same
 * set objects, and callers add to them directly.
 */
package com.galtario.iblib.database;

import java.util.HashSet;

public class CacheTempTable {
    private final HashSet<String> tracksId;
    private final HashSet<String> albumsId;

    public CacheTempTable() {
        tracksId = new HashSet<>();
        albumsId = new HashSet<>();
    }

    public HashSet<String> getTracksId() {
        return tracksId;
    }

    public HashSet<String> getAlbumsId() {
        return albumsId;
    }
}
