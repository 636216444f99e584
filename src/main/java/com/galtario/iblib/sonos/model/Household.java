package com.galtario.iblib.sonos.model;

import com.google.gson.annotations.SerializedName;

/**
 * Filled by Gson from a households reply, which holds only the id. Sonos.discover adds the groups
 * and players found for it.
 */
@SuppressWarnings("unused")
public class Household {

    @SerializedName("id")
    private String id;

    private Group[] groups;

    private Player[] players;

    public String getId() {
        return id;
    }

    public Group[] getGroups() {
        return groups;
    }

    public void setGroups(Group[] groups) {
        this.groups = groups;
    }

    public void setPlayers(Player[] players) {
        this.players = players;
    }
}
