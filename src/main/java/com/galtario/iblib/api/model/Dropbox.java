/*
 * Holds the Dropbox link state and message that Gson fills from a server reply. Both getters pass
 * the raw field to ServerResponseValidator instead of returning it directly.
 */
package com.galtario.iblib.api.model;

import com.google.gson.annotations.SerializedName;
import com.galtario.iblib.api.network.ServerResponseValidator;

public class Dropbox {

    /**
     * Boxed, so it stays null when Gson fills the object and the reply has no "linked" key.
     */
    @SerializedName("linked")
    private Boolean linked;

    @SerializedName("message")
    private String message;

    public Dropbox(boolean linked, String message) {
        this.linked = linked;
        this.message = message;
    }

    public boolean isLinked() {
        return ServerResponseValidator.validateDropboxLinked(linked);
    }

    public String getMessage() {
        return ServerResponseValidator.validateDropboxMessage(message);
    }

}
