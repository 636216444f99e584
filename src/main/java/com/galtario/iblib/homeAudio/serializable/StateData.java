package com.galtario.iblib.homeAudio.serializable;

import com.google.gson.annotations.SerializedName;

import java.util.Objects;

/**
 * The "data" part of a State: where the current track is played from (a QueueType string, "tracks"
 * or "play_next"), its index in the track list, and the player settings that travel with the
 * queue. Repeat is "none", "queue" or "track". Every field may be null.
 */
public class StateData {

    @SerializedName("play_from")
    private String playFrom;

    @SerializedName("play_index")
    private Integer playIndex;

    @SerializedName("repeat")
    private String repeat;

    @SerializedName("playback_rate")
    private Double playbackRate;

    @SerializedName("crossfade")
    private Boolean crossfade;

    public StateData(String playFrom, Integer playIndex, String repeat, Double playbackRate, Boolean crossfade) {
        this.playFrom = playFrom;
        this.playIndex = playIndex;
        this.repeat = repeat;
        this.playbackRate = playbackRate;
        this.crossfade = crossfade;
    }

    public String getPlayFrom() {
        return playFrom;
    }

    public Integer getPlayIndex() {
        return playIndex;
    }

    public String getRepeat() {
        return repeat;
    }

    public Double getPlaybackRate() {
        return playbackRate;
    }

    public Boolean getCrossfade() {
        return crossfade;
    }

    /**
     * Value equality, so Sonos sees a change only when a field differs.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof StateData)) {
            return false;
        }
        StateData that = (StateData) other;
        return Objects.equals(playFrom, that.playFrom) && Objects.equals(playIndex, that.playIndex)
                && Objects.equals(repeat, that.repeat) && Objects.equals(playbackRate, that.playbackRate)
                && Objects.equals(crossfade, that.crossfade);
    }

    @Override
    public int hashCode() {
        return Objects.hash(playFrom, playIndex, repeat, playbackRate, crossfade);
    }

    @Override
    public String toString() {
        return "playFrom: " + playFrom + ", playIndex: " + playIndex + ", repeat: " + repeat
                + ", playbackRate: " + playbackRate + ", crossfade: " + crossfade;
    }
}
