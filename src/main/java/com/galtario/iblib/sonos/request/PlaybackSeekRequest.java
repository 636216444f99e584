/*
 * Seek request naming the item and the target position in milliseconds; Gson omits a null position
 * by default.
 */
package com.galtario.iblib.sonos.request;

import com.google.gson.annotations.SerializedName;

@SuppressWarnings("unused")
public class PlaybackSeekRequest {

    @SerializedName("itemId")
    String itemId;

    @SerializedName("positionMillis")
    Long positionMillis;

    public PlaybackSeekRequest(String itemId, Long positionMillis) {
        this.itemId = itemId;
        this.positionMillis = positionMillis;
    }
}
