package com.galtario.iblib.oAuth.response;

import com.google.gson.annotations.SerializedName;

/**
 * Reply to a token request: the token pair and its lifetime on success, or an error such as
 * "authorization_pending". Code and message come from the HTTP status line, set by OAuth.
 */
public class OAuthGetTokenResponse {

    @SerializedName("access_token")
    private String accessToken;

    @SerializedName("refresh_token")
    private String refreshToken;

    /**
     * Seconds the access token stays valid.
     */
    @SerializedName("expires_in")
    private long expiresIn;

    @SerializedName("error")
    private String error;

    private transient int code;
    private transient String message;

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public long getExpiresIn() {
        return expiresIn;
    }

    public String getError() {
        return error;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
