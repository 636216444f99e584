/*
 * Volume request that pairs an item id with an Integer volume; the value is sent as given, with no
 * range check.
 */
package com.galtario.iblib.sonos.request;

import com.google.gson.annotations.SerializedName;

@SuppressWarnings("unused")
public class SetVolumeRequest {

    @SerializedName("itemId")
    String itemId;

    @SerializedName("volume")
    Integer volume;

    public SetVolumeRequest(String itemId, Integer volume) {
        this.itemId = itemId;
        this.volume = volume;
    }
}
