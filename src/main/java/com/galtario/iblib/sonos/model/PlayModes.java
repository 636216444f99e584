/*
 * Play-mode flags sent as JSON. Repeat and repeatOne come from the caller, crossfade is read from
 * the stored preferences when the object is built, and shuffle starts false.
 */
package com.galtario.iblib.sonos.model;

import com.google.gson.annotations.SerializedName;
import com.galtario.iblib.Application;

@SuppressWarnings("unused")
public class PlayModes {

    @SerializedName("repeat")
    Boolean repeat;

    @SerializedName("repeatOne")
    Boolean repeatOne;

    @SerializedName("crossfade")
    Boolean crossfade;

    @SerializedName("shuffle")
    Boolean shuffle;

    public PlayModes(Boolean repeat, Boolean repeatOne) {
        this.repeat = repeat;
        this.repeatOne = repeatOne;
        this.crossfade = Application.preferences().getPlayerCrossfade();
        this.shuffle = false;
    }
}
