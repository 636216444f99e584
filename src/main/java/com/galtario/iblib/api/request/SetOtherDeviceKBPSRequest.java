package com.galtario.iblib.api.request;

import com.google.gson.annotations.SerializedName;

/**
 * Request to set the bit rate preference for other devices
 */
public class SetOtherDeviceKBPSRequest extends BaseRequest {

    @SerializedName("bitrate")
    public String bitRate;

    /**
     * The bit rate is taken as a string and sent under "bitrate".
     */
    public SetOtherDeviceKBPSRequest(String bitRate) {
        super("setbitratepref");
        this.bitRate = bitRate;
    }
}
