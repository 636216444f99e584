/*
 * Request that passes "dropbox_link" to BaseRequest and serializes a token and a secret under
 * "access_token" and "access_secret".
 */
package com.galtario.iblib.api.request;

import com.google.gson.annotations.SerializedName;

public class LinkDropboxRequest extends BaseRequest {

    @SerializedName("access_token")
    private String dropboxToken;

    @SerializedName("access_secret")
    private String dropboxSecret;

    public LinkDropboxRequest(String dropboxToken, String dropboxSecret) {
        super("dropbox_link");
        this.dropboxToken = dropboxToken;
        this.dropboxSecret = dropboxSecret;
    }

}
