package com.galtario.iblib.api.request;

import com.google.gson.annotations.SerializedName;

/**
 * Sends a message from the user to the server's inbox.
 */
public class MessageSendRequest extends BaseRequest {

    @SerializedName("message")
    private String message;

    public MessageSendRequest(String message) {
        super("send_message");
        this.message = message;
    }
}
