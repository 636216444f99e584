/*
 * Models a playback queue state exchanged as JSON: start point, pause, shuffle, volume, current
 * song, track and play-next lists, queue mode and nested StateData, plus sender and role. A null
 * field means "not present", and the helpers build on that. diff compares an incoming full state
 * with this one and returns a new State holding only what changed. isSame and hasUpdate test such
 * a result for emptiness, and hasOnlyVolume singles out volume-only changes. getTrackFromData
 * resolves the current song, and toString and log render a compact debug line.
 */
package com.galtario.iblib.homeAudio.serializable;

import com.google.gson.annotations.SerializedName;
import com.galtario.iblib.Application;
import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.queue.QueueType;

public class State {

    /**
     * Tag for log entries written by getTrackFromData and log.
     */
    public static final String TAG = "State";

    /**
     * Used by appendStringBuilder, so a volume of 0.5 renders as "volume: 0.5, " in the debug
     * line. Both are static and not final, so changing them alters every later toString.
     */
    public static String KEY_VALUE_DELIMITER = ": ";
    public static String LIST_DELIMITER = ", ";

    @SerializedName("start_time")
    private Double startTime;

    @SerializedName("start_position")
    private Double startPosition;

    @SerializedName("pause")
    private Boolean pause;

    @SerializedName("shuffle")
    private Boolean shuffle;

    @SerializedName("volume")
    private Float volume;

    /**
     * Read from current_song. diff fills it from the other state's getTrackFromData, not from its
     * songId field.
     */
    @SerializedName("current_song")
    private Long songId;

    @SerializedName("timestamp")
    private Double timestamp;

    /**
     * Two separate change markers, a Long under lastModified and a Double under
     * state_lastmodified; diff compares each on its own.
     */
    @SerializedName("lastModified")
    private Long lastModified;

    @SerializedName("state_lastmodified")
    private Double stateLastModified;

    @SerializedName("name")
    private String name;

    /**
     * Song ids. When StateData's play source is QUEUE, its play index selects the current entry
     * here.
     */
    @SerializedName("tracks")
    private Long[] tracks;

    @SerializedName("play_next")
    private Long[] playNext;

    @SerializedName("onequeue")
    private Boolean oneQueue;

    /**
     * Supplies the play source and play index that getTrackFromData reads.
     */
    @SerializedName("data")
    private StateData stateData;

    @SerializedName("sender")
    private String sender;

    @SerializedName("role")
    private String role;

	/**
	 * Sets every field to null, so a fresh State has hasUpdate false and prints as "PQ State | ".
	 */
	public State() {
    	this.startTime = null;
		this.startPosition = null;
		this.pause = null;
		this.shuffle = null;
		this.volume = null;
		this.songId = null;
        this.timestamp = null;
		this.lastModified = null;
        this.stateLastModified = null;
		this.name = null;
        this.tracks = null;
        this.playNext = null;
        this.oneQueue = null;
        this.stateData = null;
        this.sender = null;
        this.role = null;
	}

	public Double getStartTime() {
        return startTime;
    }

    public Double getStartPosition() {
        return startPosition;
    }
    
    public Boolean getPause() {
        return pause;
    }

    public Double getTimestamp() {
        return timestamp;
    }

    public Long getLastModified() {
        return lastModified;
    }

    public Float getVolume() {
        return volume;
    }
    
    public Long getSongId() {
        return songId;
    }
    
    public String getName() {
        return name;
    }  
    
    public Long[] getTracks() {
        return tracks;
    } 

    public Boolean getShuffle() {
        return shuffle;
    } 
    
    public void setStartTime(Double startTime) {
        this.startTime = startTime;
    }
    
    public void setStartPosition(Double startPosition) {
        this.startPosition = startPosition;
    }
    
    public void setPause(Boolean pause) {
        this.pause = pause;
    }
    
    public void setShuffle(Boolean shuffle) {
        this.shuffle = shuffle;
    }    
    
    public void setVolume(Float volume) {
        this.volume = volume;
    }
    
    public void setSongId(Long songId) {
        this.songId = songId;
    }
    
    public void setTimestamp(Double timestamp) {
        this.timestamp = timestamp;
    }

    public void setLastModified(Long lastModified) {
        this.lastModified = lastModified;
    }
    
    public void setName(String name) {
        this.name = name;
    }       
    
    public void setTracks(Long[] tracks) {
        this.tracks = tracks;
    }    

    public Long[] getPlayNext() {
        return playNext;
    }

    public void setPlayNext(Long[] playNext) {
        this.playNext = playNext;
    }
    
    public StateData getStateData() {
        return stateData;
    }

    public void setStateData(StateData stateData) {
        this.stateData = stateData;
    }

    public Double getStateLastModified() {
        return stateLastModified;
    }

    public void setStateLastModified(Double stateLastModified) {
        this.stateLastModified = stateLastModified;
    }

