package com.galtario.iblib.queue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The live track list of one queue section, safe to read while another thread changes it.
 * QueueDataFast is its ArrayList twin, used to parse each saved line.
 */
public class QueueData {
    private CopyOnWriteArrayList<Long> trackIds;

    /**
     * Returns the live list; callers change it in place.
     */
    public CopyOnWriteArrayList<Long> getTrackIds() {
        return trackIds;
    }

    public void setTrackIds(List<Long> trackList) {
        // Copies the list, so later changes to the caller's list do not reach this object.
        trackIds = new CopyOnWriteArrayList<>(trackList);
    }

    public QueueData() {
        trackIds = new CopyOnWriteArrayList<>();
    }

    /**
     * Keeps the given list itself as the section's list.
     */
    public QueueData(CopyOnWriteArrayList<Long> ids) {
        trackIds = ids;
    }

}
