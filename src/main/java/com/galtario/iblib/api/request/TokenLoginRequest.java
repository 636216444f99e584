/*
 * Sends a login token under "login_token" and passes "login_token" to BaseRequest; the constructor
 * also fixes type to "account" and appId to 0, so callers supply only the token.
 */
package com.galtario.iblib.api.request;

import com.google.gson.annotations.SerializedName;

public class TokenLoginRequest extends BaseRequest {

    @SerializedName("login_token")
    private String loginToken;

    @SerializedName("type")
    private String type;

    @SerializedName("app_id")
    private int appId;

    public TokenLoginRequest(String loginToken) {
        super("login_token");
        this.loginToken = loginToken;
        type = "account";
        appId = 0;
    }
}