    public Boolean getOneQueue() {
        return oneQueue;
    }

    public void setOneQueue(Boolean oneQueue) {
        this.oneQueue = oneQueue;
    }

    public String getSender() {
        return sender;
    }

    public String getRole() {
        return role;
    }

    public State(Double startTime, Double startPosition, Boolean pause, Boolean shuffle,
                 Float volume, Long songId, Double timestamp, Long lastModified,
                 Double stateLastModified,
                 String name,
                 Long[] tracks, Long[] playNext, Boolean oneQueue,
                 StateData stateData, String sender, String role) {
        this.startTime = startTime;
        this.startPosition = startPosition;
        this.pause = pause;
        this.shuffle = shuffle;
        this.volume = volume;
        this.songId = songId;
        this.timestamp = timestamp;
        this.lastModified = lastModified;
        this.stateLastModified = stateLastModified;
        this.name = name;
        this.tracks = tracks;
        this.playNext = playNext;
        this.oneQueue = oneQueue;
        this.stateData = stateData;
        this.sender = sender;
        this.role = role;
    }

    /**
     * Resolves the current song id. For example, tracks [10, 20, 30] with source QUEUE and index 1
     * give 20, and another source with playNext [7, 8] gives 7. QUEUE with an empty tracks array
     * gives null, while a null tracks array falls through to playNext. A null play source or
     * index, or an index past the end, is caught, logged and returned as null.
     */
    public Long getTrackFromData() {
        try {
            if (stateData != null) {
                if (tracks != null
                        && stateData.getPlayFrom().equals(QueueType.QUEUE.toString())) {
                    if (tracks.length > 0) {
                        return tracks[stateData.getPlayIndex().intValue()];
                    }
                } else if (playNext != null
                        && playNext.length > 0) {
                    return playNext[0];
                }
            }
        } catch (Exception e) {
            Application.log().addGeneral(TAG, "Unable to get track from data", DebugLogLevel.ERROR);
            return null;
        }
        return null;
    }

    /*
     Returns differences as a state object.
     */
    public State diff(State otherFullState) {
        // Each result field starts null. Most are set only when the other state has a value that
        // differs from this one; the lists and StateData below are the exceptions.
        Double diffStartTime = null;
        Double diffStartPosition = null;
        Boolean diffPause = null;
        Boolean diffShuffle = null;
        Float diffVolume = null;
        Long diffSongId = null;
        Double diffTimestamp = null;
        Long diffLastModified = null;
        Double diffStateLastModified = null;
        String diffName = null;
        Long[] diffTracks = null;
        Long[] diffPlayNext = null;
        Boolean diffOneQueue = null;
        StateData diffStateData = null;

        // equals is called on the other side's value, so a null here counts as a difference:
        // this.startTime null and other 12.0 sets diffStartTime to 12.0.
        if (otherFullState.getStartTime() != null && !otherFullState.getStartTime().equals(this.startTime)) {
            diffStartTime = otherFullState.getStartTime();
        }

        if (otherFullState.getStartPosition() != null && !otherFullState.getStartPosition().equals(this.startPosition)) {
            diffStartPosition = otherFullState.getStartPosition();
        }

        if (otherFullState.getPause() != null && otherFullState.getPause() != this.pause) {
            diffPause = otherFullState.getPause();
        }

        if (otherFullState.getShuffle() != null && otherFullState.getShuffle() != this.shuffle) {
            diffShuffle = otherFullState.getShuffle();
        }

        // Volume differences are left out entirely while the first preference check returns true.
        if (!Application.preferences().getChromecastActive() && otherFullState.getVolume() != null && !otherFullState.getVolume().equals(this.volume)) {
            diffVolume = otherFullState.getVolume();
        }

        // Compares the other state's resolved track with this songId. For example, other tracks
        // [10, 20] with index 1 and this songId 10 give diffSongId 20.
        if (otherFullState.getTrackFromData() != null && !otherFullState.getTrackFromData().equals(this.songId)) {
            diffSongId = otherFullState.getTrackFromData();
        }

        // Timestamp and name are not compared.
        if (otherFullState.getLastModified() != null && !otherFullState.getLastModified().equals(this.getLastModified())) {
            diffLastModified = otherFullState.getLastModified();
        }

        if (otherFullState.getStateLastModified() != null && !otherFullState.getStateLastModified().equals(this.getStateLastModified())) {
            diffStateLastModified = otherFullState.getStateLastModified();
        }

        // Only update tracks if we actually have them in the other clients state
        if (otherFullState.getTracks() != null) {
            // Copied without comparing to this.tracks, so even an identical list ends up in the
            // result and makes isSame false.
            diffTracks = otherFullState.getTracks();
        }

        // Only update playNext if we actually have them in the other clients state
        if (otherFullState.getPlayNext() != null) {
            diffPlayNext = otherFullState.getPlayNext();
        }

        if (otherFullState.getOneQueue() != null && !otherFullState.getOneQueue().equals(this.oneQueue)) {
            diffOneQueue = otherFullState.getOneQueue();
        }

        if (otherFullState.getStateData() != null) {
            diffStateData = otherFullState.getStateData();
        }

        // diffTimestamp and diffName are never assigned, so a diff always has a null timestamp and
        // name. sender and role come from the other state unconditionally.
        return new State(diffStartTime, diffStartPosition, diffPause, diffShuffle, diffVolume, diffSongId, diffTimestamp,
                diffLastModified, diffStateLastModified, diffName, diffTracks, diffPlayNext, diffOneQueue,
                diffStateData, otherFullState.getSender(), otherFullState.getRole());
    }

