/*
 * Rebuilds the auto-sync queue from the whole library. It empties the queue, lists every track of
 * the all-songs system playlist from local JSON, and enqueues a CacheItem for each track not yet
 * cached while the cache allows downloads. The listener's onComplete runs on the main thread after
 * the queue is filled.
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
    Clear the auto sync queue and mark all songs for sync.
 */

public class SyncAllTracksTask extends AsyncTask<Void, Void, Void> {

    public static final String TAG = "SyncAllTracksTask";

    public SyncAllTracksListener listener;

    public interface SyncAllTracksListener {
        void onComplete();
    }

    public SyncAllTracksTask(SyncAllTracksListener listener) {
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(Void... unused) {

        Cache cache = Application.cache();
        cache.getAutoSyncQueue().clear();

        // Pointing the container at the all-songs system playlist id makes the track query cover
        // the full library.
        ContainerData container = new ContainerData(SortType.PLAYLIST_A_Z, ContainerType.PLAYLIST, null, SystemPlaylistType.ALL_SONGS.getId(), null);

        Object[] tracks = JsonQuery.getTracks(container, true, true);

        Application.log().addGeneral(TAG, "Syncing all tracks " + tracks.length, DebugLogLevel.INFO);

        for (Object tr : tracks) {

            // validateDownloadAbility is checked for each track, so if it turns false partway
            // through, the remaining tracks are skipped while the loop still runs to the end.
            Long trackId = LongUtil.validateLong(tr);

            // Only add if track is not already cached
            if (!cache.containsTrack(trackId) && Application.cache().validateDownloadAbility(false)) {

                SongParcelable song = JsonQuery.getSongParcelable(trackId);

                // The bitrate is read from preferences at enqueue time, so each item keeps the
                // rate in force when it was queued.
                CacheItem item = new CacheItem(song.getTrackId(), song.getTrackTitle(), song.getArtistName(), song.getUrl(), Application.preferences().getKBPS());

                Application.cache().getAutoSyncQueue().add(item, false);

            }
        }

        Application.log().addGeneral(TAG, "Sync queue " + Application.cache().getAutoSyncQueue().queue.size(), DebugLogLevel.INFO);

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);

        Application.log().addGeneral(TAG, "Sync all tracks complete - queue count: " + Application.cache().queueCount(), DebugLogLevel.INFO);

        if (listener != null) {
            listener.onComplete();
        }

    }
}
