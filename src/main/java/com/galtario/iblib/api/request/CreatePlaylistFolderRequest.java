package com.galtario.iblib.api.request;

import com.google.gson.annotations.SerializedName;

/**
 * Creates an empty playlist folder with the given name.
 */
public class CreatePlaylistFolderRequest extends BaseRequest {

    @SerializedName("name")
    private String name;

    public CreatePlaylistFolderRequest(String name) {
        super("createPlaylistFolder");
        this.name = name;
    }
}
