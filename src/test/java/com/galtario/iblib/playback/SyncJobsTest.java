package com.galtario.iblib.playback;

import static com.galtario.iblib.playback.Engine.await;
import static com.galtario.iblib.playback.Engine.serverValue;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galtario.iblib.Application;
import com.galtario.iblib.api.task.UpdateRatingsTask;
import com.galtario.iblib.database.provider.JsonLookup;
import com.galtario.iblib.ratings.SetRatingTask;
import com.galtario.iblib.types.ContainerData;
import com.galtario.iblib.types.ContainerType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicInteger;

/** Ratings and play stats kept on the device and sent to the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class SyncJobsTest {

    /** Ratings are kept locally, then sent batched by UpdateRatingsTask, and the sent ones are dropped. */
    @Test
    public void ratingsAreBatchedToTheServer() {
        Engine.start();
        AtomicInteger done = new AtomicInteger();
        new SetRatingTask(ContainerData.createTrackContainer(32L), 4L, done::incrementAndGet).execute();
        new SetRatingTask(ContainerData.createTrackContainer(33L), 4L, done::incrementAndGet).execute();
        new SetRatingTask(ContainerData.createAlbumContainer(22L), 3L, done::incrementAndGet).execute();
        await("ratings kept", () -> done.get() == 3, 10);
        assertEquals(3, Application.ratings().getCount());
        assertEquals(4L, (long) JsonLookup.getStarRating(32L, ContainerType.TRACK));

        new UpdateRatingsTask(done::incrementAndGet).execute();
        await("ratings sent", () -> done.get() == 4, 10);
        assertEquals(0, Application.ratings().getCount());
        assertEquals(4L, serverValue("tracks", 32, "rating"));
        assertEquals(4L, serverValue("tracks", 33, "rating"));
        assertEquals(3L, serverValue("albums", 22, "rating"));
    }

    /** A track played past the threshold is counted, and the stats go to the server with the status call. */
    @Test
    public void playStatsAreSentWithTheStatusCall() {
        Engine.start();
        long plays = serverValue("tracks", 31, "plays");
        Application.player().setPlaybackRate(4);
        Engine.play(31L, 32L);
        await("play counted on the server", () -> serverValue("tracks", 31, "plays") > plays, 20);
        await("local stats cleared", () -> Application.stats().getPlays().isEmpty(), 10);
        assertTrue(JsonLookup.getTrackPlays(31L) > 0);
    }
}
