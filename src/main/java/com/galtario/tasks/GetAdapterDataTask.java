package com.galtario.tasks;

import com.galtario.iblib.Application;
import com.galtario.iblib.database.provider.JsonLookup;
import com.galtario.iblib.database.provider.JsonQuery;
import com.galtario.iblib.database.task.GetTracksAsyncExecutor;
import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.queue.QueueType;
import com.galtario.iblib.types.ContainerData;
import com.galtario.iblib.types.ContainerType;
import com.galtario.iblib.types.ViewSortType;
import com.galtario.iblib.util.LongUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Builds adapter rows for a container. Grouped views get section leaders, the jukebox gets the
 * play queue with Integer marker rows, and all others get the flat track list.
 */
public class GetAdapterDataTask extends GetTracksAsyncExecutor {

    public static String TAG = "GetAdapterDataTask";

    Object[] tracks;
    Object[] baseTracks;
    List<Object> trackList;
    List<Object> sectionList;
    ContainerData containerData;
    int sectionCount  = 0;
    int trackCount = 0;
    int albumCount = 0;

    GetAdapterDataListener listener;

    public GetAdapterDataTask(ContainerData containerData, GetAdapterDataListener listener) {
        baseTracks = new Object[0];
        tracks = new Object[0];
        trackList = new ArrayList<>();
        sectionList = new ArrayList<>();

        this.containerData = containerData;
        this.listener = listener;
    }

    @Override
    public void doInBackground() {
        super.doInBackground();

        baseTracks = JsonQuery.getTracks(containerData, null, true, true, false);

        // Grouped view: the first track of each group is added as its section leader. Unless
        // albums are collapsed, every track is also added, so each leader appears twice. For
        // example, 2 albums of 3 tracks give 8 rows, or 2 rows when collapsed.
        if (containerData.typeHasSection()) {
            sectionCount = 0;

            for (Object o : baseTracks) {
                Long groupLeader;
                // The artist-track-name sort groups by artist ID. Every other sort groups by album
                // ID.
                if (containerData.getViewSortPreference() != null && containerData.getViewSortPreference().getSortType().equals(ViewSortType.ARTIST_TRACK_NAME)) {
                    groupLeader = JsonLookup.getArtistId(LongUtil.validateLong(o));
                } else {
                    groupLeader = JsonLookup.getAlbumId(LongUtil.validateLong(o));
                }

                if (!sectionList.contains(groupLeader)) {
                    sectionList.add(groupLeader);
                    trackList.add(o);
                }

                if (!Application.preferences().getCollapseAlbums()) {
                    trackList.add(o);
                }

                // trackCount counts source tracks, not adapter rows.
                trackCount ++;
            }

            tracks = trackList.toArray();

            sectionCount = sectionList.size();
            // albumCount equals the section count here, even when sections are artists.
            albumCount = sectionCount;

        } else if (containerData.getContainerType() != null && containerData.getContainerType().equals(ContainerType.JUKEBOX)) {

            // Previous, now, up next, rest of queue, hide queue
            Object[] queue;
            // The displayed queue follows the shuffle preference.
            if (Application.preferences().getPlayerShuffle()) {
                queue = Application.queue().getQueueShuffled().toArray(new Object[0]);
            } else {
                queue = Application.queue().getQueue().toArray(new Object[0]);
            }
            // Get direct queue and play next queue
            Object[] playNext = Application.queue().getFilteredPlayNext();
            List<Object> directQueue = new ArrayList<>(Arrays.asList(queue));
            // Queue entries before index are listed first, ahead of the 6 header.
            Integer index = Application.queue().getCurrentPlaylistIndex();

            // Count
            trackCount = queue.length + playNext.length;

            // Skipped when index is null, 0, or past the end of the queue.
            if (index != null && index > 0) {
                if (directQueue.size() >= index) {
                    trackList.addAll(directQueue.subList(0, index));
                }
            }

            // Integer entries are view type markers for headers and footer
            if (trackCount > 0) {
                // The 6 header and the closing 7 are added only when the queue or play-next holds
                // anything.
                trackList.add(6);
            }

            if (Application.queue().getCurrentQueueType().equals(QueueType.UP_NEXT)) {
                // If current lane is UP NEXT; then continue playing upnext until empty.
                // Render current track first, then QUEUE header, then add rest of up next
                // and then add rest of queue; if it has anything

                // Add first UP NEXT media (skip header)
                if (playNext.length > 0) {
                    // In up-next mode the first play-next item is the current row. Example:
                    // playNext [p1,p2], queue [q0,q1,q2], index 1 give q0, 6, p1, 3, p2, 5, q1,
                    // q2, 7.
                    trackList.addAll(new ArrayList<>(Arrays.asList(playNext)).subList(0, 1));
                }

                if (playNext.length > 1) {
                    trackList.add(3);
                    trackList.addAll(new ArrayList<>(Arrays.asList(playNext))
                            .subList(1, playNext.length));
                }

                // Unlike the default branch, the rest of the queue starts at index inclusive.
                if (index != null && trackCount > 0 && index < directQueue.size() && index >= 0) {
                    trackList.add(5);
                    trackList.addAll(directQueue.subList(index, directQueue
                            .size()));
                }
            } else {
                // If current lane is default; play first song in DEFAULT
                // Then add UP NEXT, then DEFAULT
                if (index != null && trackCount > index) {
                    // Default mode: the item at index is the current row, followed by 3 with all
                    // of play-next and 5 with the rest of the queue. trackCount includes
                    // play-next, so index can lie past the queue end. The subList exception is
                    // then logged, and the rows already added are kept.
                    try {
                        trackList.addAll(directQueue.subList(index, index + 1));

                        // Add UP NEXT if exists
                        if (playNext.length > 0) {
                            trackList.add(3);
                            trackList.addAll(new ArrayList<>(Arrays.asList(playNext))
                                    .subList(0, playNext.length));
                        }

                        if (index + 1 < directQueue.size()) {
                            trackList.add(5);
                            trackList.addAll(directQueue.subList(index + 1, directQueue.size()));
                        }

                    } catch (Exception e) {
                        Application.log().addGeneral(TAG, "Error building queue: " + e.getMessage(), DebugLogLevel.ERROR);
                    }
                }
            }

            if (trackCount > 0) {
                trackList.add(7);
            }

            tracks = trackList.toArray();

        } else {
            // Flat view: the rows are the tracks themselves, and albumCount is the number of
            // distinct albums.
            tracks = baseTracks;
            albumCount = getAlbumCount();

            if (tracks != null) {
                trackCount = tracks.length;
                trackList = new ArrayList<>(Arrays.asList(tracks));
            }
        }
    }

