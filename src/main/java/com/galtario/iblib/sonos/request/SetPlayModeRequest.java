/*
 * Wraps a PlayModes instance under the playModes key, so its flags are sent nested inside that
 * object.
 */
package com.galtario.iblib.sonos.request;

import com.google.gson.annotations.SerializedName;
import com.galtario.iblib.sonos.model.PlayModes;

@SuppressWarnings("unused")
public class SetPlayModeRequest {

    @SerializedName("playModes")
    PlayModes playModes;

    public SetPlayModeRequest(PlayModes playModes) {
        this.playModes = playModes;
    }


}
