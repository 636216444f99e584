/*
 * Session record that Gson fills from and writes to JSON keys such as remote_addr, session_uuid
 * and update_count. Most fields are strings, including the port and the creation time. lastUpdated
 * is a Date and updateCount an int. Values are set through the constructor, and deviceName is the
 * only field with a setter.
 */
package com.galtario.iblib.api.model;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class HASession {

    @SerializedName("remote_addr")
    private String remoteAddress;
    @SerializedName("local_addr")
    private String localAddress;
    @SerializedName("user_id")
    private String userId;
    @SerializedName("pin")
    private String pin;
    @SerializedName("version")
    private String version;
    @SerializedName("local_port")
    private String localPort;
    @SerializedName("client")
    private String client;
    /**
     * The creation time stays a raw string, unlike lastUpdated.
     */
    @SerializedName("created_on")
    private String createdOn;
    @SerializedName("session_uuid")
    private String uuid;
    /**
     * Gson parses this into a Date using whatever date format its builder is configured with.
     */
    @SerializedName("last_updated")
    private Date lastUpdated;
    /**
     * A missing key leaves this at 0, as a primitive int.
     */
    @SerializedName("update_count")
    private int updateCount;
    @SerializedName("device_name")
    private String deviceName;

    /**
     * Arguments follow field order, so swapping two adjacent String parameters compiles silently.
     */
    public HASession(String remoteAddress, String localAddress, String userId, String pin, String version, String localPort, String client, String createdOn, String uuid, Date lastUpdated, int updateCount, String deviceName) {
        this.remoteAddress = remoteAddress;
        this.localAddress = localAddress;
        this.userId = userId;
        this.pin = pin;
        this.version = version;
        this.localPort = localPort;
        this.client = client;
        this.createdOn = createdOn;
        this.uuid = uuid;
        this.lastUpdated = lastUpdated;
        this.updateCount = updateCount;
        this.deviceName = deviceName;
    }

    public String getDeviceName() {
        return deviceName;
    }

    /**
     * The only mutable field, so the device name can be changed after construction.
     */
    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getRemoteAddress() {
        return remoteAddress;
    }

    public String getLocalAddress() {
        return localAddress;
    }

    public String getUserId() {
        return userId;
    }

    public String getPin() {
        return pin;
    }

    public String getVersion() {
        return version;
    }

    public String getLocalPort() {
        return localPort;
    }

    public String getClient() {
        return client;
    }

    public String getCreatedOn() {
        return createdOn;
    }

    public String getUuid() {
        return uuid;
    }

    public Date getLastUpdated() {
        return lastUpdated;
    }

    public int getUpdateCount() {
        return updateCount;
    }
}
