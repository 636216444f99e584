/*
 * Sends one playlist id under "playlist_id" and passes "makeplaylistpublic" to BaseRequest.
 */
package com.galtario.iblib.api.request;

import com.google.gson.annotations.SerializedName;

/**
 * Request to share a playlist via link
 */
public class SharePlaylistRequest extends BaseRequest {

    @SerializedName("playlist_id")
    private Long playlistId;

    public SharePlaylistRequest(Long playlistId) {
        super("makeplaylistpublic");
        this.playlistId = playlistId;
    }
}
