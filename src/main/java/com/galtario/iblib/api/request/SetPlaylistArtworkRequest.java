/*
 * Sends one playlist id and an artwork identifier under "playlist_id" and "artwork_id" and passes
 * "playlist_artwork" to BaseRequest; it has no getters.
 */
package com.galtario.iblib.api.request;

import com.google.gson.annotations.SerializedName;

/**
 * Request to set playlist artwork
 */
public class SetPlaylistArtworkRequest extends BaseRequest {

    @SerializedName("playlist_id")
    private long playlistId;

    @SerializedName("artwork_id")
    private String artworkId;

    public SetPlaylistArtworkRequest(long playlistId, String artworkId) {
        super("playlist_artwork");
        this.playlistId = playlistId;
        this.artworkId = artworkId;
    }
}
