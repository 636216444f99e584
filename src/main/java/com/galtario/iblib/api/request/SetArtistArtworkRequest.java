/*
 * Holds one artist id and an artwork identifier string under "artist_id" and "artwork_id" and
 * passes "set_artist_artwork" to BaseRequest; both getters return the stored values.
 */
package com.galtario.iblib.api.request;

import com.google.gson.annotations.SerializedName;

/**
 * Request to set artist artwork for a specified artist
 */
public class SetArtistArtworkRequest extends BaseRequest {

    /**
     * A primitive long, so Gson writes it even when it is zero, unlike the boxed ids used by other
     * requests.
     */
    @SerializedName("artist_id")
    private long artistId;

    @SerializedName("artwork_id")
    private String artworkId;

    public long getArtistId() {
        return artistId;
    }

    public String getArtworkId() {
        return artworkId;
    }

    public SetArtistArtworkRequest(long artistId, String artworkId) {
        super("set_artist_artwork");
        this.artistId = artistId;
        this.artworkId = artworkId;
    }
}
