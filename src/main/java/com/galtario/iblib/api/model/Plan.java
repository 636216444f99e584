package com.galtario.iblib.api.model;

import com.google.gson.annotations.SerializedName;

/**
 * The plan of a subscription.
 */
public class Plan {

    @SerializedName("name")
    private String name;

    public String getName() {
        return name;
    }
}
