/*
 * Picks random tracks to play. It takes them from a random container of a given type, from the
 * server or the local library for single tracks, or from all jukebox tracks when no type is given.
 * doInBackground empties the play queue first, fills a list of track ids, converts it to a Long
 * array, and records an error message when nothing usable was found. onPostExecute then reports
 * either that error or the track ids.
 */
package com.galtario.tasks;

import com.galtario.iblib.Application;
import com.galtario.iblib.api.Api;
import com.galtario.iblib.api.response.GetRandomTracksResponse;
import com.galtario.iblib.database.provider.JsonQuery;
import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.types.ContainerData;
import com.galtario.iblib.types.ContainerType;
import com.galtario.iblib.types.SortType;
import com.galtario.iblib.util.AsyncExecutor;
import com.galtario.iblib.util.LongUtil;

import java.util.ArrayList;
import java.util.List;

public class LoadRandomContainerTask extends AsyncExecutor {

    public final static String TAG = "LoadRandomContainerTask";

    private final ContainerType containerType;

    /**
     * Set only when a result list exists; it can be an empty array while errorMessage is also set.
     */
    private Long[] trackIds;

    private final LoadRandomContainerListener listener;

    /**
     * Number of tracks requested from the local library when single tracks are picked locally.
     */
    public final static int TRACK_COUNT = 500;

    /**
     * Any non-null value makes onPostExecute report an error instead of the ids, so each failure
     * path sets it before returning.
     */
    private String errorMessage;

    public LoadRandomContainerTask(ContainerType containerType, LoadRandomContainerListener listener) {
        this.containerType = containerType;

        this.listener = listener;


    }

    public interface LoadRandomContainerListener {
        void onComplete(Long[] trackIds);
        void onError(String errorMessage);
    }

    @Override
    public void doInBackground() {
        super.doInBackground();

        List<Long> results = null;

        // The queue is cleared before any lookup, so it stays empty even when the search then
        // fails.
        if (Application.queue().getCount() > 0) {
            Application.queue().clear();
        }

        if (containerType == null) {
            // With no type, random jukebox tracks are requested with a count of 0, unlike the
            // TRACK case, which asks for TRACK_COUNT.
            results = JsonQuery.getRandomJukeboxTracks(0, false);

            if (results == null) {
                errorMessage = "Unable to find a random everything";
                return;
            }
        } else {

            switch (containerType) {
                case ALBUM:
                    // Each container case builds a query with only a sort order and a type,
                    // leaving every other field null, and lets getRandomContainer choose the
                    // container and return its track ids.
                    ContainerData containerData = new ContainerData(SortType.ALBUM_NAME_A_Z, ContainerType.ALBUM, null, null, null, null);
                    results = JsonQuery.getRandomContainer(containerData, false);

                    if (results == null) {
                        errorMessage = "Unable to find a random album";
                        return;
                    }
                    break;

                case ARTIST:
                    containerData = new ContainerData(SortType.ARTIST_NAME_A_Z, ContainerType.ARTIST, null, null, null, null);
                    results = JsonQuery.getRandomContainer(containerData, false);

                    if (results == null) {
                        errorMessage = "Unable to find a random artist";
                        return;
                    }
                    break;


                case ALBUM_ARTIST:
                    containerData = new ContainerData(SortType.ALBUM_ARTIST_NAME_A_Z, ContainerType.ALBUM_ARTIST, null, null, null, null);
                    results = JsonQuery.getRandomContainer(containerData, false);

                    if (results == null) {
                        errorMessage = "Unable to find a random album artist";
                        return;
                    }
                    break;

                case TAGS:
                    containerData = new ContainerData(SortType.TAGS_ASC, ContainerType.TAGS, null, null, null, null);
                    results = JsonQuery.getRandomContainer(containerData, false);

                    if (results == null) {
                        errorMessage = "Unable to find a random date";
                        return;
                    }
                    break;

                case DATE_ADDED:
                    containerData = new ContainerData(SortType.ADDED_DATE_ASC, ContainerType.DATE_ADDED, null, null, null, null);
                    results = JsonQuery.getRandomContainer(containerData, false);

                    if (results == null) {
                        errorMessage = "Unable to find a random date";
                        return;
                    }
                    break;

                case GENRE:
                    containerData = new ContainerData(SortType.GENRE_A_Z, ContainerType.GENRE, null, null, null, null);
                    results = JsonQuery.getRandomContainer(containerData, false);

                    if (results == null) {
                        errorMessage = "Unable to find a random playlist";
                        return;
                    }
                    break;

                case PLAYLIST:
                    containerData = new ContainerData(SortType.PLAYLIST_A_Z, ContainerType.PLAYLIST, null, null, null, null);
                    results = JsonQuery.getRandomContainer(containerData, false);

                    if (results == null) {
                        errorMessage = "Unable to find a random playlist";
                        return;
                    }
                    break;

                case TRACK:

                    // Download-only mode skips the server and goes straight to the local pick
                    // below.
                    boolean downloadOnly = Application.preferences().getDownloadOnly();
                    if(!downloadOnly) {

                        GetRandomTracksResponse randomTracksResponse = Application.api().randomTracks();
                        // The response is passed to Api.updateFromResponse before it is checked
                        // for success.
                        Api.updateFromResponse(randomTracksResponse);

                        List<Long> trackIds = new ArrayList<>();

                        // A missing or unsuccessful response does not fail the task: it switches
                        // to the local pick and logs the server message, if any.
                        if (randomTracksResponse == null || !randomTracksResponse.isSuccess()) {

                            String message = "";
                            if (randomTracksResponse != null) {
                                message = randomTracksResponse.getMessage();
                            }

                            //Download locally if we cannot get it from the server
                            Application.log().addGeneral(TAG, "Unable to get tracks from the server, loading tracks locally: " + message, DebugLogLevel.WARN);
                            downloadOnly = true;
                        } else {
                            Application.log().addGeneral(TAG, "Loading tracks from server", DebugLogLevel.INFO);

                            Object[] trackObjects = randomTracksResponse.getTracks();

                            for (Object trackObject : trackObjects) {
                                // Each track entry from the server is converted to a Long through
                                // LongUtil before being added.
                                trackIds.add(LongUtil.validateLong(trackObject));
                            }

                            results = trackIds;
                        }
                    } else {
                        Application.log().addGeneral(TAG, "Show only downloaded is active, loading tracks locally", DebugLogLevel.WARN);
                    }

                    // Reached both in download-only mode and after a server failure; asks the
                    // library for TRACK_COUNT (500) random jukebox tracks.
                    if (downloadOnly) {
                        results = JsonQuery.getRandomJukeboxTracks(TRACK_COUNT, false);

                        if (results == null) {
                            errorMessage = "Unable to find a random tracks";
                            return;
                        }
                    }

                    break;
            }
        }

        // Types without a case above leave results null and end with the generic error message.
        if (results != null) {
            trackIds = results.toArray(new Long[0]);

            // An empty list still fills trackIds but sets an error, so the listener gets onError.
            if (trackIds.length == 0) {
                errorMessage = "Attempting to load empty track list";
            }
        } else {
            errorMessage = "Unable to find a random tracks";
        }
    }

    @Override
    public void onPostExecute() {
        super.onPostExecute();

        if (listener != null) {

            // An error takes precedence over any track ids.
            if (errorMessage != null) {
                listener.onError(errorMessage);
                return;
            }

            listener.onComplete(trackIds);
        }
    }
}
