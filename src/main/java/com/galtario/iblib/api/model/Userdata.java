package com.galtario.iblib.api.model;

import com.google.gson.annotations.SerializedName;

/**
 * One user data entry of a track, with the fields SetTrackUserDataRequest sends.
 */
public class Userdata {

    @SerializedName("id")
    private Long id;

    @SerializedName("type")
    private String type;

    @SerializedName("name")
    private String name;

    @SerializedName("value")
    private String value;

    public Long getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
