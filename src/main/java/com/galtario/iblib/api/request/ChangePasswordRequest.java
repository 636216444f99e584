/*
 * Builds the changepassword body, carrying the old and new password next to the fields BaseRequest
 * adds.
 */
package com.galtario.iblib.api.request;

import com.google.gson.annotations.SerializedName;

/**
 * Replaces the account password; the old one confirms the change.
 */
public class ChangePasswordRequest extends BaseRequest {

    @SerializedName("old_password")
    private String oldPassword;

    @SerializedName("new_password")
    private String newPassword;

    /**
     * Neither password is checked or trimmed here before it is sent.
     */
    public ChangePasswordRequest(String oldPassword, String newPassword) {
        super("changepassword");
        this.oldPassword = oldPassword;
        this.newPassword = newPassword;
    }
}
