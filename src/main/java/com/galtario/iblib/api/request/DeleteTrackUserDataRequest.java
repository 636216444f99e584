package com.galtario.iblib.api.request;

import com.google.gson.annotations.SerializedName;

/**
 * Deletes one user data entry by its own id, the "id" of SetTrackUserDataRequest.
 */
public class DeleteTrackUserDataRequest extends BaseRequest {

    @SerializedName("id")
    private long id;

    public DeleteTrackUserDataRequest(long id) {
        super("deletetrackuserdata");
        this.id = id;
    }
}
