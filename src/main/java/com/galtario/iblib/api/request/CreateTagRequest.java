package com.galtario.iblib.api.request;

import com.google.gson.annotations.SerializedName;

/**
 * Creates an empty tag with the given name.
 */
public class CreateTagRequest extends BaseRequest {

    @SerializedName("name")
    private String name;

    public CreateTagRequest(String name) {
        super("createtag");
        this.name = name;
    }
}
