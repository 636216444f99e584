package com.galtario.iblib.api.request;

import com.google.gson.annotations.SerializedName;

/**
 * Request to revoke the public share of a playlist
 */
public class RevokePlaylistShareRequest extends BaseRequest {

    @SerializedName("playlist_id")
    private Long playlistId;

    /**
     * The boxed Long accepts null, and nothing here checks for it before sending.
     */
    public RevokePlaylistShareRequest(Long playlistId) {
        super("revokeplaylistpublic");
        this.playlistId = playlistId;
    }
}
