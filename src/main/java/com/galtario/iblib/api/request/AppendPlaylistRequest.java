package com.galtario.iblib.api.request;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Adds tracks to the end of a playlist; the id goes under "playlist" as in UpdatePlaylistRequest.
 */
public class AppendPlaylistRequest extends BaseRequest {

    @SerializedName("playlist")
    private long playlistId;

    @SerializedName("tracks")
    private List<Long> tracks;

    public AppendPlaylistRequest(long playlistId, List<Long> tracks) {
        super("appendplaylist");
        this.playlistId = playlistId;
        this.tracks = tracks;
    }
}
