/*
 * Track description nested in playback requests. Album and artist become objects with a name
 * field, next to the title, duration, image URL and media URL.
 */
package com.galtario.iblib.sonos.model;

import com.google.gson.annotations.SerializedName;

@SuppressWarnings("unused")
public class TrackMetadata {

    @SerializedName("artist")
    Artist artist;

    @SerializedName("album")
    Album album;

    @SerializedName("name")
    String name;

    @SerializedName("durationMillis")
    Long durationMillis;

    @SerializedName("imageUrl")
    String imageUrl;

    @SerializedName("mediaUrl")
    String mediaUrl;

    public String getMediaUrl() {
        return mediaUrl;
    }

    /**
     * A null title or image becomes an empty string, so "name":"" is sent. A null trackUrl or
     * duration stays null, and Gson leaves it out of the JSON by default.
     */
    public TrackMetadata(String albumName, String artistName, String name, String trackImage, String trackUrl, Long durationMillis) {
        this.album = new Album(albumName);
        this.artist = new Artist(artistName);
        this.name = name != null ? name : "";
        this.imageUrl = trackImage != null ? trackImage : "";
        this.mediaUrl = trackUrl;
        this.durationMillis = durationMillis;
    }
}
