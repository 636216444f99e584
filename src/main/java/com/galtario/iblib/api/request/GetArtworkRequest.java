package com.galtario.iblib.api.request;

import com.google.gson.annotations.SerializedName;

/**
 * Asks for the artwork choices of one track.
 */
public class GetArtworkRequest extends BaseRequest {

    @SerializedName("track_id")
    private long trackId;

    public GetArtworkRequest(long trackId) {
        super("get_artwork");
        this.trackId = trackId;
    }
}
