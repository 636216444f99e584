/*
 * Read-only Gson mapping of one member entry: device name, last access, client and role. All are
 * kept as raw strings with no parsing, so a missing key yields null.
 */
package com.galtario.iblib.api.model;

import com.google.gson.annotations.SerializedName;

public class Member {

    @SerializedName("device_name")
    private String deviceName;

    @SerializedName("last_access")
    private String lastAccess;

    @SerializedName("client")
    private String client;

    @SerializedName("role")
    private String role;

    public String getClient() {
        return client;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getLastAccess() {
        return lastAccess;
    }

    public String getRole() {
        return role;
    }
}
