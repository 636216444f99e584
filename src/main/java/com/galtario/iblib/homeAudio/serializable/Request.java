/*
 * Builds the outgoing message for a home audio command. The constructor gathers the session id,
 * client name, client agent, device name and local address from shared application state, adds the
 * command and its value, and records the OS version. The annotations give the snake_case JSON keys
 * the fields are written under.
 */
package com.galtario.iblib.homeAudio.serializable;

import android.os.Build;

import com.google.gson.annotations.SerializedName;
import com.galtario.iblib.Application;
import com.galtario.iblib.NetworkConnectivity;
import com.galtario.iblib.api.Api;
import com.galtario.iblib.homeAudio.HomeAudio;
import com.galtario.iblib.util.SystemUtil;

public class Request {

    @SerializedName("session_uuid")
    private String session_uuid;

    public String getSession_uuid() {
        return session_uuid;
    }

    @SerializedName("token")
    private String token;

    public String getToken() {
        return token;
    }

    /**
     * The constructor never sets this, so a new Request carries 0 here and null for token.
     */
    @SerializedName("user_id")
    private long user_id;

    public long getUser_id() {
        return user_id;
    }

    @SerializedName("client")
    private String client;

    public String getClient() {
        return client;
    }

    @SerializedName("version")
    private String version;

    public String getVersion() {
        return version;
    }

    @SerializedName("device_name")
    private String device_name;

    public String getDevice_name() {
        return device_name;
    }

    @SerializedName("local_addr")
    private String local_addr;

    public String getLocal_addr() {
        return local_addr;
    }

    @SerializedName("name")
    private String name;
    /**
     * name and osversion have no getters here; the constructor fills both.
     */
    @SerializedName("osversion")
    private String osversion;
    @SerializedName("command")
    private String command;

    public String getCommand() {
        return command;
    }

    public Object getValue() {
        return value;
    }

    @SerializedName("value")
    private Object value;

    public Request(String command, Object value) {
        // Session of the currently connected home audio group.
        this.session_uuid = HomeAudio.getConnectedSessionId();

        // Who are we?
        this.client = Api.getClient();
        this.version = Application.getClientAgent();

        // Device and address.
        this.device_name = SystemUtil.getDeviceName();
        this.local_addr = NetworkConnectivity.IP;

        this.command = command;
        // A null argument leaves the field at its default of null.
        if (value != null) {
            this.value = value;
        }

        this.name = "";
        // Joins the release name and the API level; for example, release 13 with SDK_INT 33 gives
        // "13 (33)".
        this.osversion = Build.VERSION.RELEASE + " (" + Build.VERSION.SDK_INT + ")";
    }
}