    /**
     * True only when the diff carries none of the 13 listed fields. playNext, sender and role are
     * not checked, and the timestamp and name checks always pass for a diff.
     */
    public boolean isSame(final State otherState) {
        final State diff = diff(otherState);
        return (diff.getTracks() == null &&
                diff.getSongId() == null &&
                diff.getPause() == null &&
                diff.getShuffle() == null &&
                diff.getLastModified() == null &&
                diff.getStateLastModified() == null &&
                diff.getName() == null &&
                diff.getStartPosition() == null &&
                diff.getStartTime() == null &&
                diff.getTimestamp() == null &&
                diff.getVolume() == null &&
                diff.getOneQueue() == null &&
                diff.getStateData() == null
        );
    }

    /**
     * True when any of the same 13 fields is set. playNext, sender or role alone do not count.
     */
    public boolean hasUpdate() {
        return (getTracks() != null ||
                getSongId() != null ||
                getPause() != null ||
                getShuffle() != null ||
                getLastModified() != null ||
                getStateLastModified() != null ||
                getName() != null ||
                getStartPosition() != null ||
                getStartTime() != null ||
                getTimestamp() != null ||
                getVolume() != null ||
                getOneQueue() != null ||
                getStateData() != null
        );
    }

    /**
     * True when volume is the only one of the 13 fields set; playNext is not examined.
     */
    public boolean hasOnlyVolume() {
        return (getTracks() == null &&
                getSongId() == null &&
                getPause() == null &&
                getShuffle() == null &&
                getLastModified() == null &&
                getStateLastModified() == null &&
                getName() == null &&
                getStartPosition() == null &&
                getStartTime() == null &&
                getTimestamp() == null &&
                getVolume() != null &&
                getOneQueue() == null &&
                getStateData() == null
        );
    }

    @Override
    public String toString() {
        return buildDebug();
    }

    /**
     * Appends fields in a fixed order and skips nulls. Arrays appear as counts, so three tracks
     * give "track count: 3". Each entry ends with LIST_DELIMITER, so the line ends with a trailing
     * delimiter.
     */
    private String buildDebug() {
        final StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("PQ State").append(" | ");
        appendStringBuilder(stringBuilder, "startTime", this.startTime);
        appendStringBuilder(stringBuilder, "startPosition", this.startPosition);
        appendStringBuilder(stringBuilder, "timestamp", this.timestamp);
        appendStringBuilder(stringBuilder, "lastModified", this.lastModified);
        appendStringBuilder(stringBuilder, "stateLastModified", this.stateLastModified);
        appendStringBuilder(stringBuilder, "name", this.name);
        appendStringBuilder(stringBuilder, "shuffle", this.shuffle);
        appendStringBuilder(stringBuilder, "volume", this.volume);
        appendStringBuilder(stringBuilder, "pause", this.pause);
        appendStringBuilder(stringBuilder, "currentSong", this.songId);
        appendStringBuilder(stringBuilder, "track count", this.tracks != null ? this.tracks.length : null);
        appendStringBuilder(stringBuilder, "playNext count", this.playNext != null ? this.playNext.length : null);
        // A null oneQueue is replaced by the text null, so this entry always appears, unlike the
        // others.
        appendStringBuilder(stringBuilder, "oneQueue", this.oneQueue != null ? this.oneQueue : "null");
        appendStringBuilder(stringBuilder, "data", this.stateData != null ? this.stateData.toString() : null);
        appendStringBuilder(stringBuilder, "sender", this.sender);
        appendStringBuilder(stringBuilder, "role", this.role);
        return stringBuilder.toString();
    }

    /**
     * A null value is dropped along with its key, which is how unset fields vanish from the debug
     * line.
     */
    private void appendStringBuilder(final StringBuilder builder, final String key, final Object value) {
        if (value == null) {
            return;
        }
        builder.append(key).append(KEY_VALUE_DELIMITER).append(value).append(LIST_DELIMITER);
    }

    /**
     * Writes the debug line at INFO level through the log's addPQ channel.
     */
    public void log() {
        Application.log().addPQ(TAG, toString(), DebugLogLevel.INFO);
    }

}
