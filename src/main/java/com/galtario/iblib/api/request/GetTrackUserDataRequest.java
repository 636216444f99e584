package com.galtario.iblib.api.request;

import com.google.gson.annotations.SerializedName;

/**
 * Asks for the user data of one track; the id goes under "track_id" as in SetTrackUserDataRequest.
 */
public class GetTrackUserDataRequest extends BaseRequest {

    @SerializedName("track_id")
    private long trackId;

    public GetTrackUserDataRequest(long trackId) {
        super("gettrackuserdata");
        this.trackId = trackId;
    }
}
