/*
 * Request with no extra fields that passes "hasessions" to BaseRequest.
 */
package com.galtario.iblib.api.request;

public class GetHomeAudioSessionsRequest extends BaseRequest {

    public GetHomeAudioSessionsRequest() {
        super("hasessions");
    }

}
