/*
 * Pairs an array of album ids with one rating value under "album_id" and "rating" and passes
 * "ratealbum" to BaseRequest, so one rating travels with any number of ids.
 */
package com.galtario.iblib.api.request;

import com.google.gson.annotations.SerializedName;

/**
 * Request to set album rating
 */
public class SetAlbumRatingRequest extends BaseRequest {

    @SerializedName("album_id")
    Long[] albumId;

    @SerializedName("rating")
    Long rating;

    public SetAlbumRatingRequest(Long[] albumId, Long rating) {
        super("ratealbum");
        this.albumId = albumId;
        this.rating = rating;
    }

}
