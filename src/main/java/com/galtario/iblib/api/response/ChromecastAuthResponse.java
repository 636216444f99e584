/*
 * Holds the server's reply to a chromecast authentication request; Gson fills authToken from the
 * auth_token field, and getAuthToken exposes it read-only.
 */
package com.galtario.iblib.api.response;

import com.google.gson.annotations.SerializedName;

public class ChromecastAuthResponse extends BaseResponse {
    @SerializedName("auth_token")
    private String authToken;

    public String getAuthToken() {
        return authToken;
    }

    public ChromecastAuthResponse(boolean result, boolean error, String errorDesc) {
        super(result, error, errorDesc);
    }
}
