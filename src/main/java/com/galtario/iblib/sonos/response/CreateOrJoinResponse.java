/*
 * Adds a sessionId string, read through its getter, to what SonosResponse decodes.
 */
package com.galtario.iblib.sonos.response;

import com.google.gson.annotations.SerializedName;

@SuppressWarnings("unused")
public class CreateOrJoinResponse extends SonosResponse {

    @SerializedName("sessionId")
    private String sessionId;

    public String getSessionId() {
        return sessionId;
    }
}
