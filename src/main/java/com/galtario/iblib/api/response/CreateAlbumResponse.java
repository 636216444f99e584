/*
 * Adds the "album_id" the server returns to the shared response fields; it stays null if the JSON
 * lacks it.
 */
package com.galtario.iblib.api.response;

import com.google.gson.annotations.SerializedName;

public class CreateAlbumResponse extends BaseResponse {

    @SerializedName("album_id")
    private Long albumId;

    public Long getAlbumId(){
        return albumId;
    }

    public CreateAlbumResponse(boolean connectionFailure, boolean success, String message) {
        super(connectionFailure, success, message);
    }
}
