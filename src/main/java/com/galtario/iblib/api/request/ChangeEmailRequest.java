package com.galtario.iblib.api.request;

import com.google.gson.annotations.SerializedName;

/**
 * Changes the account's email address; the current password confirms the change.
 */
public class ChangeEmailRequest extends BaseRequest {

    @SerializedName("password")
    private String password;

    @SerializedName("email_address")
    private String emailAddress;

    public ChangeEmailRequest(String password, String emailAddress) {
        super("changeemailaddress");
        this.password = password;
        this.emailAddress = emailAddress;
    }
}
