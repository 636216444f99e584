package com.galtario.iblib.api.request;

import com.google.gson.annotations.SerializedName;

/**
 * Creates an artist with the given name.
 */
public class CreateArtistRequest extends BaseRequest {

    @SerializedName("name")
    private String name;

    public CreateArtistRequest(String name) {
        super("create_artist");
        this.name = name;
    }
}
