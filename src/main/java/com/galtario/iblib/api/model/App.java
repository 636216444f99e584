/*
 * Holds an app entry decoded by Gson. Every JSON field lands as a raw Object, so numbers, strings
 * and booleans all decode without type errors. Most getters hand these values back unchanged. Only
 * the official flag is turned into a Boolean, and the token and revokedOn fields can be replaced
 * after decoding.
 */
package com.galtario.iblib.api.model;

import com.google.gson.annotations.SerializedName;
import com.galtario.iblib.Application;
import com.galtario.iblib.debug.DebugLogLevel;

public class App {

    /**
     * Log tag for the error reported when the official flag cannot be read.
     */
    public static final String TAG = "App";

    @SerializedName("description")
    private Object description;

    @SerializedName("short_description")
    private Object shortDescription;

    @SerializedName("user_id")
    private Object userId;

    @SerializedName("production")
    private Object production;

    @SerializedName("name")
    private Object name;

    @SerializedName("official")
    private Object official;

    @SerializedName("approved_on")
    private Object approved_on;

    @SerializedName("id")
    private Object id;

    @SerializedName("suspended_on")
    private Object suspended_on;

    @SerializedName("submitted_on")
    private Object submitted_on;

    @SerializedName("created_on")
    private Object created_on;

    @SerializedName("platform")
    private Object platform;

    @SerializedName("token")
    private Object token;

    @SerializedName("revoked_on")
    private Object revokedOn;

    public Object getDescription() {
        return description;
    }

    public Object getShortDescription() {
        return shortDescription;
    }

    public Object getUserId() {
        return userId;
    }

    public Object getProduction() {
        return production;
    }

    public Object getName() {
        return name;
    }

    /**
     * Treats these values as true: the string "1" or "true", an integer 1, a double 1.0 (what Gson
     * produces for a JSON number read into an Object) or Boolean true. Anything else gives false.
     * If the JSON has no official field, official is null and equals throws a
     * NullPointerException; that is caught, logged as an error under TAG and reported as false.
     */
    public Boolean getOfficial() {
        try {
            return official.equals("1") || official.equals(1) || official.equals((double) 1) || official.equals(true) || official.equals("true");
        } catch (Exception e) {
            Application.log().addGeneral(TAG, "Unable to parse official", DebugLogLevel.ERROR);
            return false;
        }
    }

    public Object getApproved_on() {
        return approved_on;
    }

    public Object getId() {
        return id;
    }

    public Object getSuspended_on() {
        return suspended_on;
    }

    public Object getSubmitted_on() {
        return submitted_on;
    }

    public Object getCreated_on() {
        return created_on;
    }

    public Object getPlatform() {
        return platform;
    }

    public Object getToken() {
        return token;
    }

    public void setToken(Object token) {
        this.token = token;
    }

    public Object getRevokedOn() {
        return revokedOn;
    }

    public void setRevokedOn(Object revokedOn) {
        this.revokedOn = revokedOn;
    }
}
