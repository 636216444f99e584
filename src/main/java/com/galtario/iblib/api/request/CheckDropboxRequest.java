/*
 * Request with no extra fields that passes "dropbox_check" to BaseRequest.
 */
package com.galtario.iblib.api.request;

public class CheckDropboxRequest extends BaseRequest {

    public CheckDropboxRequest() {
        super("dropbox_check");
    }

}
