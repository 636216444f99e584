/*
 * Carries a purchase receipt between code and JSON. Every field is settable, so a receipt can be
 * built by hand through the constructor and serialized by Gson under the snake_case keys. Values
 * are stored as given; nothing here checks the state, time or SKU.
 */
package com.galtario.iblib.api.model;

import com.google.gson.annotations.SerializedName;

public class Receipt {

    @SerializedName("order_id")
    private String orderId;

    @SerializedName("purchase_token")
    private String purchaseToken;

    @SerializedName("state")
    private String state;

    /**
     * Primitive long, so a receipt decoded without a time key keeps 0.
     */
    @SerializedName("time")
    private long time;

    @SerializedName("sku")
    private String sku;

    /**
     * Primitive booleans, so acknowledged and autoRenewing read as false when their keys are
     * absent from decoded JSON.
     */
    @SerializedName("acknowledged")
    private boolean acknowledged;

    @SerializedName("auto_renewing")
    private boolean autoRenewing;

    /**
     * Arguments follow the field order, and each one is stored exactly as passed, nulls included.
     */
    public Receipt(String orderId, String purchaseToken, String state, long time, String sku, boolean acknowledged, boolean autoRenewing) {
        this.orderId = orderId;
        this.purchaseToken = purchaseToken;
        this.state = state;
        this.time = time;
        this.sku = sku;
        this.acknowledged = acknowledged;
        this.autoRenewing = autoRenewing;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    /**
     * The order-token accessors read and write the purchaseToken field, which serializes under the
     * purchase_token key.
     */
    public String getOrderToken() {
        return purchaseToken;
    }

    public void setOrderToken(String orderToken) {
        this.purchaseToken = orderToken;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getSku() {
        return sku;
    }

    public void setSku(String sku) {
        this.sku = sku;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    public void setAcknowledged(boolean acknowledged) {
        this.acknowledged = acknowledged;
    }

    public boolean isAutoRenewing() {
        return autoRenewing;
    }

    public void setAutoRenewing(boolean autoRenewing) {
        this.autoRenewing = autoRenewing;
    }
}
