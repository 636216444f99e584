/*
 * Rebuilds the auto-sync queue from user playlists. It empties the queue, walks every playlist id
 * from local JSON and skips system playlists. For each remaining playlist it enqueues a CacheItem
 * for every track not already cached while the cache allows downloads. A track found in several
 * playlists is offered to the queue once per playlist. The listener's onComplete runs on the main
 * thread afterward.
 */
package com.galtario.iblib.cache;

import android.os.AsyncTask;

import com.galtario.iblib.Application;
import com.galtario.iblib.database.provider.JsonQuery;
import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.ndk.SongParcelable;
import com.galtario.iblib.types.ContainerData;
import com.galtario.iblib.types.ContainerType;
import com.galtario.iblib.types.SortType;
import com.galtario.iblib.types.SystemPlaylistType;
import com.galtario.iblib.util.LongUtil;

/*
    Clear the auto sync queue and mark all playlist songs for sync.
 */

public class SyncPlaylistTracksTask extends AsyncTask<Void, Void, Void> {

    public static final String TAG = "SyncAllTracksTask";

    public SyncPlaylistTracksListener listener;

    public interface SyncPlaylistTracksListener {
        void onComplete();
    }

    public SyncPlaylistTracksTask(SyncPlaylistTracksListener listener) {
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(Void... unused) {

        Cache cache = Application.cache();
        cache.getAutoSyncQueue().clear();

        Object[] playlists = JsonQuery.getPlaylists(null, false);

        Application.log().addGeneral(TAG, "Syncing all playlist tracks " + playlists.length, DebugLogLevel.INFO);

        for (Object playlist : playlists) {

            Long playlistId = LongUtil.validateLong(playlist);

            // System playlists are skipped, so only user playlists decide what gets synced.
            if(!SystemPlaylistType.isSystemPlaylist(playlistId)) {

                ContainerData container = new ContainerData(SortType.PLAYLIST_A_Z, ContainerType.PLAYLIST, null, playlistId, null);

                Object[] tracks = JsonQuery.getTracks(container, true, true);

                // A playlist whose track query returns null is skipped instead of stopping the
                // whole run.
                if (tracks == null) {
                    continue;
                }

                for (Object tr : tracks) {

                    Long trackId = LongUtil.validateLong(tr);

                    // Only add if track is not already cached
                    if (!cache.containsTrack(trackId) && Application.cache().validateDownloadAbility(false)) {

                        // Song details are fetched only for tracks that pass both checks, so
                        // cached tracks cost no lookup.
                        SongParcelable song = JsonQuery.getSongParcelable(trackId);

                        // Each item records the KBPS preference read at the moment it is queued.
                        CacheItem item = new CacheItem(song.getTrackId(), song.getTrackTitle(), song.getArtistName(), song.getUrl(), Application.preferences().getKBPS());

                        Application.cache().getAutoSyncQueue().add(item, false);

                    }
                }
            }
        }

        Application.log().addGeneral(TAG, "Sync queue " + Application.cache().getAutoSyncQueue().queue.size(), DebugLogLevel.INFO);

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);

        Application.log().addGeneral(TAG, "Sync playlist tracks complete - queue count: " + Application.cache().queueCount(), DebugLogLevel.INFO);

        if (listener != null) {
            listener.onComplete();
        }

    }
}
