package com.galtario.iblib.api.request;

import com.google.gson.annotations.SerializedName;

/**
 * Request to set the preference value
 * of a specified preference
 */
public class SetPreferenceRequest extends BaseRequest {

    @SerializedName("preference")
    String preference;

    @SerializedName("value")
    String value;

    /**
     * Both preference and value are strings, so callers must convert other value types first.
     */
    public SetPreferenceRequest(String preference, String value) {
        super("set_preference");
        this.preference = preference;
        this.value = value;
    }
}
