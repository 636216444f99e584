/*
 * Request with no extra fields that passes "dropbox_unlink" to BaseRequest.
 */
package com.galtario.iblib.api.request;

public class UnlinkDropboxRequest extends BaseRequest {

    public UnlinkDropboxRequest() {
        super("dropbox_unlink");
    }

}
