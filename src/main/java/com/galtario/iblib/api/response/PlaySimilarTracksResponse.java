/*
 * Adds an untyped "tracks" array, so Gson turns each element into its generic Java type for
 * untyped JSON.
 */
package com.galtario.iblib.api.response;

import com.google.gson.annotations.SerializedName;

public class PlaySimilarTracksResponse extends BaseResponse {

    @SerializedName("tracks")
    Object[] tracks;

    public Object[] getTracks() {
        return tracks;
    }

    public PlaySimilarTracksResponse(boolean connectionFailure, boolean success, String message) {
        super(connectionFailure, success, message);
    }
}
