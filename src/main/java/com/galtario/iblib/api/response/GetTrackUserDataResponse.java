/*
 * Adds an array of Userdata objects read from "userdata" to the shared response fields;
 * getUserdata returns that array.
 */
package com.galtario.iblib.api.response;

import com.google.gson.annotations.SerializedName;
import com.galtario.iblib.api.model.Userdata;

public class GetTrackUserDataResponse extends BaseResponse {

    @SerializedName("userdata")
    private Userdata[] userdata;

    public Userdata[] getUserdata() {
        return userdata;
    }

    public GetTrackUserDataResponse(boolean connectionFailure, boolean success, String message) {
        super(connectionFailure, success, message);
    }
}
