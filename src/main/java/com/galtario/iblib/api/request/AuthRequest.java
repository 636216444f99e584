package com.galtario.iblib.api.request;

import com.google.gson.annotations.SerializedName;

/**
 * Asks for an auth token for a playback device, such as ("chromecast", cast name) or ("Sonos",
 * group name). Same mode and fields as ChromecastAuthRequest, with the type chosen by the caller.
 */
public class AuthRequest extends BaseRequest {

    @SerializedName("auth_type")
    private String authType;

    @SerializedName("auth_name")
    private String authName;

    public AuthRequest(String authType, String authName) {
        super("device_authentication");
        this.authType = authType;
        this.authName = authName;
    }
}
