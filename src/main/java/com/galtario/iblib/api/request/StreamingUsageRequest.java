/*
 * A request with no fields of its own that only passes "streaming_usage" to BaseRequest.
 */
package com.galtario.iblib.api.request;

public class StreamingUsageRequest extends BaseRequest {
    public StreamingUsageRequest(){
        super("streaming_usage");
    }
}
