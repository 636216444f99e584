/*
 * Request that passes "hacreate" to BaseRequest and serializes a local address and an optional
 * pin.
 */
package com.galtario.iblib.api.request;

import com.google.gson.annotations.SerializedName;

public class CreateHomeAudioPlayerRequest extends BaseRequest {

    @SerializedName("local_addr")
    private String localAddress;

    @SerializedName("pin")
    private String pin;

    public CreateHomeAudioPlayerRequest(String localAddress, String pin) {
        super("hacreate");
        this.localAddress = localAddress;
        // A null or empty pin leaves the field null, so Gson leaves "pin" out of the JSON by
        // default.
        if (pin != null && pin.length() > 0) {
            this.pin = pin;
        }
    }

}
