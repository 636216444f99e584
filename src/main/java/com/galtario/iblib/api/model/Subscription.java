/*
 * Holds a user's subscription as exchanged with the server through Gson. The plan and payment
 * method are nested objects, and all dates are kept as unparsed strings. Every field has a getter
 * and setter, and the constructor fills all nine at once, so an instance can be built locally or
 * decoded from JSON. Nothing here checks that the canceled and expired flags agree with the dates.
 */
package com.galtario.iblib.api.model;

import com.google.gson.annotations.SerializedName;

public class Subscription {

    /**
     * Primitive, so a decoded subscription without this key reads as not canceled.
     */
    @SerializedName("canceled")
    private boolean canceled;

    @SerializedName("display_message")
    private String displayMessage;

    /**
     * Dates stay as the server's strings; no parsing or formatting happens in this class.
     */
    @SerializedName("due_on")
    private String dueOn;

    @SerializedName("plan")
    private Plan plan;

    @SerializedName("billed_on")
    private String billedOn;

    @SerializedName("started_on")
    private String startedOn;

    /**
     * Primitive like canceled, so an absent key decodes as false.
     */
    @SerializedName("expired")
    private boolean expired;

    @SerializedName("display_title")
    private String displayTitle;

    @SerializedName("payment_method")
    private PaymentMethod paymentMethod;

    /**
     * Every argument is stored as given, so plan and paymentMethod may be null.
     */
    public Subscription(boolean canceled, String displayMessage, String dueOn, Plan plan, String billedOn, String startedOn, boolean expired, String displayTitle, PaymentMethod paymentMethod) {
        this.canceled = canceled;
        this.displayMessage = displayMessage;
        this.dueOn = dueOn;
        this.plan = plan;
        this.billedOn = billedOn;
        this.startedOn = startedOn;
        this.expired = expired;
        this.displayTitle = displayTitle;
        this.paymentMethod = paymentMethod;
    }

    public boolean isCanceled() {
        return canceled;
    }

    public void setCanceled(boolean canceled) {
        this.canceled = canceled;
    }

    public String getDisplayMessage() {
        return displayMessage;
    }

    public void setDisplayMessage(String displayMessage) {
        this.displayMessage = displayMessage;
    }

    public String getDueOn() {
        return dueOn;
    }

    public void setDueOn(String dueOn) {
        this.dueOn = dueOn;
    }

    public Plan getPlan() {
        return plan;
    }

    public void setPlan(Plan plan) {
        this.plan = plan;
    }

    public String getBilledOn() {
        return billedOn;
    }

    /**
     * Sets billedOn. Its name differs from the getBilledOn getter, so search for setBilled_on when
     * looking for callers.
     */
    public void setBilled_on(String billedOn) {
        this.billedOn = billedOn;
    }

    public String getStartedOn() {
        return startedOn;
    }

    public void setStartedOn(String startedOn) {
        this.startedOn = startedOn;
    }

    public boolean isExpired() {
        return expired;
    }

    public void setExpired(boolean expired) {
        this.expired = expired;
    }

    public String getDisplayTitle() {
        return displayTitle;
    }

    public void setDisplayTitle(String displayTitle) {
        this.displayTitle = displayTitle;
    }

    public PaymentMethod getPaymentMethod() {
        return paymentMethod;
    }

    public void setPaymentMethod(PaymentMethod paymentMethod) {
        this.paymentMethod = paymentMethod;
    }
}
