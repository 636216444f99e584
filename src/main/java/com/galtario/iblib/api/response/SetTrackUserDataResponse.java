/*
 * Adds one Userdata object read from "userdata", a single entry rather than the array in the fetch
 * response.
 */
package com.galtario.iblib.api.response;

import com.google.gson.annotations.SerializedName;
import com.galtario.iblib.api.model.Userdata;

public class SetTrackUserDataResponse extends BaseResponse {

    @SerializedName("userdata")
    private Userdata userdata;

    public Userdata getUserdata() {
        return userdata;
    }

    public SetTrackUserDataResponse(boolean connectionFailure, boolean success, String message) {
        super(connectionFailure, success, message);
    }
}
