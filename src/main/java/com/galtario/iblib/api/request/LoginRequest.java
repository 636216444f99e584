package com.galtario.iblib.api.request;

import com.google.gson.annotations.SerializedName;

/**
 * Login with an email address and password, or with a user id and a one-time login token. Only
 * the fields of the chosen form are set; the others are left out of the body.
 */
public class LoginRequest extends BaseRequest {

    @SerializedName("email_address")
    private String emailAddress;

    @SerializedName("password")
    private String password;

    /**
     * UserLoginTask passes a SHA-256 fingerprint of device, version, client and user agent.
     */
    @SerializedName("device_name")
    private String deviceName;

    @SerializedName("login_token")
    private String loginToken;

    public LoginRequest(String emailAddress, String password, String deviceName) {
        super("login");
        this.emailAddress = emailAddress;
        this.password = password;
        this.deviceName = deviceName;
    }

    /**
     * The given user id replaces the stored one that BaseRequest sends.
     */
    public LoginRequest(Long userId, String loginToken) {
        super("login");
        this.userId = userId;
        this.loginToken = loginToken;
    }
}
