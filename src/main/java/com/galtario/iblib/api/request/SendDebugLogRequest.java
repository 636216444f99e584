/*
 * Wraps a log text and a method string as the "log" and "method" JSON fields and passes "blackbox"
 * to BaseRequest; neither value is checked or altered.
 */
package com.galtario.iblib.api.request;

import com.google.gson.annotations.SerializedName;

/**
 * Request to send debug logs to the server
 */
public class SendDebugLogRequest extends BaseRequest {

    @SerializedName("log")
    private String log;

    @SerializedName("method")
    private String method;

    public SendDebugLogRequest(String log, String method) {
        super("blackbox");
        this.log = log;
        this.method = method;
    }
}
