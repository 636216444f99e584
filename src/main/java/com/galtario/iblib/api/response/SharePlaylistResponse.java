package com.galtario.iblib.api.response;

import com.google.gson.annotations.SerializedName;

/**
 * Reply to makeplaylistpublic: the playlist's public id, null when absent. CreatePlaylistResponse
 * carries the same key.
 */
public class SharePlaylistResponse extends BaseResponse {

    @SerializedName("public_id")
    private String publicId;

    public SharePlaylistResponse(boolean connectionFailure, boolean success, String message) {
        super(connectionFailure, success, message);
    }

    public String getPublicId() {
        return publicId;
    }
}
