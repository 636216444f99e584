/*
 * Read-only model of one player, filled by Gson with identity, icon and version strings plus
 * arrays of capabilities and device ids. There are no setters, and any field whose key is missing
 * from the JSON stays null, so callers must check before use.
 */
package com.galtario.iblib.sonos.model;

import com.google.gson.annotations.SerializedName;

@SuppressWarnings("unused")
public class Player {

    @SerializedName("id")
    private String id;

    @SerializedName("name")
    private String name;

    @SerializedName("icon")
    private String icon;

    @SerializedName("softwareVersion")
    private String softwareVersion;

    @SerializedName("apiVersion")
    private String apiVersion;

    @SerializedName("minApiVersion")
    private String minApiVersion;

    @SerializedName("capabilities")
    private String[] capabilities;

    @SerializedName("deviceIds")
    private String[] deviceIds;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getIcon() {
        return icon;
    }

    public String getSoftwareVersion() {
        return softwareVersion;
    }

    public String getApiVersion() {
        return apiVersion;
    }

    public String getMinApiVersion() {
        return minApiVersion;
    }

    /**
     * Returns the decoded array itself, not a copy; null when the JSON had no capabilities key.
     */
    public String[] getCapabilities() {
        return capabilities;
    }

    public String[] getDeviceIds() {
        return deviceIds;
    }
}
