package com.galtario.iblib.api.request;

import com.google.gson.annotations.SerializedName;
import com.galtario.iblib.api.model.Receipt;

/**
 * Sends a store purchase receipt for the server to verify; the receipt keeps its own field names.
 */
public class ReportPaymentRequest extends BaseRequest {

    @SerializedName("receipt")
    private Receipt receipt;

    public ReportPaymentRequest(Receipt receipt) {
        super("verify_receipt");
        this.receipt = receipt;
    }
}
