package com.galtario.iblib.api.response;

import com.google.gson.annotations.SerializedName;

/**
 * Reply of the artwork upload server: the new artwork id, or a message when result is false.
 */
public class UploadArtworkResponse {

    @SerializedName("result")
    private boolean result;

    @SerializedName("artwork_id")
    private String artworkId;

    @SerializedName("message")
    private String message;

    public boolean getResult() {
        return result;
    }

    public String getArtworkId() {
        return artworkId;
    }

    public String getMessage() {
        return message;
    }
}