    /**
     * Counts distinct album IDs across baseTracks. The List.contains check makes this quadratic in
     * the number of albums.
     */
    private int getAlbumCount() {
        List<Long> albumIds = new ArrayList<>();
        int i = 0;
        for (Object o : baseTracks) {
            Long id = JsonLookup.getAlbumId(LongUtil.validateLong(o));
            if (!albumIds.contains(id)) {
                albumIds.add(id);
                i++;
            }
        }
        return i;
    }

    @Override
    public void onPostExecute() {
        super.onPostExecute();
        if (listener != null) {
            listener.onComplete(tracks, baseTracks, trackList, trackCount, sectionCount, albumCount);
        }
    }

    /**
     * <p><b>The callback for loading the media data</b></p>
     * <ul>
     * <li>Methods:
     *     <ul>
     * <li>void onComplete(Object[] tracks, Object[] baseTracks, List<Object> trackList, int trackCount, int sectionCount, int albumCount)</li>
     *     </ul>
     * </li>
     * </ul>
     */
    public interface GetAdapterDataListener {

        /**
         * The actions to take once the media data query completes
         *
         * @param tracks       The objects presented in the adapter
         * @param baseTracks   The base list of track IDs
         * @param trackList    The adapter data
         * @param trackCount   The count of tracks
         * @param sectionCount The count of sections
         * @param albumCount   The count of albums
         */
        void onComplete(Object[] tracks, Object[] baseTracks, List<Object> trackList, int trackCount, int sectionCount, int albumCount);

    }
}
