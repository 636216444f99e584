/*
 * Adds a "device_token" string to the shared response fields; the constructor only forwards the
 * three status values, so the token is set only when the JSON is read into it.
 */
package com.galtario.iblib.api.response;

import com.google.gson.annotations.SerializedName;

/**
 * Response to device auth request
 */
public class AuthenticateDeviceResponse extends BaseResponse {

    @SerializedName("device_token")
    private String deviceToken;

    public AuthenticateDeviceResponse(boolean connectionFailure, boolean success, String message) {
        super(connectionFailure, success, message);
    }

    public String getDeviceToken(){
        return deviceToken;
    }
}
