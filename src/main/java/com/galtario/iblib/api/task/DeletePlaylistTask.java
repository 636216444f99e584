/*
 * Deletes a playlist through the API and, on success, brings local state in line. It clears the
 * last-accessed preference if it pointed at the deleted playlist, removes the playlist from the
 * local JSON store and records the server's modification time. It then strips the playlist's id
 * from each folder playlist's track list and pushes each changed folder back to the API. All of
 * this runs in doInBackground, and onPostExecute only forwards the stored response to the optional
 * listener.
 */
package com.galtario.iblib.api.task;

import com.galtario.iblib.Application;
import com.galtario.iblib.api.Api;
import com.galtario.iblib.api.response.SimpleResponse;
import com.galtario.iblib.database.provider.JsonUpdate;
import com.galtario.iblib.database.provider.ProviderHelper;
import com.galtario.iblib.database.provider.RowNotFoundException;
import com.galtario.iblib.database.table.Playlist;
import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.oAuth.OAuth;
import com.galtario.iblib.util.AsyncExecutor;
import com.galtario.iblib.util.LongUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Execute a delete playlist task in the background
 */

public class DeletePlaylistTask extends AsyncExecutor {
    
    /**
     * Listener is used to report back to
     */
    public interface DeletePlaylistListener {
        void onCompleted(SimpleResponse response);
    }
    
    /**
     * Tag for logging
     */
    public static String TAG = "DeletePlaylistTask";
    
    public SimpleResponse getResponse() {
        return response;
    }
    
    /**
     * The id of the playlist we are deleting
     */
    private final Long playlistId;
    
    /**
     * Internal listener
     */
    private final DeletePlaylistListener listener;
    
    /**
     * Give a SimpleResponse from iBroadcast
     */
    private SimpleResponse response;
    
    /**
     * Constructor
     *
     * @param playlistId     The playlist id
     * @param listener       The listener
     */
    public DeletePlaylistTask(Long playlistId, DeletePlaylistListener listener) {
        this.playlistId = playlistId;
        this.listener = listener;
    }
    
    @Override
    public void doInBackground() {
        OAuth.validateTokenOrRefresh();
    
        response = Application.api().deletePlaylist(playlistId);
        Api.updateFromResponse(response);
        if (response != null && response.isSuccess()) {
            Application.log().addGeneral(TAG, "Successfully deleted playlist " + playlistId, DebugLogLevel.DEBUG);
    
            // reset last accessed if deleting
            if (Application.preferences().getLastAccessedPlaylist().equals(playlistId)) {
                // Leaving the old id would point the preference at a playlist that no longer
                // exists, so 0L is written to clear it.
                Application.preferences().setLastAccessedPlaylist(0L);
            }
    
            // The local removal and the timestamp update happen only after the server has
            // confirmed the delete.
            JsonUpdate.deletePlaylist(playlistId.toString());
            // getResponse() returns the field set just above, so this reads the server's
            // last-modified date for this delete.
            long newTimeStamp = getResponse().getStatus().getLastModifiedDate().getTime();
            Application.preferences().setLibraryLastUpdated(newTimeStamp);
            // remove the deleted playlist from any folder that contains it
            try {
                // The loop runs over a copied array of the table's keys rather than a live key
                // view, while the loop body writes to rows of that table.
                for (Object playlist : ProviderHelper.getTable("playlists").keySet().toArray()) {
                    Object playlistType = ProviderHelper.getColumn("playlists", playlist.toString(), Playlist.Columns.TYPE);
                    // Folders keep their child playlist ids in the TRACKS column, so only rows
                    // typed folder are scanned.
                    if (playlistType != null && playlistType.equals("folder")) {
                        try {
                            Object[] currentTracks = (Object[]) ProviderHelper.getColumn("playlists", playlist.toString(), Playlist.Columns.TRACKS);
                            List<Long> newTracks = new ArrayList<>();
                            for (Object trackId : currentTracks) {
                                // Ids are compared as strings, so a child id stored as another
                                // type still matches. For example, folder [12, 34, 56] with 34
                                // deleted becomes [12, 56].
                                if (!trackId.toString().equals(playlistId.toString())) {
                                    newTracks.add(LongUtil.validateLong(trackId));
                                }
                            }
                            // A change in size means the deleted id was present, and unchanged
                            // folders are skipped with no write and no API call.
                            if (newTracks.size() != currentTracks.length) {
                                Application.db().setColumnValue("playlists", Playlist.Columns.TRACKS, playlist.toString(), newTracks.toArray(new Object[0]));
                                // Each changed folder makes its own updatePlaylist call here on
                                // the background thread, after the local row has been updated, and
                                // its result is not checked.
                                Application.api().updatePlaylist(LongUtil.validateLong(playlist), newTracks, null);
                            }
                        } catch (RowNotFoundException e) {
                            // A folder whose row cannot be found is logged and skipped, and the
                            // scan goes on with the next playlist.
                            Application.log().addGeneral(TAG, "Error deleting playlist " + playlistId + " " + e.getMessage(), DebugLogLevel.ERROR);
                        }
                    }
                }
            } catch (Exception e) {
                // Any other failure ends the whole folder scan at that point. Folders already
                // updated stay updated, and the delete itself still counts as done.
                Application.log().addGeneral(TAG, "unable delete nested playlist " + playlistId + " " + e.getMessage(), DebugLogLevel.ERROR);
            }
        } else {
            Application.log().addGeneral(TAG, "Unable to delete playlist: " + playlistId, DebugLogLevel.DEBUG);
        }
    }
    
    @Override
    public void onPostExecute() {
        super.onPostExecute();
        if (listener != null) {
            listener.onCompleted(response);
        }
    }
}
