package com.galtario.iblib.trackUserData;

import java.util.ArrayList;
import java.util.List;

/**
 * The number of items that can be tracked at any one time is configurable.
 */
public class TrackUserData {
    /**
     * Cap on the number of stored entries; it must stay at least 1. At 0 or below, add tries to
     * remove from an empty list and throws.
     */
    public static int MAX_ENTRIES = 20;

    public static String TAG = "TrackUserData";
    // the primary store of the user's data.

    private final List<TrackUserDataItem> trackUserDataItemList = new ArrayList<>();

    /**
     * Used to get the data associated with a specified track ID
     *
     * @param trackId The ID of the track to fetch the data for.
     * @return The classes that are associated with the selected trackId.
     */
    public synchronized TrackUserDataItem[] get(Long trackId) {
        // Results keep newest-first order. Every stored item must have a non-null track ID, or the
        // equals call throws.
        ArrayList<TrackUserDataItem> tempList = new ArrayList<>();
        for (int i = 0; i < trackUserDataItemList.size(); i++) {
            if (trackUserDataItemList.get(i).getTrackId().equals(trackId)) {
                tempList.add(trackUserDataItemList.get(i));
            }
        }
        TrackUserDataItem[] out = new TrackUserDataItem[tempList.size()];
        return tempList.toArray(out);
    }

    /**
     * Used to add any type of TrackUserDataItem into the list
     *
     * @param trackUserDataItem The TrackUserDataItem to add to the list.
     */
    public synchronized void add(TrackUserDataItem trackUserDataItem) {
        //verify the number of entries to not go out of bounds, dropping the oldest entries
        while (trackUserDataItemList.size() >= TrackUserData.MAX_ENTRIES) {
            // Trims from the end, where the oldest entries sit, because new entries go in at index
            // 0. For example, with 20 stored, one is dropped before the 21st is inserted, so the
            // count stays 20.
            trackUserDataItemList.remove(trackUserDataItemList.size() - 1);
        }

        //Add the passed in item to the front of the list of user items
        trackUserDataItemList.add(0, trackUserDataItem);
    }

    /**
     * Used to get the selected trackUserDataItemList at the passed in index.
     *
     * @param index The index of the track from the list of track user data items.
     * @return The selected user data item.
     */
    public TrackUserDataItem get(int index) {
        // Index 0 is the newest entry. An index outside 0 to getCount() - 1 throws
        // IndexOutOfBoundsException.
        return trackUserDataItemList.get(index);
    }

    /**
     * Get the number of entries in the trackUserDataItemList
     *
     * @return the count of the entries in the list.
     */
    public int getCount() {
        return trackUserDataItemList.size();
    }

    /**
     * Empties the trackUserDataItemList.
     */
    public synchronized void clear() {
        trackUserDataItemList.clear();
    }
}
