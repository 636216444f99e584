/*
 * User, token, device and account values that Gson writes under snake_case keys such as user_id.
 * They are set once in the constructor, and the class has no getters.
 */
package com.galtario.iblib.sonos.model;

import com.google.gson.annotations.SerializedName;

@SuppressWarnings("unused")
public class HttpAuthorization {

    @SerializedName("user_id")
    String userId;

    @SerializedName("token")
    String token;

    @SerializedName("device_name")
    String deviceName;

    @SerializedName("account_id")
    String accountId;

    public HttpAuthorization(String userId, String token, String deviceName, String accountId) {
        this.userId = userId;
        this.token = token;
        this.deviceName = deviceName;
        this.accountId = accountId;
    }
}
