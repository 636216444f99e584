/*
 * Decoded response with parallel arrays of groups and players. The getters return the arrays
 * themselves, not copies, and each is null when its key is absent.
 */
package com.galtario.iblib.sonos.response;

import com.google.gson.annotations.SerializedName;
import com.galtario.iblib.sonos.model.Group;
import com.galtario.iblib.sonos.model.Player;

@SuppressWarnings("unused")
public class GroupsResponse extends SonosResponse {

    @SerializedName("groups")
    private Group[] groups;

    @SerializedName("players")
    private Player[] players;

    public Group[] getGroups() {
        return groups;
    }

    public Player[] getPlayers() {
        return players;
    }
}
