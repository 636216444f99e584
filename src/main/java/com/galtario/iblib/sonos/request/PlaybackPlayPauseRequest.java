/*
 * Request body whose only JSON field is itemId, taken from the constructor argument.
 */
package com.galtario.iblib.sonos.request;

import com.google.gson.annotations.SerializedName;

@SuppressWarnings("unused")
public class PlaybackPlayPauseRequest {

    @SerializedName("itemId")
    String itemId;

    public PlaybackPlayPauseRequest(String value) {
        this.itemId = value;
    }
}
