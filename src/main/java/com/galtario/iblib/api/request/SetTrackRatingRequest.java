/*
 * Pairs an array of track ids with one rating value under "track_id" and "rating" and passes
 * "ratetrack" to BaseRequest, so many tracks share one rating.
 */
package com.galtario.iblib.api.request;

import com.google.gson.annotations.SerializedName;

/**
 * Request to set track rating
 */
public class SetTrackRatingRequest extends BaseRequest {

    @SerializedName("track_id")
    Long[] trackId;

    @SerializedName("rating")
    Long rating;

    public SetTrackRatingRequest(Long[] trackId, Long rating) {
        super("ratetrack");
        this.trackId = trackId;
        this.rating = rating;
    }

}
