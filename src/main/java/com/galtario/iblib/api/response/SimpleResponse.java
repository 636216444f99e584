package com.galtario.iblib.api.response;

/**
 * Use this class when you need access to only the fields inside of BaseResponse
 */
public class SimpleResponse extends BaseResponse {

    /**
     * Adds nothing; CreatePlaylistResponse and UpdatePlaylistResponse build on it.
     */
    public SimpleResponse(boolean connectionFailure, boolean success, String message) {
        super(connectionFailure, success, message);
    }
}
