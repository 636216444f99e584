/*
 * Carries one session identifier under the JSON key "session_uuid" and passes "revoke_token" to
 * BaseRequest; getUuid returns that string unchanged.
 */
package com.galtario.iblib.api.request;

import com.google.gson.annotations.SerializedName;

public class RevokeTokenRequest extends BaseRequest {

    @SerializedName("session_uuid")
    private String uuid;

    public String getUuid() {
        return uuid;
    }

    public RevokeTokenRequest(String uuid) {
        super("revoke_token");
        this.uuid = uuid;
    }
}
