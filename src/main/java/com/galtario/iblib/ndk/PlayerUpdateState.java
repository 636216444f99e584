/*
 * Holds five separate flags that record what changed in a player's state: the track, the time, the
 * playback, the duration, and whether a seek happened. Each starts false and is only read or
 * written through its own getter and setter. Nothing here clears a flag, so it stays set until its
 * setter is called with false.
 */
package com.galtario.iblib.ndk;

public class PlayerUpdateState {

    private boolean updatedTrack    = false;
    private boolean updatedTime     = false;
    private boolean updatedPlayback = false;
    private boolean updatedDuration = false;
    private boolean didSeek         = false;

    public boolean isUpdatedTrack() {
        return updatedTrack;
    }

    public void setUpdatedTrack(boolean updatedTrack) {
        this.updatedTrack = updatedTrack;
    }

    public boolean isUpdatedTime() {
        return updatedTime;
    }

    public void setUpdatedTime(boolean updatedTime) {
        this.updatedTime = updatedTime;
    }

    public boolean isUpdatedPlayback() {
        return updatedPlayback;
    }

    public boolean isUpdatedDuration() {
        return updatedDuration;
    }

    public void setUpdatedDuration(boolean updatedDuration) {
        this.updatedDuration = updatedDuration;
    }

    public void setUpdatedPlayback(boolean updatedPlayback) {
        this.updatedPlayback = updatedPlayback;
    }

    public boolean isDidSeek() {
        return didSeek;
    }

    public void setDidSeek(boolean didSeek) {
        this.didSeek = didSeek;
    }
}
