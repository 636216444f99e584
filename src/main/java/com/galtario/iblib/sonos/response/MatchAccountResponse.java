/*
 * Decoded response exposing one id string, null when the JSON has no id key.
 */
package com.galtario.iblib.sonos.response;

import com.google.gson.annotations.SerializedName;

@SuppressWarnings("unused")
public class MatchAccountResponse extends SonosResponse {

    @SerializedName("id")
    String id;

    public String getId() {
        return id;
    }
}
