/*
 * Holds track ids as a plain ArrayList, the type QueueDataFile gives Gson when it parses each
 * saved queue line.
 */
package com.galtario.iblib.queue;

import java.util.ArrayList;
import java.util.List;

public class QueueDataFast {
    private ArrayList<Long> trackIds;

    public ArrayList<Long> getTrackIds() {
        return trackIds;
    }

    public void setTrackIds(List<Long> trackList) {
        // Copies the given list, so later changes to the caller's list do not reach this object.
        trackIds = new ArrayList<>(trackList);
    }

    public QueueDataFast() {
        trackIds = new ArrayList<>();
    }

    public QueueDataFast(ArrayList<Long> ids) {
        trackIds = new ArrayList<>();
        this.trackIds.addAll(ids);
    }

}
