/*
 * Sends an array of track ids with one artwork identifier and passes "set_artwork" to BaseRequest,
 * so one artwork goes with every listed track.
 */
package com.galtario.iblib.api.request;

import com.google.gson.annotations.SerializedName;

/**
 * Request to set artwork for the specified tracks
 */
public class SetArtworkRequest extends BaseRequest {

    /**
     * Named trackIds in Java but written under the JSON key "tracks"; getTrackIds returns this
     * same array, so edits to it change what is sent.
     */
    @SerializedName("tracks")
    private long[] trackIds;

    @SerializedName("artwork_id")
    private String artworkId;

    public long[] getTrackIds() {
        return trackIds;
    }

    public String getArtworkId() {
        return artworkId;
    }

    public SetArtworkRequest(long[] trackIds, String artworkId) {
        super("set_artwork");
        this.trackIds = trackIds;
        this.artworkId = artworkId;
    }
}
