package com.galtario.iblib.api.request;

import com.google.gson.annotations.SerializedName;

/**
 * Request to set artist rating
 */
public class SetArtistRatingRequest extends BaseRequest {

    @SerializedName("artist_id")
    Long[] artistId;

    @SerializedName("rating")
    Long rating;

    /**
     * One rating value is carried for every artist ID in the array.
     */
    public SetArtistRatingRequest(Long[] artistId, Long rating) {
        super("rateartist");
        this.artistId = artistId;
        this.rating = rating;
    }

}
