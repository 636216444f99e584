/*
 * Merges the tracks of several playlists into one array, ordered by playlistIds, with each
 * playlist's tracks in the order JsonQuery returns them. doInBackground queries each playlist with
 * an empty search term and appends its tracks, and onPostExecute passes the combined array to the
 * listener.
 */
package com.galtario.fragments.tasks;

import com.galtario.iblib.database.provider.JsonQuery;
import com.galtario.iblib.types.ContainerData;
import com.galtario.iblib.types.ContainerType;
import com.galtario.iblib.types.SortType;
import com.galtario.iblib.util.AsyncExecutor;
import com.galtario.iblib.util.LongUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PlayPlaylistsTask extends AsyncExecutor {
    List<Object> playlistIds;
    PlayPlaylistsListener listener;
    Object[] tracks;

    public PlayPlaylistsTask(List<Object> playlistIds, PlayPlaylistsListener listener) {
        this.playlistIds = playlistIds;
        this.listener = listener;
    }

    @Override
    public void doInBackground() {
        List<Object> allTracks = new ArrayList<>();
        // playlistIds must be non-null. There is no isCancelled check, so every playlist is
        // queried, and tracks shared by several playlists are kept once per playlist.
        for (int i = 0; i < playlistIds.size(); i++) {
            ContainerData containerData = new ContainerData(SortType.PLAYLIST_A_Z, ContainerType.PLAYLIST, null, LongUtil.validateLong(playlistIds.get(i)), null, "");
            Object[] trackList = JsonQuery.getTracks(containerData, null, true, false, false);
            allTracks.addAll(Arrays.asList(trackList));
        }
        // Empty input gives an empty array, not null.
        tracks = allTracks.toArray(new Object[0]);
    }

    @Override
    public void onPostExecute() {
        super.onPostExecute();
        // The listener is called without checking isCancelled.
        if (listener != null) {
            listener.onComplete(tracks);
        }
    }

    public interface PlayPlaylistsListener {
        void onComplete(Object[] tracks);
    }

}
