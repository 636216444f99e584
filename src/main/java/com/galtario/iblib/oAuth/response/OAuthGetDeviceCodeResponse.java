package com.galtario.iblib.oAuth.response;

import com.google.gson.annotations.SerializedName;

/**
 * Reply to the device code request. Code and message are not in the body: OAuth sets them from
 * the HTTP status line after parsing.
 */
public class OAuthGetDeviceCodeResponse {

    @SerializedName("device_code")
    private String deviceCode;

    @SerializedName("user_code")
    private String userCode;

    @SerializedName("verification_uri")
    private String verificationUri;

    @SerializedName("verification_uri_complete")
    private String verificationUriComplete;

    /**
     * Seconds the device code stays valid.
     */
    @SerializedName("expires_in")
    private long expiresIn;

    /**
     * Seconds to wait between token polls.
     */
    @SerializedName("interval")
    private int interval;

    private transient int code;
    private transient String message;

    public String getDeviceCode() {
        return deviceCode;
    }

    public String getUserCode() {
        return userCode;
    }

    public String getVerificationUri() {
        return verificationUri;
    }

    public String getVerificationUriComplete() {
        return verificationUriComplete;
    }

    public long getExpiresIn() {
        return expiresIn;
    }

    public int getInterval() {
        return interval;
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
