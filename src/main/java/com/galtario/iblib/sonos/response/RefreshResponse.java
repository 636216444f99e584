package com.galtario.iblib.sonos.response;

import com.google.gson.annotations.SerializedName;

/**
 * Reply of the app's own Sonos token refresh: the new token pair and its lifetime, as stored by
 * Sonos.discover.
 */
@SuppressWarnings("unused")
public class RefreshResponse extends SonosResponse {

    @SerializedName("access_token")
    private String accessToken;

    @SerializedName("refresh_token")
    private String refreshToken;

    @SerializedName("expires_in")
    private Long expiresIn;

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public Long getExpiresIn() {
        return expiresIn;
    }
}
