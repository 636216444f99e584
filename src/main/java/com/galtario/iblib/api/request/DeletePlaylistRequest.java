package com.galtario.iblib.api.request;

import com.google.gson.annotations.SerializedName;

/**
 * Deletes one playlist; the id goes under "playlist" as in UpdatePlaylistRequest.
 */
public class DeletePlaylistRequest extends BaseRequest {

    @SerializedName("playlist")
    private long playlistId;

    public DeletePlaylistRequest(long playlistId) {
        super("deleteplaylist");
        this.playlistId = playlistId;
    }
}
