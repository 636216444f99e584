/*
 * Adds a "tracks" array of boxed ids and a "playlist_id" read as a String, unlike the Long ids in
 * other responses.
 */
package com.galtario.iblib.api.response;

import com.google.gson.annotations.SerializedName;

public class RateTrackResponse extends BaseResponse {

    @SerializedName("tracks")
    Long[] tracks;

    @SerializedName("playlist_id")
    String playlistId;

    public Long[] getTracks() {
        return tracks;
    }

    public String getPlaylistId() {
        return playlistId;
    }

    public RateTrackResponse(boolean connectionFailure, boolean success, String message) {
        super(connectionFailure, success, message);
    }
}
