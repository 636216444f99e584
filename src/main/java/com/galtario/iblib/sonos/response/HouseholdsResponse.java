/*
 * Decoded response holding a Household array; the getter returns that array itself, or null when
 * the households key is absent.
 */
package com.galtario.iblib.sonos.response;

import com.google.gson.annotations.SerializedName;
import com.galtario.iblib.sonos.model.Household;

@SuppressWarnings("unused")
public class HouseholdsResponse extends SonosResponse {

    @SerializedName("households")
    private Household[] households;

    public Household[] getHouseholds() {
        return households;
    }
}
