/*
 * Adds an array of Artwork objects read from the "art" key, with a setter that replaces that array
 * after construction.
 */
package com.galtario.iblib.api.response;

import com.google.gson.annotations.SerializedName;
import com.galtario.iblib.api.model.Artwork;

public class GetArtworkResponse extends BaseResponse {

    @SerializedName("art")
    private Artwork[] artwork;

    public Artwork[] getArtwork() {
        return artwork;
    }

    public void setArtwork(Artwork[] artwork) {
        this.artwork = artwork;
    }

    public GetArtworkResponse(boolean connectionFailure, boolean success, String message) {
        super(connectionFailure, success, message);
    }

}
