/*
 * Sends a tag id, the tracks to change and an untag flag under "tagid", "tracks" and "untag",
 * passing "tagtracks" to BaseRequest.
 */
package com.galtario.iblib.api.request;

import com.google.gson.annotations.SerializedName;

/**
 * Request to tag a track or multiple tracks
 */
public class TagTracksRequest extends BaseRequest {

    /**
     * Typed as Object, so any value Gson can write is accepted for the tag id and for each track
     * entry.
     */
    @SerializedName("tagid")
    public Object tagId;

    @SerializedName("tracks")
    public Object[] tracks;

    /**
     * A primitive boolean, so false is still written and the JSON always has this key.
     */
    @SerializedName("untag")
    public boolean unTag;

    public TagTracksRequest(Object tagId, Object[] tracks, boolean unTag) {
        super("tagtracks");
        this.tagId = tagId;
        this.tracks = tracks;
        this.unTag = unTag;
    }
}
