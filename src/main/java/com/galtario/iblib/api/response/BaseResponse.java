/*
 * Holds the fields shared by every server response: settings, status, user, the authenticated and
 * maintenance flags, messages, the result flag and message text. The constructor sets only the
 * final result, message and network-failure fields; the other fields keep their defaults unless
 * deserialization fills them. isSuccess and getMessage pass the stored values through
 * ServerResponseValidator instead of returning them raw. toString builds a short label from these
 * checks.
 */
package com.galtario.iblib.api.response;

import com.google.gson.annotations.SerializedName;
import com.galtario.iblib.api.model.Settings;
import com.galtario.iblib.api.model.Status;
import com.galtario.iblib.api.model.User;
import com.galtario.iblib.api.network.ServerResponseValidator;
import com.galtario.iblib.messaging.Message;

public class BaseResponse {
    @SerializedName("settings")
    private Settings settings;

    @SerializedName("status")
    private Status status;

    @SerializedName("user")
    private User user;

    @SerializedName("authenticated")
    private boolean authenticated;

    /**
     * Read through isSuccess, so callers see the validator's verdict on this flag rather than the
     * flag itself.
     */
    @SerializedName("result")
    private final boolean success;

    @SerializedName("message")
    private final String message;

    @SerializedName("maintenance")
    private boolean maintenance;

    @SerializedName("messages")
    private Message[] messages;

    /*
     Indicates that we had a network issue.
     */
    private final boolean connectionFailure;

    public boolean isConnectionFailure() {
        return connectionFailure;
    }

    public BaseResponse(boolean connectionFailure, boolean success, String message) {
        this.success = success;
        this.message = message;
        this.connectionFailure = connectionFailure;
    }

    public boolean isSuccess() {
        return ServerResponseValidator.validateResult(success);
    }

    public boolean getAuthenticated() {
        return authenticated;
    }

    /**
     * Returns what ServerResponseValidator.validateMessage makes of the stored text.
     */
    public String getMessage() {
        return ServerResponseValidator.validateMessage(message);
    }

    public Status getStatus() {
        return status;
    }

    public Settings getSettings() {
        return settings;
    }

    public User getUser() {
        return user;
    }

    public Message[] getMessages() {
        return messages;
    }

    public boolean isMaintenance() {
        return maintenance;
    }

    /**
     * Each failing check appends its own label and marks logout; " success" is added only when no
     * label was. Example: a response built with connectionFailure false and authenticated left at
     * its default false gives "Response | not authenticated ", plus " request failure " if
     * isSuccess returns false.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        sb.append("Response |");
        boolean logout = false;

        if (isConnectionFailure()) {
            sb.append(" connection failure ");
            logout = true;
        }

        // Skipped on connection failure so a network error is not also reported as
        // unauthenticated.
        if (!getAuthenticated() && !isConnectionFailure()) {
            sb.append(" not authenticated ");
            logout = true;
        }

        // Checked even after a connection failure, so both labels can appear together.
        if (!isSuccess()) {
            sb.append(" request failure ");
            logout = true;
        }

        if (!logout) {
            sb.append(" success");
        }

        return sb.toString();
    }
}
