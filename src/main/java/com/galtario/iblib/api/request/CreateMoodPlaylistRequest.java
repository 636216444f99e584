/*
 * Request body for the createmoodplaylist call, carrying a playlist name and mood; BaseRequest
 * receives the call name.
 */
package com.galtario.iblib.api.request;

import com.google.gson.annotations.SerializedName;

public class CreateMoodPlaylistRequest extends BaseRequest {

    @SerializedName("name")
    private String name;
    @SerializedName("mood")
    private String mood;

    public CreateMoodPlaylistRequest(String name, String mood) {
        super("createmoodplaylist");
        this.name = name;
        this.mood = mood;
    }
}
