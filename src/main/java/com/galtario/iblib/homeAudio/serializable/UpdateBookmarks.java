/*
 * A Gson model for a bookmark update reply: a message, a result flag, a Long modification time and
 * an untyped JSON value.
 */
package com.galtario.iblib.homeAudio.serializable;

import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;

public class UpdateBookmarks {
    @SerializedName("message")
    private String message;

    public String getMessage() {
        return message;
    }

    public Boolean getResult() {
        return result;
    }

    public Long getLastModified() {
        return lastModified;
    }

    public JsonElement getValue() {
        return value;
    }

    @SerializedName("result")
    private Boolean result;
    /**
     * The key here is all lowercase, unlike the lastModified key in State.
     */
    @SerializedName("lastmodified")
    private Long lastModified;
    @SerializedName("value")
    private JsonElement value;


}
