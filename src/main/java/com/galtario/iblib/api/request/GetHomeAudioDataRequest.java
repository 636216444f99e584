/*
 * Request that passes "halibrary" to BaseRequest and serializes the given uuid under
 * "session_uuid".
 */
package com.galtario.iblib.api.request;

import com.google.gson.annotations.SerializedName;

public class GetHomeAudioDataRequest extends BaseRequest {

    @SerializedName("session_uuid")
    private String uuid;

    public GetHomeAudioDataRequest(String uuid) {
        super("halibrary");
        this.uuid = uuid;
    }

}
