/*
 * Adds an "auth_token" string to the shared response fields; no constructor argument or setter
 * writes it, so it is set only by deserialization.
 */
package com.galtario.iblib.api.response;

import com.google.gson.annotations.SerializedName;

public class AuthResponse extends BaseResponse {

    @SerializedName("auth_token")
    private String authToken;

    public AuthResponse(boolean connectionFailure, boolean success, String message) {
        super(connectionFailure, success, message);
    }

    public String getAuthToken() {
        return authToken;
    }
}
