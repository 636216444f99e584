package com.galtario.iblib.api.request;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Deletes the given trashed tracks for good; same "tracks" field as TrashTrackRequest.
 */
public class EmptyTrashRequest extends BaseRequest {

    @SerializedName("tracks")
    private List<Long> tracks;

    public EmptyTrashRequest(List<Long> tracks) {
        super("empty_trash");
        this.tracks = tracks;
    }
}
