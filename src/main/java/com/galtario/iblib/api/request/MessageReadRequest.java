/*
 * Builds the flag_read body, which names one message by its id beside BaseRequest's user fields.
 */
package com.galtario.iblib.api.request;

import com.google.gson.annotations.SerializedName;

/**
 * Marks one received message as read.
 */
public class MessageReadRequest extends BaseRequest {

    @SerializedName("id")
    private long id;

    public MessageReadRequest(long id) {
        super("flag_read");
        this.id = id;
    }
}
