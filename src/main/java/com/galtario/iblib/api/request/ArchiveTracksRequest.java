package com.galtario.iblib.api.request;

import com.google.gson.annotations.SerializedName;

/**
 * Archives or restores tags. ArchiveTagTask passes the tag ids as strings in an Object array, so
 * they are sent as Gson writes their runtime type.
 */
public class ArchiveTracksRequest extends BaseRequest {

    @SerializedName("tagids")
    private Object[] tagIds;

    @SerializedName("archived")
    private boolean archived;

    public ArchiveTracksRequest(Object[] tagIds, boolean archived) {
        super("archivetracks");
        this.tagIds = tagIds;
        this.archived = archived;
    }
}
