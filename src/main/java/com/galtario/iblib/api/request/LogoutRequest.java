package com.galtario.iblib.api.request;

/**
 * Ends the signed-in session; only the "logout" mode and the user fields are sent.
 */
public class LogoutRequest extends BaseRequest {

    public LogoutRequest() {
        super("logout");
    }
}
