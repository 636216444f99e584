/*
 * Decoded playback state string; the field is public, so it can be read without the getter.
 */
package com.galtario.iblib.sonos.response;

import com.google.gson.annotations.SerializedName;

@SuppressWarnings("unused")
public class PlaybackResponse extends SonosResponse {

    @SerializedName("playbackState")
    public String playbackState;

    public String getPlaybackState() {
        return playbackState;
    }
}
