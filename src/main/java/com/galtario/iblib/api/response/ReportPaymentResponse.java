package com.galtario.iblib.api.response;

import com.google.gson.annotations.SerializedName;
import com.galtario.iblib.api.model.Subscription;

/**
 * Reply of the payments server to a receipt. It is not a BaseResponse: it carries no envelope,
 * only whether the receipt was authorized and the resulting premium state and subscription.
 */
public class ReportPaymentResponse {

    @SerializedName("result")
    private boolean result;

    @SerializedName("authorized")
    private boolean authorized;

    @SerializedName("premium")
    private boolean premium;

    @SerializedName("subscription")
    private Subscription subscription;

    @SerializedName("message")
    private String message;

    public ReportPaymentResponse(boolean result) {
        this.result = result;
    }

    public boolean isResult() {
        return result;
    }

    public boolean isAuthorized() {
        return authorized;
    }

    public boolean isPremium() {
        return premium;
    }

    public Subscription getSubscription() {
        return subscription;
    }

    public String getMessage() {
        return message;
    }
}
