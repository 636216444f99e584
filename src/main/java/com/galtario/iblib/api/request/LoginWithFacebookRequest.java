/*
 * Builds the status request for a Facebook login, carrying the Facebook user and the access token.
 * The token is wrapped in two nested holder classes so its JSON matches the shape of a Facebook
 * auth response.
 */
package com.galtario.iblib.api.request;

import com.google.gson.annotations.SerializedName;
import com.galtario.iblib.api.model.FBUser;

public class LoginWithFacebookRequest extends BaseRequest {

    @SerializedName("fbtoken")
    private TokenHolder fbToken;

    @SerializedName("fbuser")
    private FBUser fbUser;

    public LoginWithFacebookRequest(String token, FBUser fbUser) {
        // Uses the "status" command name; the Facebook fields are what set this request apart.
        super("status");
        this.fbToken = new TokenHolder(token);
        this.fbUser= fbUser;
    }

    /**
     * With the token "abc", this serializes under "fbtoken" as
     * {"authResponse":{"accessToken":"abc"}}.
     */
    private static class TokenHolder {

        @SerializedName("authResponse")
        private AuthResponse authResponse;

        private TokenHolder(String token) {
            this.authResponse = new AuthResponse(token);
        }

        private static class AuthResponse {

            @SerializedName("accessToken")
            private String accessToken;

            private AuthResponse(String accessToken) {
                this.accessToken = accessToken;
            }
        }
    }

}
