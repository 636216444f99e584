/*
 * Request body for jumping to an item. It holds the item id, a start position in milliseconds,
 * that item's TrackMetadata nested as an object, and whether to play once the skip completes.
 * Values are stored without checks.
 */
package com.galtario.iblib.sonos.request;

import com.google.gson.annotations.SerializedName;
import com.galtario.iblib.sonos.model.TrackMetadata;

@SuppressWarnings("unused")
public class SkipToItemRequest {

    @SerializedName("itemId")
    String itemId;

    @SerializedName("positionMillis")
    Long positionMillis;

    @SerializedName("trackMetadata")
    TrackMetadata trackMetadata;

    @SerializedName("playOnCompletion")
    Boolean playOnCompletion;

    public SkipToItemRequest(String itemId, Long positionMillis, TrackMetadata trackMetadata, Boolean playOnCompletion) {
        this.itemId = itemId;
        this.positionMillis = positionMillis;
        this.trackMetadata = trackMetadata;
        this.playOnCompletion = playOnCompletion;
    }
}
