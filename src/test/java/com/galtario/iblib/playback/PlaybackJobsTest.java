/*
 * Plays track ids through the playback engine under Robolectric. Each test starts the engine with
 * Engine.start, or Engine.login then Engine.startService, queues ids with Engine.play, and blocks
 * in await until a condition holds within the timeout given last. That condition can be about what
 * is playing, the queue, or the server from StandInApplication.server(). Queue edits go through
 * the app's own asynchronous tasks, whose listeners set a flag that await polls. Transport
 * commands go to the MusicMediaService that Engine.start returns. What the engine was told is read
 * back as text from settings().
 */
package com.galtario.iblib.playback;

import static com.galtario.iblib.playback.Engine.await;
import static com.galtario.iblib.playback.Engine.command;
import static com.galtario.iblib.playback.Engine.current;
import static com.galtario.iblib.playback.Engine.playing;
import static com.galtario.iblib.playback.Engine.settings;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.galtario.StandInApplication;
import com.galtario.iblib.Application;
import com.galtario.iblib.SleepTimer;
import com.galtario.iblib.equalizer.Preset;
import com.galtario.iblib.queue.Queue;
import com.galtario.iblib.queue.QueueType;
import com.galtario.iblib.queue.RepeatState;
import com.galtario.iblib.queue.task.AddTracksToPlayQueueTask;
import com.galtario.iblib.queue.task.RemoveFromQueueTask;
import com.galtario.iblib.queue.task.SetPlayNextQueueTask;
import com.galtario.iblib.smartPause.SmartPause;
import com.galtario.iblib.types.ContainerData;
import com.galtario.iblib.types.ContainerType;
import com.galtario.services.MusicMediaAction;
import com.galtario.services.MusicMediaService;
import com.galtario.tasks.ResetShuffleTask;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/** The engine jobs, from the iblib code the screens and the media service call. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackJobsTest {

    /** A queued track streams from the stand-in server through the local proxy, plays to its end, and the next starts. */
    @Test
    public void queuePlaysThroughTheProxyToTheNextTrack() {
        Engine.start();
        // The counter is read before playing so the final check measures only growth during this
        // test, not earlier streaming for the same account.
        long before = StandInApplication.server().streamedBytes(Engine.ADA);
        // A rate of 4 makes the first track end sooner in real time, so the move to track 32 fits
        // inside the wait below.
        Application.player().setPlaybackRate(4);
        Engine.play(31L, 32L, 33L);
        await("first track playing", () -> playing(31), 15);
        assertTrue(Application.player().getCurrentSong().getTrackUrl().startsWith("http://127.0.0.1:9069/"));
        await("second track playing", () -> playing(32), 20);
        // The growth must reach at least 44 + 6 * 16000 = 96044 bytes, a lower bound on what was
        // pulled through the proxy before track 32 started.
        assertTrue(StandInApplication.server().streamedBytes(Engine.ADA) - before >= 44 + 6 * 16000);
    }

    /** Add, play next, next, previous, remove, pause and play, through the queue tasks and the service's transport. */
    @Test
    public void queueTasksAndTransport() {
        MusicMediaService service = Engine.start();
        Engine.play(31L, 32L, 33L);
        await("first track playing", () -> playing(31), 15);
        AtomicBoolean added = new AtomicBoolean();
        // The listener runs when the task finishes; awaiting its flag keeps the queue assertions
        // from racing the task.
        new AddTracksToPlayQueueTask(new Long[]{34L}, (message, tracks) -> added.set(true)).execute();
        await("add", added::get, 10);
        AtomicBoolean next = new AtomicBoolean();
        new SetPlayNextQueueTask((message, tracks) -> next.set(true), ContainerData.createTrackContainer(36L)).execute();
        await("play next", next::get, 10);
        // Track 36 from play next sits in its own list, while 34 from the add task is appended
        // after 33.
        assertEquals(List.of(31L, 32L, 33L, 34L), Application.queue().getQueue());
        assertEquals(List.of(36L), Application.queue().getPlayNext());

        // From 31, NEXT takes the play-next track 36 first; the second NEXT resumes the main queue
        // at 32, so the play-next track used up no queue position.
        command(service, MusicMediaAction.NEXT);
        await("the play-next track", () -> playing(36), 15);
        // The server's copy of the queue state changes asynchronously, so sharedSong is polled
        // rather than read once.
        await("the state pushed to the queue server", () -> sharedSong() == 36, 10);
        command(service, MusicMediaAction.NEXT);
        await("back in the queue", () -> playing(32), 15);
        command(service, MusicMediaAction.PREVIOUS);
        await("previous", () -> playing(31), 15);
        await("the state pushed to the queue server", () -> sharedSong() == 31, 10);

        AtomicBoolean removed = new AtomicBoolean();
        new RemoveFromQueueTask(message -> removed.set(true), new Long[]{33L}, null, QueueType.QUEUE).execute();
        await("remove", removed::get, 10);
        assertEquals(List.of(31L, 32L, 34L), Application.queue().getQueue());

        // The engine's isPlaying is awaited, and the player's own getPlayState must already be
        // false by then.
        command(service, MusicMediaAction.PAUSE);
        await("paused", () -> !Application.player().isPlaying(), 10);
        assertFalse(Application.player().getPlayState());
        command(service, MusicMediaAction.PLAY);
        await("playing again", () -> playing(31), 10);
    }

    /** Playback rules: repeat one replays at the end, a one-star track is skipped, shuffle resets, and the queue is saved and reloaded. */
    @Test
    public void queueRules() {
        MusicMediaService service = Engine.start();
        Application.preferences().setPlayerRepeat(RepeatState.ONE.getId());
        Application.player().setPlaybackRate(4);
        long before = StandInApplication.server().streamedBytes(Engine.ADA);
        Engine.play(33L, 34L);
        // Each poll fails the test outright if 34 became current. It passes once 2 * (44 + 5 *
        // 16000) = 160088 more bytes have streamed while 33 still plays, so 33 was fetched again
        // instead of advancing.
        await("the track played twice", () -> {
            assertNotEquals(34L, current());
            return StandInApplication.server().streamedBytes(Engine.ADA) - before >= 2 * (44 + 5 * 16000) && playing(33);
        }, 20);

        Application.preferences().setPlayerRepeat(RepeatState.ALL.getId());
        Application.player().setPlaybackRate(1);
        Application.preferences().setSkipLowRatedTracks(true);
        Application.ratings().setRating(35L, 1L, ContainerType.TRACK);
        Engine.play(31L, 35L, 36L);
        await("first track playing", () -> playing(31), 15);
        // NEXT from 31 must land on 36, because 35 now has a rating of 1 and low-rated skipping is
        // on.
        command(service, MusicMediaAction.NEXT);
        await("the one-star track skipped", () -> playing(36), 15);

        Application.preferences().setPlayerShuffle(true);
        // With shuffle on, the reset makes the playlist the shuffled order over exactly the
        // queue's ids, and keeps the current index on 36.
        AtomicBoolean reset = new AtomicBoolean();
        new ResetShuffleTask(() -> reset.set(true)).execute();
        await("shuffle reset", reset::get, 10);
        Queue queue = Application.queue();
        assertEquals(queue.getQueueShuffled(), queue.getPlaylist());
        assertEquals(new HashSet<>(queue.getQueue()), new HashSet<>(queue.getPlaylist()));
        assertEquals(36L, (long) queue.getPlaylist().get(queue.getCurrentPlaylistIndex()));

        // After save, a fresh Queue must read back the queue, the shuffled order, the current song
        // 36, and the UP_NEXT add as the play-next list [34].
        queue.add(new Long[]{34L}, QueueType.UP_NEXT);
        queue.save();
        Queue reloaded = new Queue();
        assertEquals(queue.getQueue(), reloaded.getQueue());
        assertEquals(queue.getQueueShuffled(), reloaded.getQueueShuffled());
        assertEquals(List.of(34L), reloaded.getPlayNext());
        assertEquals(36L, (long) reloaded.getCurrentSong().getTrackId());
    }

    /** The sleep timer reaches the engine while it runs, and its expiry pauses playback. */
    @Test
    public void sleepTimerExpiryPauses() {
        Engine.start();
        Engine.play(34L);
        await("playing", () -> playing(34), 15);
        // The target is 1500 ms ahead; update must report true at once, and settings() must lose
        // sleep=0, showing the timer reached the running engine.
        SleepTimer.set(System.currentTimeMillis() + 1500);
        assertTrue(SleepTimer.update());
        assertFalse(settings(), settings().contains("sleep=0 "));
        // Afterwards the engine stops, the saved target returns to 0, the player is not left muted
        // and the engine's sleep value is 0 again.
        await("timer expiry", () -> SleepTimer.update() && !Application.player().getPlayState(), 10);
        await("engine paused", () -> !Application.player().isPlaying(), 5);
        assertEquals(0L, Application.preferences().getSleepTimerTarget());
        assertFalse(Application.player().isMuted());
        assertTrue(settings(), settings().contains("sleep=0 "));
    }

    /** The saved custom curve reaches the engine at start, then a chosen preset, a moved band, the pre-amp and the switch. */
    @Test
    public void equalizerReachesTheEngine() {
        Engine.login();
        // Of these 11 values, the expected text pairs 1 to 10 with bands 32 to 16000, then a 0:0
        // entry; the first value 0 gets no band.
        float[] custom = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10};
        Application.preferences().setEQCurrent(Preset.CUSTOM);
        Application.preferences().setEQCustom(new Gson().toJson(Preset.generateCustom(custom)));
        Application.preferences().setEQEnabled(true);
        Engine.startService();
        assertTrue(settings(), settings().startsWith("eq=1 "));
        assertTrue(settings(), settings().endsWith("bands=32:1,64:2,125:3,250:4,500:5,1000:6,2000:7,4000:8,8000:9,16000:10,0:0"));

        Application.equalizer().setEqualizer(Preset.getPreset(1).getChannelFrequencies(), Preset.getPreset(1).getDbs());
        assertTrue(settings(), settings().endsWith("bands=32:6,64:5,125:4,250:2,500:0,1000:0,2000:0,4000:0,8000:0,16000:0,0:0"));
        // Channel 1 is the 32 band in the settings text, so only that entry moves from 6 to 9
        // while 64 keeps 5.
        Application.equalizer().setEqualizerChannel(1, 9f);
        Application.equalizer().setPreamp(-3f);
        Application.player().setEqualizerEnabled(false);
        assertTrue(settings(), settings().startsWith("eq=0 preamp=-3 "));
        assertTrue(settings(), settings().contains("bands=32:9,64:5,"));
    }

    /** Smart pause keeps the paused position as a bookmark, on the device and on the server. */
    @Test
    public void smartPauseSavesABookmark() throws Exception {
        Engine.start();
        Engine.play(34L);
        await("a second played", () -> playing(34) && Application.player().getPositionMs() > 1000, 15);
        Application.player().pause(true);
        double position = Application.player().getPositionMs();
        Application.smartPause().pause(34L, position);
        assertEquals(position / 1000, Application.smartPause().getPaused(34L).getPosition(), 0.001);
        await("bookmark on the server", () -> StandInApplication.server().bookmarks(Engine.ADA).has("34"), 10);
        JsonObject bookmark = StandInApplication.server().bookmarks(Engine.ADA).getAsJsonObject("34");
        assertEquals(position / 1000, bookmark.get("position").getAsDouble(), 0.001);

        // A damaged bookmark file is started afresh, so pauses are kept again.
        Files.writeString(Paths.get(Application.smartPause().getPath()), "{\"31\":");
        SmartPause reloaded = new SmartPause();
        reloaded.pause(31L, 42000.0);
        assertEquals(42.0, reloaded.getPaused(31L).getPosition(), 0.001);
    }

    /** The current song of Ada's one queue as the stand-in's queue socket keeps it. */
    private static long sharedSong() {
        // Queue state is keyed by "user:" plus the user id. -1 covers no state or no current song,
        // so the awaits keep polling instead of failing on a missing field.
        JsonObject state = StandInApplication.server().queueState("user:" + StandInApplication.server().userId(Engine.ADA));
        return state == null || !state.has("current_song") ? -1 : state.get("current_song").getAsLong();
    }
}
