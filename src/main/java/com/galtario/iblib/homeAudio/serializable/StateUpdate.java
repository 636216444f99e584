/*
 * Copies a playback State into Gson-annotated fields, so each value is written under the JSON key
 * in its annotation, with both time values cut to three decimals.
 */
package com.galtario.iblib.homeAudio.serializable;

import com.google.gson.annotations.SerializedName;

public class StateUpdate {
    public static final String TAG = "StateUpdate";

    /**
     * Fields start as null; with Gson's default settings a field that is still null is left out of
     * the JSON.
     */
    @SerializedName("start_time")
    private Double startTime = null;
    @SerializedName("start_position")
    private Double startPosition = null;
    @SerializedName("pause")
    private Boolean pause = null;
    @SerializedName("shuffle")
    private Boolean shuffle = null;
    @SerializedName("volume")
    private Float volume = null;
    @SerializedName("current_song")
    private Long songId = null;
    @SerializedName("name")
    private String name = null;
    @SerializedName("tracks")
    private Long[] tracks = null;

    public StateUpdate(State state) {
        // round to three decimals before JSON serialization
        startTime = Math.round(state.getStartTime() * 1000d) / 1000d;
        // Same rounding as above: 2.0004 becomes 2000.4, rounds to 2000, and ends as 2.0.
        startPosition = Math.round(state.getStartPosition() * 1000d) / 1000d;
        pause = state.getPause();
        shuffle = state.getShuffle();
        volume = state.getVolume();
        songId = state.getSongId();
        name = state.getName();
        tracks = state.getTracks();
    }
}
