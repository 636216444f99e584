/*
 * Describes a client session as the server reports it, plus local Chromecast and Sonos state
 * attached after decoding. Gson fills the annotated fields and skips the transient Chromecast
 * fields, which change only through their setters. A session can hold child sessions of the same
 * type. The display name prefers a non-empty nickname over the device name.
 */
package com.galtario.iblib.api.model;

import com.google.gson.annotations.SerializedName;
import com.galtario.iblib.sonos.model.Group;

public class Session {

    @SerializedName("user_agent")
    private String userAgent;

    @SerializedName("last_login")
    private String lastLogin;

    @SerializedName("client")
    private String client;

    @SerializedName("session_uuid")
    private String sessionUuid;

    @SerializedName("location")
    private String location;

    @SerializedName("remote_addr")
    private String remote_addr;

    @SerializedName("connected")
    private boolean connected;

    @SerializedName("device_name")
    private String device_name;

    @SerializedName("nickname")
    private String nickname;

    /**
     * Nested sessions of the same shape, so one decoded entry can list others; null when the key
     * is absent.
     */
    @SerializedName("sessions")
    private Session[] sessions;

    @SerializedName("joinable")
    private boolean joinable;

    @SerializedName("data")
    private Object data;

    private transient boolean isChromecast = false;

    /**
     * Transient, so it lives only in memory and is changed only through setChromecastType.
     */
    private transient int chromecastType = 0;

    /**
     * Neither transient nor annotated, so Gson maps it under the key sonosGroup in both
     * directions.
     */
    private Group sonosGroup;
    /**
     * Transient. A non-null value is what marks this session as a Chromecast device in
     * isChromecast.
     */
    private transient String chromecastDeviceId = null;

    /**
     * Builds a session holding only its UUID; every other field keeps its default until set.
     */
    public Session(String id) {
        this.sessionUuid = id;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public String getLastLogin() {
        return lastLogin;
    }

    public String getClient() {
        return client;
    }

    public String getSessionUuid() {
        return sessionUuid;
    }

    public String getLocation() {
        return location;
    }

    public String getRemote_addr() {
        return remote_addr;
    }

    /**
     * Returns the nickname when it is set and non-empty. For example, nickname "" with device_name
     * "Phone" yields "Phone". Otherwise it returns the raw device name, which may be null.
     */
    public String getDevice_name() {
        if (nickname != null && !nickname.isEmpty()) {
            return nickname;
        }
        return device_name;
    }

    public Session[] getSessions() {
        return sessions;
    }

    public String getChromecastDeviceId() {
        return chromecastDeviceId;
    }

    public void setChromecastDeviceId(String id) {
        this.chromecastDeviceId = id;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public void setLastLogin(String lastLogin) {
        this.lastLogin = lastLogin;
    }

    public void setClient(String client) {
        this.client = client;
    }

    public void setSessionUuid(String sessionUuid) {
        this.sessionUuid = sessionUuid;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setRemote_addr(String remote_addr) {
        this.remote_addr = remote_addr;
    }

    public void setDevice_name(String deviceName) {
        this.device_name = deviceName;
    }

    public void setSessions(Session[] sessions) {
        this.sessions = sessions;
    }

    public boolean isJoinable() {
        return joinable;
    }

    public void setJoinable(boolean joinable) {
        this.joinable = joinable;
    }
    
    /**
     * Depends only on a locally assigned Chromecast device ID, unlike isChromecastSession, which
     * checks the client string from the server.
     */
    public boolean isChromecast() {
        return chromecastDeviceId != null;
    }

    /**
     * Case-sensitive substring test, so a client of "web-chromecast" matches but "Chromecast" does
     * not; a null client gives false.
     */
    public boolean isChromecastSession() {
        if (client == null) {
            return false;
        }
        return client.contains("chromecast");
    }

    public int getChromecastType() {
        return chromecastType;
    }

    public void setChromecastType(int t) {
        this.chromecastType = t;
    }

    public Object getData() {
        return data;
    }

    public Group getSonosGroup() {
        return sonosGroup;
    }

    public void setSonosGroup(Group group) {
        this.sonosGroup = group;
    }

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }
}
