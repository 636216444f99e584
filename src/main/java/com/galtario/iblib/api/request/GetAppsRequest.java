/*
 * Request with no extra fields that passes "getapps" to BaseRequest.
 */
package com.galtario.iblib.api.request;

public class GetAppsRequest extends BaseRequest {

    public GetAppsRequest() {
        super("getapps");
    }

}
