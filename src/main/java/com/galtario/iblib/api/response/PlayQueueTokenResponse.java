/*
 * Carries a play queue token; the constructor sets the token directly and fixes connectionFailure
 * to false.
 */
package com.galtario.iblib.api.response;

import com.google.gson.annotations.SerializedName;

/**
 * Response to play queue token request
 */
public class PlayQueueTokenResponse extends BaseResponse {

    @SerializedName("token")
    private String token;

    public String getToken() {
        return token;
    }

    /**
     * Unlike the other responses, it takes no network-failure flag, so a response built here never
     * reports a connection failure.
     */
    public PlayQueueTokenResponse(boolean success, String message, String token) {
        super(false, success, message);
        this.token = token;
    }
}
