/*
 * Builds a request that passes "restore" to BaseRequest and sends the given track id list under
 * the "tracks" JSON key, stored by reference without a null check.
 */
package com.galtario.iblib.api.request;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class RestoreTracksRequest extends BaseRequest {

    @SerializedName("tracks")
    private List<Long> tracks;

    public List<Long> getTracks() {
        return tracks;
    }

    public RestoreTracksRequest(List<Long> tracks) {
        super("restore");
        this.tracks = tracks;
    }
}
