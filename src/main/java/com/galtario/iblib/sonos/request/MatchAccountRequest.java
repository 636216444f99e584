/*
 * Account-link request built from application preferences, the endpoint settings and three codes
 * passed in by the caller.
 */
package com.galtario.iblib.sonos.request;

import com.google.gson.annotations.SerializedName;
import com.galtario.iblib.Application;

import java.util.Locale;

@SuppressWarnings("unused")
public class MatchAccountRequest {

    @SerializedName("nickname")
    String nickname;

    @SerializedName("userIdHashCode")
    String userIdHashCode;

    @SerializedName("serviceId")
    String serviceId;

    @SerializedName("linkCode")
    String linkCode;

    @SerializedName("linkDeviceId")
    String linkDeviceId;

    public MatchAccountRequest(String linkCode1, String linkCode2, String linkCode3) {
        // Formats the numeric user id with the US locale so its digits are ASCII; the same string
        // is reused inside linkCode.
        this.userIdHashCode = String.format(Locale.US, "%d", Application.preferences().getUserId());
        this.nickname = Application.preferences().getUserEmail();
        this.serviceId = Application.api().getEndpointManager().getEndpoints().getSonosServiceId();
        // Joins the user id and the three codes with colons after a guest prefix, e.g. id 42 with
        // codes a, b and c gives guest:42:a:b:c.
        this.linkCode = String.format(Locale.getDefault(), "guest:%1$s:%2$s:%3$s:%4$s", userIdHashCode, linkCode1, linkCode2, linkCode3);
        this.linkDeviceId = "0";
    }
}
