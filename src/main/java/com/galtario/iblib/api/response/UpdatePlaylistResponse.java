/*
 * Extends SimpleResponse and adds the playlist's track id array and its "playlist_id"; getTracks
 * returns that array by reference.
 */
package com.galtario.iblib.api.response;

import com.google.gson.annotations.SerializedName;

public class UpdatePlaylistResponse extends SimpleResponse {

    @SerializedName("tracks")
    private long[] tracks;

    @SerializedName("playlist_id")
    private Long playlistId;

    public UpdatePlaylistResponse(boolean connectionFailure, boolean success, String message) {
        super(connectionFailure, success, message);
    }

    public long[] getTracks() {
        return tracks;
    }

    public Long getPlaylistId() {
        return playlistId;
    }
}
