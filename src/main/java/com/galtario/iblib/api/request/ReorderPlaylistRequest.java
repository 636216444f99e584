package com.galtario.iblib.api.request;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Sends every playlist id in the new order.
 */
public class ReorderPlaylistRequest extends BaseRequest {

    @SerializedName("playlists")
    private List<Long> playlists;

    public ReorderPlaylistRequest(List<Long> playlists) {
        super("playlistorder");
        this.playlists = playlists;
    }
}
