/*
 * Changes a track's title, artist, album and other tags on the server and mirrors the change in
 * the local JSON library. doInBackground first resolves the artist ID by name, creating the artist
 * through the API when none exists. It then resolves the album ID the same way, moving the track
 * between local artist and album records as the IDs change. Only after both IDs are known does it
 * send one UpdateTrack and, on success, write the track's new fields locally. The response field
 * is filled only by that last call and handed to the listener in onPostExecute, so an early return
 * reports null.
 */
package com.galtario.iblib.api.task;

import com.galtario.iblib.Application;
import com.galtario.iblib.api.Api;
import com.galtario.iblib.api.model.UpdateTrack;
import com.galtario.iblib.api.response.BaseResponse;
import com.galtario.iblib.api.response.CreateAlbumResponse;
import com.galtario.iblib.api.response.CreateArtistResponse;
import com.galtario.iblib.database.provider.JsonLookup;
import com.galtario.iblib.database.provider.JsonUpdate;
import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.oAuth.OAuth;
import com.galtario.iblib.util.AsyncExecutor;

public class UpdateTrackTask extends AsyncExecutor {
    public static final String TAG = "UpdateTrackTask";

    private final Long trackId;
    private final String title;
    private final String artistName;
    private final String year;
    private final String genre;
    private final String trackNumber;
    private final String albumName;
    public final UpdateTrackListener listener;
    /**
     * Set only by the final updateTracks call; it stays null when artist or album creation fails
     * and the task returns early.
     */
    private BaseResponse response;

    public interface UpdateTrackListener {
        void onComplete(BaseResponse response);
    }

    public UpdateTrackTask(Long trackId, String title, String artistName, String albumName, String year, String genre, String trackNumber, UpdateTrackListener listener) {
        this.trackId = trackId;
        this.title = title;
        this.artistName = artistName;
        this.albumName = albumName;
        this.year = year;
        this.genre = genre;
        this.trackNumber = trackNumber;
        this.listener = listener;
    }

    @Override
    public void doInBackground() {
        OAuth.validateTokenOrRefresh();

        Long resultId;
        Long artistId;
        Long albumId;

        // Get existing artist ID, album ID, and album artist ID
        Long existingAlbumId = JsonLookup.getAlbumId(trackId);
        // All three IDs are read before any local change, so later comparisons are made against
        // the track's state at the start.
        Long existingArtistId = JsonLookup.getArtistId(trackId);
        Long existingAlbumArtistId = JsonLookup.getAlbumArtistId(trackId);

        // Find artist ID or create as necessary
        if(!JsonLookup.getArtistNameFromId(existingArtistId).equals(artistName)) {
            // An existing artist with the new name is reused before a new one is created.
            resultId = JsonLookup.getArtistIdFromName(artistName);

            if(resultId == null) {
                CreateArtistResponse createArtistResponse = Application.api().createArtist(artistName);

                // A failed or null creation ends the task before any track update is sent.
                if (createArtistResponse == null || !createArtistResponse.isSuccess()) {
                    return;
                } else {
                    artistId = createArtistResponse.getArtistId();
                    Application.log().addGeneral(TAG, "Created artist " + artistName + " id " + artistId, DebugLogLevel.INFO);
                    // A newly created artist is added locally both as an artist and as an album
                    // artist, each holding this track.
                    JsonUpdate.addArtist(artistId.toString(), artistName, new Object[] { trackId });
                    JsonUpdate.addAlbumArtist(artistId, artistName, new Object[] { trackId });
                    long artistResponseModified = createArtistResponse.getStatus().getLastModifiedDate().getTime();
                    Application.preferences().setLibraryLastUpdated(artistResponseModified);
                }
            } else {
                artistId = resultId;
                JsonUpdate.addTrackToArtist(trackId.toString(), artistId.toString());
            }
            // The track leaves its old artist only when the resolved ID differs, so a name that
            // maps back to the same ID leaves membership alone.
            if(!artistId.equals(existingArtistId)) {
                JsonUpdate.removeTrackFromArtist(trackId.toString(), existingArtistId.toString());
            }
        } else {
            // Don't change
            artistId = existingArtistId;
        }

        // Find album ID or create as necessary
        if(existingAlbumArtistId != 0 && existingAlbumArtistId.equals(artistId)) {
            resultId = JsonLookup.getAlbumIdFromName(artistId, albumName);
        } else {
            resultId = JsonLookup.getAlbumIdFromName(existingAlbumArtistId, albumName);
        }

        if(resultId == null) {
            // Second lookup, under the resolved artist. A new album is created under that artist
            // only if this lookup also fails.
            resultId = JsonLookup.getAlbumIdFromName(artistId, albumName);

            if(resultId == null) {
                CreateAlbumResponse createAlbumResponse = Application.api().createAlbum(artistId, albumName);


                if (createAlbumResponse == null || !createAlbumResponse.isSuccess()) {
                    return;
                } else {
                    albumId = createAlbumResponse.getAlbumId();
                    Application.log().addGeneral(TAG, "Created album " + albumName + " id " + albumId, DebugLogLevel.INFO);
                    // The new album is created locally holding this track, with the given year.
                    JsonUpdate.addAlbum(albumId.toString(), albumName, artistId.toString(), new Object[] { trackId }, year);
                    long albumResponseModified = createAlbumResponse.getStatus().getLastModifiedDate().getTime();
                    Application.preferences().setLibraryLastUpdated(albumResponseModified);
                }
            } else {
                // Adds the track to the found album only when it is not already the track's album.
                if(!resultId.equals(existingAlbumId)) {
                    JsonUpdate.addTrackToAlbum(trackId.toString(), resultId.toString());
                }
                albumId = resultId;
            }
        } else {
            if(!resultId.equals(existingAlbumId)) {
                JsonUpdate.addTrackToAlbum(trackId.toString(), resultId.toString());
            }
            albumId = resultId;
        }

        // Runs on every path that resolved an album, including a newly created one, so the track
        // leaves its old album whenever the album ID changed.
        if(!albumId.equals(existingAlbumId)) {
            JsonUpdate.removeTrackFromAlbum(trackId.toString(), existingAlbumId.toString());
        }

        // Create the track update
        UpdateTrack[] trackUpdates = new UpdateTrack[1];
        // Sends the resolved IDs together with the names, so the request carries the artist and
        // album chosen above.
        trackUpdates[0] = new UpdateTrack(trackId, title, artistId, artistName, albumId, albumName, year, genre, trackNumber);

        response = Application.api().updateTracks(trackUpdates);

        if(response != null && response.isSuccess()) {
            // Update library response timestamp
            long response_modified = response.getStatus().getLastModifiedDate().getTime();
            Application.preferences().setLibraryLastUpdated(response_modified);
            // The local track fields are written only after the server accepts the update.
            JsonUpdate.updateTrack(trackId.toString(), artistId, artistName, albumId, albumName, title, year, genre, trackNumber);
        }
        // Called for any response, not only a successful one.
        Api.updateFromResponse(response);
    }

    @Override
    public void onPostExecute() {
        super.onPostExecute();
        if(listener != null) {
            listener.onComplete(response);
        }
    }
}
