package com.galtario.iblib.api.request;

import com.google.gson.annotations.SerializedName;

/**
 * Reports a track file that failed to play at the given bit rate, with the error seen.
 */
public class RepairTrackRequest extends BaseRequest {

    @SerializedName("track_id")
    private Long trackId;

    @SerializedName("kbps")
    private Integer kbps;

    @SerializedName("error")
    private String error;

    public RepairTrackRequest(Long trackId, Integer kbps, String error) {
        super("badfile");
        this.trackId = trackId;
        this.kbps = kbps;
        this.error = error;
    }
}
