/*
 * Reply to the create-player request. On top of the SimpleResponse fields, it carries a server
 * key, a session uuid and a local port that Gson reads from the JSON.
 */
package com.galtario.iblib.api.response;

import com.google.gson.annotations.SerializedName;

public class CreateHomeAudioPlayerResponse extends SimpleResponse {

    @SerializedName("server_key")
    private String serverKey;

    @SerializedName("session_uuid")
    private String sessionId;

    /**
     * A primitive, so it reads as 0 when the reply has no "local_port" key.
     */
    @SerializedName("local_port")
    private int localPort;

    public String getServerKey() {
        return serverKey;
    }

    public String getSessionId() {
        return sessionId;
    }

    public int getLocalPort() {
        return localPort;
    }

    public CreateHomeAudioPlayerResponse(boolean status, boolean maintenance, String message) {
        super(status, maintenance, message);
    }
}
