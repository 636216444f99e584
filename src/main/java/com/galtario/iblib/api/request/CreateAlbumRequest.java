package com.galtario.iblib.api.request;

import com.google.gson.annotations.SerializedName;

/**
 * Creates an album with the given name under an artist.
 */
public class CreateAlbumRequest extends BaseRequest {

    @SerializedName("artist_id")
    private Long artistId;

    @SerializedName("name")
    private String name;

    public CreateAlbumRequest(Long artistId, String name) {
        super("create_album");
        this.artistId = artistId;
        this.name = name;
    }
}
