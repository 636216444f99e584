/*
 * Adds the "artist_id" the server returns to the shared response fields; it stays null if the JSON
 * lacks it.
 */
package com.galtario.iblib.api.response;

import com.google.gson.annotations.SerializedName;

public class CreateArtistResponse extends BaseResponse {

    @SerializedName("artist_id")
    private Long artistId;

    public Long getArtistId() {
        return artistId;
    }

    public CreateArtistResponse( boolean connectionFailure, boolean success, String message) {
        super(connectionFailure, success, message);
    }
}
