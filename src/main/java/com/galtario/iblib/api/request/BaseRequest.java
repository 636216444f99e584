package com.galtario.iblib.api.request;

import com.google.gson.annotations.SerializedName;
import com.galtario.iblib.Application;

/**
 * Base of every request body. The mode names the call: Api appends it to the API URL, and the body
 * carries it too, under "mode". The signed-in user's id and login token are read from the
 * preferences when the request is built, so an account that logged in without OAuth is known to
 * the server; while they are unset (id 0, empty token) they are left out of the body.
 */
public class BaseRequest {

    @SerializedName("mode")
    private final String mode;

    @SerializedName("user_id")
    protected Long userId;

    @SerializedName("token")
    protected String token;

    public BaseRequest(String mode) {
        this.mode = mode;

        final long storedUserId = Application.preferences().getUserId();
        if (storedUserId != 0) {
            this.userId = storedUserId;
        }

        final String storedToken = Application.preferences().getUserToken();
        if (storedToken != null && !storedToken.isEmpty()) {
            this.token = storedToken;
        }
    }

    public String getMode() {
        return mode;
    }
}
