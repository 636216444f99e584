/*
 * Builds the createplaylist body from a name, sharing flag, description, seed, track ids and mood.
 */
package com.galtario.iblib.api.request;

import com.google.gson.annotations.SerializedName;

/**
 * Creates a playlist. The arguments are those CreateNewPlaylistTask passes; null ones are left out
 * of the body.
 */
public class CreatePlaylistRequest extends BaseRequest {

    @SerializedName("name")
    private String name;

    /**
     * A primitive, so Gson writes it even when false, unlike the nullable fields beside it.
     */
    @SerializedName("sharable")
    private boolean sharable;

    @SerializedName("description")
    private String description;

    @SerializedName("seed")
    private Long seed;

    @SerializedName("tracks")
    private Long[] tracks;

    @SerializedName("mood")
    private String mood;

    public CreatePlaylistRequest(String name, boolean sharable, String description, Long seed, Long[] tracks, String mood) {
        super("createplaylist");
        this.name = name;
        this.sharable = sharable;
        this.description = description;
        this.seed = seed;
        // The array is kept by reference, not copied, so changes made to it before sending show in
        // the body.
        this.tracks = tracks;
        this.mood = mood;
    }
}
