/*
 * Sends locally queued ratings for tracks, albums and artists to the server in batches, and drops
 * each batch from the pending list once the server accepts it. doInBackground first sorts the
 * pending ratings into six buckets per kind, indexed by rating value. It then makes one API call
 * per non-empty bucket, so at most 18 calls run in sequence. A successful call refreshes the
 * library timestamp and removes exactly the IDs it sent, while a failed or null response leaves
 * them queued. The pending list is saved at the end either way, and onPostExecute tells the
 * listener that the work is done.
 */
package com.galtario.iblib.api.task;

import com.galtario.iblib.Application;
import com.galtario.iblib.api.Api;
import com.galtario.iblib.api.response.RateTrackResponse;
import com.galtario.iblib.api.response.SimpleResponse;
import com.galtario.iblib.database.provider.JsonUpdate;
import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.oAuth.OAuth;
import com.galtario.iblib.ratings.Rating;
import com.galtario.iblib.types.ContainerType;
import com.galtario.iblib.util.AsyncExecutor;

import java.util.ArrayList;
import java.util.List;

public class UpdateRatingsTask extends AsyncExecutor {
    public static final String TAG = "UpdateRatingsTask";

    /**
     * Optional callback; when it is null, completion is not reported.
     */
    private final UpdateRatingsListener listener;

    public interface UpdateRatingsListener {
        void onComplete();
    }

    public UpdateRatingsTask(UpdateRatingsListener listener) {
        this.listener = listener;
    }

    @Override
    public void doInBackground() {
        super.doInBackground();
        OAuth.validateTokenOrRefresh();

        // Each kind gets one list of IDs per rating value from 0 to 5, and the index of the inner
        // list is the rating sent to the server. Both loops below assume exactly six entries.
        List<List<Long>> trackRatings = new ArrayList<>();
        List<List<Long>> albumRatings = new ArrayList<>();
        List<List<Long>> artistRatings = new ArrayList<>();

        for(int i = 0; i < 6; i++) {
            trackRatings.add(new ArrayList<>());
            albumRatings.add(new ArrayList<>());
            artistRatings.add(new ArrayList<>());
        }

        // Group pending ratings by type and rating value
       Application.ratings().validate();
        // Each rating goes to the bucket of its integer value, so a track with ID 17 rated 4 lands
        // in trackRatings.get(4). A value outside 0–5 throws IndexOutOfBoundsException, which is
        // caught and logged, so that rating is skipped and stays pending. Types not listed in the
        // switch are ignored.
        for (Rating rating : Application.ratings().getRatingList()) {
            switch (rating.getType()) {
                case TRACK:
                    try {
                        trackRatings.get(rating.getRating().intValue()).add(rating.getId());
                    } catch(Exception ex) {
                        Application.log().addGeneral(TAG, "Error updating track ratings: " + ex.getMessage(), DebugLogLevel.ERROR);
                    }
                    break;
                case ALBUM:
                    try {
                        albumRatings.get(rating.getRating().intValue()).add(rating.getId());
                    } catch(Exception ex) {
                        Application.log().addGeneral(TAG, "Error updating album ratings: " + ex.getMessage(), DebugLogLevel.ERROR);
                    }
                    break;
                case ARTIST:
                // Album-artist ratings share the artist buckets and are sent through the same
                // artist call.
                case ALBUM_ARTIST:
                    try {
                        artistRatings.get(rating.getRating().intValue()).add(rating.getId());
                    } catch(Exception ex) {
                        Application.log().addGeneral(TAG, "Error updating artist ratings: " + ex.getMessage(), DebugLogLevel.ERROR);
                    }
                    break;
            }
        }

        // Handles all three kinds for each value in turn, so a failed bucket does not stop the
        // later ones.
        for (int i = 0; i < 6; i++) {
            // Track(s)
            if(!trackRatings.get(i).isEmpty()) {
                Long[] rateTracks = new Long[trackRatings.get(i).size()];
                // toArray fills the pre-sized array in list order. The resulting ID array is
                // passed to both the API call and the later remove.
                rateTracks = trackRatings.get(i).toArray(rateTracks);

                // Float.valueOf(i).longValue() equals i, so bucket 3 is sent as rating 3.
                RateTrackResponse rateTrackResponse = Application.api().setTrackRating(rateTracks, Float.valueOf(i).longValue());

                if (rateTrackResponse != null && rateTrackResponse.isSuccess()) {
                    // On success the steps run in this order: apply the response, store the
                    // server's modification time as the library's last update, adjust the
                    // thumbs-up playlist from the returned playlist ID and tracks, then remove the
                    // sent IDs from the pending list. Only track ratings touch the playlist.
                    Api.updateFromResponse(rateTrackResponse);
                    long response_modified = rateTrackResponse.getStatus().getLastModifiedDate().getTime();
                    Application.preferences().setLibraryLastUpdated(response_modified);
                    JsonUpdate.updateThumbsUpPlaylist(rateTracks, Float.valueOf(i).longValue(), rateTrackResponse.getPlaylistId(), rateTrackResponse.getTracks());
                    Application.ratings().remove(ContainerType.TRACK, rateTracks);
                } else if (rateTrackResponse != null) {
                    Application.log().addGeneral(TAG, "rateTrackResponse " + rateTrackResponse.getMessage(), DebugLogLevel.ERROR);
                }
            }

            // Album(s)
            if(!albumRatings.get(i).isEmpty()) {
                Long[] rateAlbums = new Long[albumRatings.get(i).size()];
                rateAlbums = albumRatings.get(i).toArray(rateAlbums);

                SimpleResponse simpleResponse = Application.api().setAlbumRating(rateAlbums, Float.valueOf(i).longValue());

                if (simpleResponse != null && simpleResponse.isSuccess()) {
                    Api.updateFromResponse(simpleResponse);
                    long response_modified = simpleResponse.getStatus().getLastModifiedDate().getTime();
                    Application.preferences().setLibraryLastUpdated(response_modified);
                    Application.ratings().remove(ContainerType.ALBUM, rateAlbums);
                } else if (simpleResponse != null) {
                    Application.log().addGeneral(TAG, "simpleResponse " + simpleResponse.getMessage(), DebugLogLevel.ERROR);
                }
            }

            // Artist(s)
            if(!artistRatings.get(i).isEmpty()) {
                Long[] rateArtists = new Long[artistRatings.get(i).size()];
                rateArtists = artistRatings.get(i).toArray(rateArtists);

                SimpleResponse simpleResponse = Application.api().setArtistRating(rateArtists, Float.valueOf(i).longValue());

                if (simpleResponse != null && simpleResponse.isSuccess()) {
                    Api.updateFromResponse(simpleResponse);
                    long response_modified = simpleResponse.getStatus().getLastModifiedDate().getTime();
                    Application.preferences().setLibraryLastUpdated(response_modified);
                    Application.ratings().remove(ContainerType.ARTIST, rateArtists);

                } else if (simpleResponse != null) {
                    Application.log().addGeneral(TAG, "simpleResponse " + simpleResponse.getMessage(), DebugLogLevel.ERROR);
                }
            }
        }
        // Persists whatever is left in the pending list, including ratings that failed or were
        // skipped, whether or not any call succeeded.
        Application.ratings().save();
    }

    @Override
    public void onPostExecute() {
        super.onPostExecute();
        // Runs after doInBackground and passes no result to the listener, only a completion
        // signal.
        if(listener != null) {
            listener.onComplete();
        }
    }
}
