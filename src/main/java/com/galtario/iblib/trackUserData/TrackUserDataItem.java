package com.galtario.iblib.trackUserData;

import java.io.Serializable;

/**
 * One piece of user data attached to a track (for example lyrics): its server id, the track it
 * belongs to, and its type, name and value. An item with only the track id set records that the
 * server holds no data for that track. Serializable so it can travel in fragment arguments.
 */
public class TrackUserDataItem implements Serializable {

    private final Long id;
    private final Long trackId;
    private final String type;
    private final String name;
    private final String value;

    public TrackUserDataItem(Long id, Long trackId, String type, String name, String value) {
        this.id = id;
        this.trackId = trackId;
        this.type = type;
        this.name = name;
        this.value = value;
    }

    public Long getId() {
        return id;
    }

    public Long getTrackId() {
        return trackId;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
