package com.galtario.iblib.playback;

import static com.galtario.iblib.playback.Engine.await;
import static com.galtario.iblib.playback.Engine.playing;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.net.Uri;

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
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/** E10: the download cache, with Android's DownloadManager as Robolectric provides it. */
@RunWith(RobolectricTestRunner.class)
public class CacheJobsTest {

    /**
     * A track is queued for download; the host's DownloadManager finishes it with the file the
     * server serves at the request's URL; the app's completion receiver validates it; it plays
     * from the cache; clearing the cache removes it.
     */
    @Test
    public void downloadValidatePlayFromCacheAndClear() throws Exception {
        ShadowStatFs.registerStats("/", 8_000_000, 4_000_000, 4_000_000); // the device's storage: 32 GB, half free
        shadowOf(RuntimeEnvironment.getApplication()).setSystemService(Context.DOWNLOAD_SERVICE, new HostDownloads());
        Engine.start();
        AtomicBoolean queued = new AtomicBoolean();
        new CacheContainerTask(new Long[]{35L}, () -> queued.set(true)).execute();
        await("queued", queued::get, 10);
        ShadowDownloadManager host = shadowOf((DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE));
        await("download enqueued", () -> Application.cache().getTrack(35L) != null && Application.cache().getTrack(35L).getDownloadManagerId() != null, 10);
        long id = Application.cache().getTrack(35L).getDownloadManagerId();
        DownloadManager.Request request = host.getRequest(id);
        File file = new File(shadowOf(request).getDestination().getPath());
        try (InputStream in = new URL(shadowOf(request).getUri().toString()).openStream()) {
            Files.copy(in, file.toPath());
        }
        shadowOf(request).setBytesSoFar(file.length());
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // the system's DownloadManager sends the completion, with the permission the app's receiver asks of its sender
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.SEND_DOWNLOAD_COMPLETED_INTENTS");
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        await("cached", () -> Application.cache().containsTrackFinished(35L), 15);
        CacheItem item = Application.cache().getTrack(35L);
        assertEquals(CacheState.CACHED, item.getCacheState());
        File cached = new File(Application.cache().getLocationUri(35L, true).getPath());
        assertEquals(44 + 6 * 16000, cached.length());

        long streamed = StandInApplication.server().streamedBytes(Engine.ADA);
        Engine.play(35L);
        await("playing from the cache", () -> playing(35), 15);
        assertEquals(cached.getPath(), Application.player().getCurrentSong().getTrackUrl());
        assertEquals(streamed, StandInApplication.server().streamedBytes(Engine.ADA));

        // a cached file that no longer opens is reported and pauses; the next track plays clean
        Files.write(cached.toPath(), new byte[64]);
        List<Integer> codes = new CopyOnWriteArrayList<>();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getSerializableExtra(MediaCommandType.MEDIA_COMMAND_TYPE) == MediaCommandType.UPDATE) {
                    codes.add(intent.getIntExtra(MediaCommandType.MEDIA_COMMAND_STATUS_CODE, 0));
                }
            }
        }, new IntentFilter("com.galtario.iblib.media.command"));
        Engine.play(35L);
        await("open failure reported", () -> codes.contains(Player.Status.SP_DECODE_FILE_FORMAT_NOT_RECOGNIZED) && !Application.player().getPlayState(), 10);
        assertTrue(Application.preferences().getFatalStoppage());
        Engine.play(31L);
        await("a streamed track playing", () -> playing(31), 15);
        codes.clear();
        await("an update", () -> !codes.isEmpty(), 5);
        assertEquals(List.of(0), codes.subList(0, 1));

        Application.player().unloadTrack(false, true);
        AtomicBoolean cleared = new AtomicBoolean();
        new ClearCacheTask(() -> cleared.set(true)).execute();
        await("cache cleared", cleared::get, 10);
        assertFalse(Application.cache().containsTrack(35L));
        assertFalse(cached.exists());
    }

    /**
     * Robolectric's DownloadManager, whose query cursor answers as the system's does: getInt for
     * every column (Robolectric's answers it for the status alone, the sizes and ids through
     * getLong), and the local URI as Uri.fromFile gives it (Robolectric's gives the destination as
     * the request named it).
     */
    private static final class HostDownloads extends DownloadManager {
        HostDownloads() {
            super(RuntimeEnvironment.getApplication());
        }

        @Override
        public Cursor query(Query query) {
            return new CursorWrapper(super.query(query)) {
                @Override
                public int getInt(int column) {
                    int value = super.getInt(column);
                    return value != 0 ? value : (int) getLong(column);
                }

                @Override
                public String getString(int column) {
                    String value = super.getString(column);
                    return column == getColumnIndex(COLUMN_LOCAL_URI) ? Uri.fromFile(new File(Uri.parse(value).getPath())).toString() : value;
                }
            };
        }
    }
}
