/*
 * Holds the four values of a Gson-serialized request; the SerializedName annotations set
 * snake_case JSON keys that differ from the Java field names.
 */
package com.galtario.iblib.chromecast;

import com.google.gson.annotations.SerializedName;

public class CastChannelRequest {
    @SerializedName("auth_token")
    private String authToken;

    @SerializedName("user_id")
    private String userId;

    /**
     * This field goes out under the key device_name even though it is named displayName.
     */
    @SerializedName("device_name")
    private String displayName;

    @SerializedName("device_uuid")
    private String deviceUuid;

    public CastChannelRequest(String authToken, String userId, String displayName, String deviceUuid) {
        this.authToken = authToken;
        this.userId = userId;
        this.displayName = displayName;
        this.deviceUuid = deviceUuid;
    }
}
