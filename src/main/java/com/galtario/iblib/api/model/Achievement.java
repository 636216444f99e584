package com.galtario.iblib.api.model;

import com.google.gson.annotations.SerializedName;

/**
 * One achievement as listed in the settings. Its id is the key of the user's achievement status.
 */
public class Achievement {

    @SerializedName("id")
    private Integer id;

    @SerializedName("name")
    private String name;

    @SerializedName("description")
    private String description;

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }
}
