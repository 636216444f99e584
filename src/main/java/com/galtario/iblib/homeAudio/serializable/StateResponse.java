/*
 * A Gson model for the reply to a state update: command, message, result, role, queue mode flag
 * and two time values. Every field starts as null, so any key missing from the JSON reads back as
 * null through its getter.
 */
package com.galtario.iblib.homeAudio.serializable;

import com.google.gson.annotations.SerializedName;

public class StateResponse {

    @SerializedName("command")
    private String command = null;

    @SerializedName("message")
    private String message = null;

    @SerializedName("onequeue")
    private Boolean oneQueue = null;

    @SerializedName("result")
    private Boolean result = null;

    @SerializedName("role")
    private String role = null;

    /**
     * Read as a Double from state_lastmodified, the same key and type State uses.
     */
    @SerializedName("state_lastmodified")
    private Double stateLastModified = null;

    @SerializedName("timestamp")
    private Double timestamp = null;

    public String getCommand() {
        return command;
    }

    public String getMessage() {
        return message;
    }

    public Boolean getOneQueue() {
        return oneQueue;
    }

    public Boolean getResult() {
        return result;
    }

    public String getRole() {
        return role;
    }

    public Double getStateLastModified() {
        return stateLastModified;
    }

    public Double getTimestamp() {
        return timestamp;
    }

}
