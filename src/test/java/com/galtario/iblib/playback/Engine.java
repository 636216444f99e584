package com.galtario.iblib.playback;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.galtario.iblib.Application;
import com.galtario.iblib.api.response.SimpleResponse;
import com.galtario.iblib.api.task.UserLoginTask;
import com.galtario.iblib.chain.LibraryChain;
import com.galtario.iblib.chain.ChainException;
import com.galtario.iblib.database.provider.JsonQuery;
import com.galtario.iblib.ndk.SongParcelable;
import com.galtario.iblib.queue.QueueType;
import com.galtario.services.MusicMediaAction;
import com.galtario.services.MusicMediaService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/**
 * Shared steps of the playback tests: the login as the app makes it, the media service started as
 * the main screen starts it (which starts the player), a queue played, and a bounded wait.
 */
final class Engine {

    static final String ADA = "ada@example.com";

    private Engine() {
    }

    /**
     * Logs Ada in as LoginActivity does (UserLoginTask, then what its setUser stores, then
     * LibraryChain.load), then starts MusicMediaService with UPDATE_QUEUE as ActionActivity does.
     */
    static MusicMediaService start() {
        Application.initialize();
        AtomicReference<SimpleResponse> login = new AtomicReference<>();
        new UserLoginTask(ADA, "lantern-harbor-7", new UserLoginTask.UserLoginListener() {
            @Override
            public void onComplete(SimpleResponse response) {
                login.set(response);
            }

            @Override
            public void onCancelled() {
            }
        }).execute();
        await("login", () -> login.get() != null, 15);
        SimpleResponse r = login.get();
        assertTrue(r.isSuccess());
        Application.preferences().setUserEmail(r.getUser().getEmail());
        Application.preferences().setUserToken(r.getUser().getToken());
        Application.preferences().setUserId(r.getUser().getId());
        Application.preferences().setLibraryLastUpdated(r.getStatus().getLastModifiedDate().getTime());
        Application.preferences().setDeviceSessionId(r.getUser().getSession().getSessionUuid());
        AtomicReference<Object> loaded = new AtomicReference<>();
        new LibraryChain(new LibraryChain.LibraryChainListener() {
            @Override
            public void onUpdated(int newTracks) {
            }

            @Override
            public void onValidated() {
                loaded.set(true);
            }

            @Override
            public void onException(ChainException e) {
                loaded.set(e);
            }
        }).load(false);
        await("library", () -> loaded.get() != null, 15);
        assertTrue(String.valueOf(loaded.get()), Boolean.TRUE.equals(loaded.get()));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MusicMediaService.class)
                .putExtra("com.iBroadcast.MUSIC_MEDIA_ACTION", MusicMediaAction.UPDATE_QUEUE);
        MusicMediaService service = Robolectric.buildService(MusicMediaService.class, intent).create().startCommand(0, 1).get();
        await("player start", () -> Application.player().isHasStarted(), 10);
        return service;
    }

    /** Puts the tracks in the queue and plays the first, as the screen's playSong does. */
    static void play(Long... trackIds) {
        Application.queue().clear();
        Application.queue().add(trackIds, QueueType.QUEUE);
        SongParcelable first = JsonQuery.getSongParcelable(trackIds[0]);
        Application.queue().setCurrentTrack(first, null);
        Application.player().openAndPlay(first, true, null);
    }

    static long current() {
        SongParcelable song = Application.player().getCurrentSong();
        return song == null ? -1 : song.getTrackId();
    }

    /** Idles the main looper (its clock runs with it) until the condition holds. */
    static void await(String what, BooleanSupplier condition, int seconds) {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
