package com.galtario.iblib.api.request;

/**
 * Asks for the token that opens the play queue websocket; only the mode is sent.
 */
public class PlayQueueTokenRequest extends BaseRequest {

    public PlayQueueTokenRequest() {
        super("playqueue_token");
    }
}
