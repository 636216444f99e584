package com.galtario.iblib.playback;

import static com.galtario.iblib.playback.Engine.await;
import static com.galtario.iblib.playback.Engine.playing;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.DownloadManager;
import android.content.Context;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;

import com.galtario.HostDownloads;
import com.galtario.StandInApplication;
import com.galtario.iblib.Application;
import com.galtario.iblib.api.task.CacheContainerTask;
import com.galtario.iblib.cache.CacheItem;
import com.galtario.iblib.cache.CacheState;
import com.galtario.iblib.cache.tasks.ClearCacheTask;
import com.galtario.iblib.ndk.Player;
import com.galtario.iblib.types.MediaCommandType;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/** The download cache, with Android's DownloadManager as Robolectric provides it. */
@RunWith(RobolectricTestRunner.class)
public class CacheJobsTest {

    /**
     * A track is queued for download; the host's DownloadManager finishes it with the file the
     * server serves at the request's URL; the app's completion receiver validates it; it plays
     * from the cache; clearing the cache removes it.
     */
    @Test
    public void downloadValidatePlayFromCacheAndClear() throws Exception {
        // ShadowStatFs uses 4096-byte blocks, so 8,000,000 total blocks come to about 32 GB and
        // 4,000,000 free and available blocks to half of that.
        ShadowStatFs.registerStats("/", 8_000_000, 4_000_000, 4_000_000); // the device's storage: 32 GB, half free
        HostDownloads.install();
        Engine.start();
        AtomicBoolean queued = new AtomicBoolean();
        new CacheContainerTask(new Long[]{35L}, () -> queued.set(true)).execute();
        await("queued", queued::get, 10);
        // The entry is null-checked because it may not exist yet, and its DownloadManager id is
        // awaited because the finish call below needs that id.
        await("download enqueued", () -> Application.cache().getTrack(35L) != null && Application.cache().getTrack(35L).getDownloadManagerId() != null, 10);
        HostDownloads.finish(Application.cache().getTrack(35L).getDownloadManagerId());
        await("cached", () -> Application.cache().containsTrackFinished(35L), 15);
        CacheItem item = Application.cache().getTrack(35L);
        assertEquals(CacheState.CACHED, item.getCacheState());
        File cached = new File(Application.cache().getLocationUri(35L, true).getPath());
        // The exact length is checked, so a partial or empty copy fails here rather than at
        // playback.
        assertEquals(44 + 6 * 16000, cached.length());

        long streamed = StandInApplication.server().streamedBytes(Engine.ADA);
        Engine.play(35L);
        await("playing from the cache", () -> playing(35), 15);
        assertEquals(cached.getPath(), Application.player().getCurrentSong().getTrackUrl());
        assertEquals(streamed, StandInApplication.server().streamedBytes(Engine.ADA));

        // a cached file that no longer opens is reported and pauses; the next track plays clean
        Files.write(cached.toPath(), new byte[64]);
        List<Integer> codes = new CopyOnWriteArrayList<>();
        // Only UPDATE broadcasts on the media command action are recorded, and an intent with no
        // status code counts as 0.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getSerializableExtra(MediaCommandType.MEDIA_COMMAND_TYPE) == MediaCommandType.UPDATE) {
                    codes.add(intent.getIntExtra(MediaCommandType.MEDIA_COMMAND_STATUS_CODE, 0));
                }
            }
        }, new IntentFilter("com.galtario.iblib.media.command"));
        Engine.play(35L);
        // Both conditions are needed: the decode status must be reported, and the player must also
        // have stopped playing.
        await("open failure reported", () -> codes.contains(Player.Status.SP_DECODE_FILE_FORMAT_NOT_RECOGNIZED) && !Application.player().getPlayState(), 10);
        assertTrue(Application.preferences().getFatalStoppage());
        Engine.play(31L);
        await("a streamed track playing", () -> playing(31), 15);
        // Codes from the failed open are dropped, so the next update seen belongs to track 31, and
        // its code must be 0.
        codes.clear();
        await("an update", () -> !codes.isEmpty(), 5);
        assertEquals(List.of(0), codes.subList(0, 1));

        Application.player().unloadTrack(false, true);
        AtomicBoolean cleared = new AtomicBoolean();
        new ClearCacheTask(() -> cleared.set(true)).execute();
        await("cache cleared", cleared::get, 10);
        // Both the cache record and the file on disk are checked, since removing one does not by
        // itself show the other is gone.
        assertFalse(Application.cache().containsTrack(35L));
        assertFalse(cached.exists());
    }

}
