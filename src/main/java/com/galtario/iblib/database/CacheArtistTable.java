package com.galtario.iblib.database;

import java.util.HashSet;

/**
 * One artist row while the artist caches are built: the artist id, name and rating, and the ids
 * of the artist's tracks. getTracksId returns the live set, so callers add to it directly.
 */
public class CacheArtistTable {
    private String artistId;
    private String name;
    private Long rating;
    private final HashSet<String> tracksId;

    public CacheArtistTable() {
        tracksId = new HashSet<>();
    }

    public String getArtistId() {
        return artistId;
    }

    public void setArtistId(String artistId) {
        this.artistId = artistId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getRating() {
        return rating;
    }

    public void setRating(Long rating) {
        this.rating = rating;
    }

    public HashSet<String> getTracksId() {
        return tracksId;
    }
}
