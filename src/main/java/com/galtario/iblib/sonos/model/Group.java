/*
 * Read-only model of a player group, filled by Gson from the JSON keys in each SerializedName.
 * There are no setters, and any field whose key is missing stays null.
 */
package com.galtario.iblib.sonos.model;

import com.google.gson.annotations.SerializedName;

@SuppressWarnings("unused")
public class Group {

    @SerializedName("id")
    private String id;

    @SerializedName("name")
    private String name;

    @SerializedName("coordinatorId")
    private String coordinatorId;

    @SerializedName("playbackState")
    private String playbackState;

    @SerializedName("playerIds")
    private String[] playerIds;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getCoordinatorId() {
        return coordinatorId;
    }

    public String getPlaybackState() {
        return playbackState;
    }

    /**
     * Returns the decoded array itself, not a copy, so a caller's changes show through; null when
     * the JSON had no playerIds.
     */
    public String[] getPlayerIds() {
        return playerIds;
    }
}
