package com.galtario.iblib.api.request;

import com.google.gson.annotations.SerializedName;
import com.galtario.iblib.Application;

public class SendFeedbackRequest extends BaseRequest {
    // The subject of the message
    @SerializedName("subject")
    private String subject;

    // The body of the message
    @SerializedName("message")
    private String body;

    // Source information
    @SerializedName("source")
    private String source;

    /**
     * source is fixed at construction as "Android " followed by the client agent.
     */
    public SendFeedbackRequest(String subject, String body) {
        super("submitfeedback");

        // Set the subject and message
        this.subject = subject;
        this.body = body;

        // Use the client agent as the source
        source = "Android " + Application.getClientAgent();
    }
}
