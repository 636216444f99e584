/*
 * Track metadata carried as JSON. The id is stored under the file_id key and the track number
 * under track_no. Ids are boxed Longs, so any of them can be null, and the year and track number
 * stay strings.
 */
package com.galtario.iblib.api.model;

import com.google.gson.annotations.SerializedName;

public class UpdateTrack {

    /**
     * The track's id travels under the file_id key.
     */
    @SerializedName("file_id")
    private Long trackId;

    @SerializedName("title")
    private String title;

    @SerializedName("artist_id")
    private Long artistId;

    @SerializedName("album")
    private String album;

    @SerializedName("album_id")
    private Long albumId;

    @SerializedName("artist")
    private String artist;

    @SerializedName("year")
    private String year;

    @SerializedName("genre")
    private String genre;

    /**
     * Track number kept as raw text, with no numeric check.
     */
    @SerializedName("track_no")
    private String track;

    /**
     * Arguments run artist id, artist, album id, album, which differs from the field order, so
     * pass them by position with care.
     */
    public UpdateTrack(Long trackId, String title, Long artistId, String artist, Long albumId, String album, String year, String genre, String track) {
        this.trackId = trackId;
        this.title = title;
        this.artistId = artistId;
        this.album = album;
        this.albumId = albumId;
        this.artist = artist;
        this.year = year;
        this.genre = genre;
        this.track = track;
    }

    public Long getTrackId() {
        return trackId;
    }

    public String getTitle() {
        return title;
    }

    public Long getArtistId() {
        return artistId;
    }

    public Long getAlbumId() { return albumId; }

    public String getYear() { return year; }

    public String getGenre() { return genre; }

    public String getTrack() { return track; }

    public String getArtist() { return artist; }

    public String getAlbum() {
        return album;
    }
}
