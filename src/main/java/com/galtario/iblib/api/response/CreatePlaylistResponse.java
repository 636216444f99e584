/*
 * Extends SimpleResponse and adds the playlist id, its track id array and a "public_id" string;
 * getters return the stored values, and the array is returned by reference.
 */
package com.galtario.iblib.api.response;

import com.google.gson.annotations.SerializedName;

public class CreatePlaylistResponse extends SimpleResponse {
    @SerializedName("playlist_id")
    private Long playlistId;

    @SerializedName("tracks")
    private long[] tracks;

    @SerializedName("public_id")
    private String publicId;

    public CreatePlaylistResponse(boolean connectionFailure, boolean success, String message) {
        super(connectionFailure, success, message);
    }

    public long[] getTracks() {
        return tracks;
    }

    public Long getPlaylistId() {
        return playlistId;
    }

    public String getPublicId() {
        return publicId;
    }
}
