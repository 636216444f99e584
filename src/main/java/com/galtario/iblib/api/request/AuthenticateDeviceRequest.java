package com.galtario.iblib.api.request;

import com.google.gson.annotations.SerializedName;

/**
 * Links a device to the account. For a Sonos group AuthenticateDeviceTask sends type "account",
 * the auth token from device_authentication, the group name, client "Sonos" and the group id as
 * data.
 */
public class AuthenticateDeviceRequest extends BaseRequest {

    @SerializedName("type")
    private String type;

    @SerializedName("auth_token")
    private String authToken;

    @SerializedName("device_name")
    private String deviceName;

    @SerializedName("client")
    private String client;

    @SerializedName("data")
    private String data;

    public AuthenticateDeviceRequest(String type, String authToken, String deviceName, String client, String data) {
        super("authenticate_device");
        this.type = type;
        this.authToken = authToken;
        this.deviceName = deviceName;
        this.client = client;
        this.data = data;
    }
}
