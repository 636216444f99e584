/*
 * Removes one id from the track list stored in the "playlists" row keyed by folderId.
 * doInBackground saves the shortened list locally, sends it to the server as that playlist's
 * contents and records the reply's last-modified date. onPostExecute turns the stored reply into a
 * success flag and message for an optional listener, with an empty message when there is no reply.
 * Errors in the background step are logged, not thrown.
 */
package com.galtario.iblib.api.task;

import com.galtario.iblib.Application;
import com.galtario.iblib.api.response.UpdatePlaylistResponse;
import com.galtario.iblib.database.provider.ProviderHelper;
import com.galtario.iblib.database.provider.RowNotFoundException;
import com.galtario.iblib.database.table.Playlist;
import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.oAuth.OAuth;
import com.galtario.iblib.util.AsyncExecutor;
import com.galtario.iblib.util.LongUtil;

import java.util.ArrayList;
import java.util.List;

public class RemoveFolderFromPlaylistTask extends AsyncExecutor {
    // region Private Member Variables

    public static String TAG = "RemoveFolderFromPlaylistTask";

    private Long playlistId;
    private Long folderId;

    private RemoveFolderFromPlaylistListener listener = null;
    private UpdatePlaylistResponse response = null;

    // endregion

    // region Constructor & Overriders

    public RemoveFolderFromPlaylistTask(Long folderId, Long playlistId, RemoveFolderFromPlaylistListener listener){
        super();

        this.playlistId = playlistId;
        this.folderId = folderId;
        this.listener = listener;
    }

    @Override
    public void doInBackground() {
        super.doInBackground();

        OAuth.validateTokenOrRefresh();

        try {
            Object[] currentPlaylist = (Object[])ProviderHelper.getColumn("playlists", folderId.toString(), Playlist.Columns.TRACKS);

            List<Long> newTrackList = new ArrayList<>();

            // Entries are compared as strings, so every entry equal to playlistId is dropped and
            // the rest keep their order; for entries [3, 8, 3, 5] and playlistId 3 the new list is
            // [8, 5].
            for (Object track : currentPlaylist) {
                if (!(track.toString().equals(playlistId.toString())))
                {
                    newTrackList.add(LongUtil.validateLong(track));
                }
            }

            // The local row is overwritten before the server call, so it keeps the new list even
            // if that call fails.
            Application.db().setColumnValue("playlists", Playlist.Columns.TRACKS, folderId.toString(), newTrackList.toArray(new Object[0]));

            response = Application.api().updatePlaylist(LongUtil.validateLong(folderId), newTrackList, null);

            long lastModifiedDate = response.getStatus().getLastModifiedDate().getTime();
            Application.preferences().setLibraryLastUpdated(lastModifiedDate);

        } catch (RowNotFoundException e){
            Application.log().addGeneral(TAG, "Error deleting nested playlist " +  e.getMessage(), DebugLogLevel.ERROR);
        } catch (Exception e){
            Application.log().addGeneral(TAG, "unable delete nested playlist " +  e.getMessage(), DebugLogLevel.ERROR);
        }
    }

    @Override
    public void onPostExecute(){
        super.onPostExecute();

        if (listener != null) {
            String message = response != null ? response.getMessage() : "";
            listener.onComplete(response != null && response.isSuccess(), message);
        }
    }

    // endregion

    // region Listener Class

    public interface RemoveFolderFromPlaylistListener {
        void onComplete(boolean success, String message);
    }

    // endregion
}
