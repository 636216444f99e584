package com.galtario.iblib.api.request;

import com.google.gson.annotations.SerializedName;

/**
 * Asks for tracks similar to one track. The arguments are those PlaySimilarTracksTask passes:
 * how many tracks, what to favour and whether similar artists come first. Null ones are left out
 * of the body.
 */
public class PlaySimilarTracksRequest extends BaseRequest {

    @SerializedName("track_id")
    private Long trackId;

    @SerializedName("max")
    private Integer max;

    @SerializedName("favor")
    private String favor;

    @SerializedName("similar_artists")
    private Boolean similarArtists;

    public PlaySimilarTracksRequest(Long trackId, Integer max, String favor, Boolean similarArtists) {
        super("similar_tracks");
        this.trackId = trackId;
        this.max = max;
        this.favor = favor;
        this.similarArtists = similarArtists;
    }
}
