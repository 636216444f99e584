/*
 * Sends a playlist id with its track id list and name under "playlist", "tracks" and "name" and
 * passes "updateplaylist" to BaseRequest.
 */
package com.galtario.iblib.api.request;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class UpdatePlaylistRequest extends BaseRequest {

    /**
     * Written under the key "playlist", not "playlist_id"; set from a primitive long in the
     * constructor, so getPlaylistId can unbox it back.
     */
    @SerializedName("playlist")
    private Long playlistId;

    @SerializedName("tracks")
    private List<Long> tracks;

    @SerializedName("name")
    private String name;

    public UpdatePlaylistRequest(long playlistId, List<Long> tracks, String name) {
        super("updateplaylist");
        this.playlistId = playlistId;
        this.tracks = tracks;
        this.name = name;
    }

    public long getPlaylistId() {
        return playlistId;
    }

    public List<Long> getTracks() {
        return tracks;
    }
}
