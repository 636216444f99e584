package com.galtario.iblib.playback;

import static com.galtario.iblib.playback.Engine.await;
import static com.galtario.iblib.playback.Engine.playing;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;

import com.galtario.StandInApplication;
import com.galtario.iblib.Application;
import com.galtario.iblib.api.task.CacheContainerTask;
import com.galtario.iblib.cache.CacheItem;
import com.galtario.iblib.cache.CacheState;
import com.galtario.iblib.cache.tasks.ClearCacheTask;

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
        Engine.start();
        AtomicBoolean queued = new AtomicBoolean();
        com.galtario.iblib.util.FileUtil.DiskUsageStat st = Application.cache().getDiskUsageStat();
        System.out.println("N4DBG " + (st == null ? "null" : st.getTotalUsage() + " " + st.getTotalSpace() + " " + st.getTotalFreeSpace()) + " " + Application.preferences().getCacheSize() + " " + Application.cache().validateDownloadAbility(false) + " " + new android.os.StatFs(Application.preferences().getCacheLocation()).getAvailableBytes() + " " + com.galtario.iblib.util.SystemUtil.getUsableSpace(new File(Application.preferences().getCacheLocation())));
        new CacheContainerTask(new Long[]{35L}, () -> queued.set(true)).execute();
        await("queued", queued::get, 10);
        DownloadManager downloads = (DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager host = shadowOf(downloads);
        await("download enqueued", () -> Application.cache().getTrack(35L) != null && Application.cache().getTrack(35L).getDownloadManagerId() != null, 10);
        long id = Application.cache().getTrack(35L).getDownloadManagerId();
        DownloadManager.Request request = host.getRequest(id);
        File file = new File(shadowOf(request).getDestination().getPath());
        try (InputStream in = new URL(shadowOf(request).getUri().toString()).openStream()) {
            Files.copy(in, file.toPath());
        }
        shadowOf(request).setBytesSoFar(file.length());
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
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

        Application.player().unloadTrack(false, true);
        AtomicBoolean cleared = new AtomicBoolean();
        new ClearCacheTask(() -> cleared.set(true)).execute();
        await("cache cleared", cleared::get, 10);
        assertFalse(Application.cache().containsTrack(35L));
        assertFalse(cached.exists());
    }
}
