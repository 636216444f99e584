/*
 * Gson-mapped wrapper for a single artwork_id, which stays null when the JSON omits it.
 */
package com.galtario.iblib.api.model;

import com.google.gson.annotations.SerializedName;

public class Artwork {

    @SerializedName("artwork_id")
    private Long artworkId;

    public Long getArtworkId() {
        return artworkId;
    }

    public void setArtworkId(Long artworkId) {
        this.artworkId = artworkId;
    }
}
