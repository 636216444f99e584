/*
 * Sends a list of track ids under "tracks" and passes "trash" to BaseRequest; getTracks returns
 * the same list it was given.
 */
package com.galtario.iblib.api.request;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class TrashTrackRequest extends BaseRequest {

    @SerializedName("tracks")
    private List<Long> tracks;

    public TrashTrackRequest(List<Long> tracks) {
        super("trash");
        this.tracks = tracks;
    }

    public List<Long> getTracks() {
        return this.tracks;
    }
}
