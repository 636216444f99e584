/*
 * Sends an array of UpdateTrack objects under "tracks" and passes "update_track" to BaseRequest;
 * getTracks returns that same array.
 */
package com.galtario.iblib.api.request;

import com.google.gson.annotations.SerializedName;
import com.galtario.iblib.api.model.UpdateTrack;

public class UpdateTracksRequest extends BaseRequest {

    @SerializedName("tracks")
    private UpdateTrack[] tracks;

    public UpdateTracksRequest(UpdateTrack[] tracks) {
        super("update_track");
        this.tracks = tracks;
    }

    public UpdateTrack[] getTracks() {
        return tracks;
    }
}
