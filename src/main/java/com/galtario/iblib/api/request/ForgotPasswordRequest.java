package com.galtario.iblib.api.request;

import com.google.gson.annotations.SerializedName;

/**
 * Asks the server to send a password reset to the given address.
 */
public class ForgotPasswordRequest extends BaseRequest {

    @SerializedName("email_address")
    private String emailAddress;

    public ForgotPasswordRequest(String emailAddress) {
        super("forgot_password");
        this.emailAddress = emailAddress;
    }
}
