/*
 * Builds a device authentication request for Gson to serialize, with auth_type fixed to chromecast
 * and auth_name taken from the caller.
 */
package com.galtario.iblib.api.request;

import com.google.gson.annotations.SerializedName;

public class ChromecastAuthRequest extends BaseRequest {
    @SerializedName("auth_type")
    private String authType = "chromecast";

    @SerializedName("auth_name")
    private String authName;

    public ChromecastAuthRequest(String authName) {
        super("device_authentication");

        this.authName = authName;
    }
}
