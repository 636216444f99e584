/*
 * Adds no fields and only forwards the three status values to BaseResponse.
 */
package com.galtario.iblib.api.response;

public class TokenLoginResponse extends BaseResponse {

    public TokenLoginResponse(boolean connectionFailure, boolean success, String message) {
        super(connectionFailure, success, message);
    }
}
