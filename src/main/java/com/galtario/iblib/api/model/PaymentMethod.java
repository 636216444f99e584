package com.galtario.iblib.api.model;

import com.google.gson.annotations.SerializedName;

/**
 * How a subscription is paid, such as "GOOGLE_PLAY_BILLING" or "NONE".
 */
public class PaymentMethod {

    @SerializedName("type")
    private String type;

    public String getType() {
        return type;
    }
}
