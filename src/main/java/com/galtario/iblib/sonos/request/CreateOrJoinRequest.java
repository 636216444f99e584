/*
 * Request body with app id, app context and account id. The constructor takes appContext first and
 * appId second, so callers must pass them in that order.
 */
package com.galtario.iblib.sonos.request;

import com.google.gson.annotations.SerializedName;

@SuppressWarnings("unused")
public class CreateOrJoinRequest {

    @SerializedName("appId")
    String appId;

    @SerializedName("appContext")
    String appContext;

    @SerializedName("accountId")
    String accountId;

    public CreateOrJoinRequest(String appContext, String appId, String accountId) {
        this.appId = appId;
        this.appContext = appContext;
        this.accountId = accountId;
    }
}
