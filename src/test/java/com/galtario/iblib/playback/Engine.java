package com.galtario.iblib.playback;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.galtario.StandInApplication;
import com.galtario.iblib.Application;
import com.galtario.iblib.api.response.SimpleResponse;
import com.galtario.iblib.api.task.UserLoginTask;
import com.galtario.iblib.chain.ChainException;
import com.galtario.iblib.chain.LibraryChain;
import com.galtario.iblib.database.provider.JsonQuery;
import com.galtario.iblib.ndk.SongParcelable;
import com.galtario.iblib.queue.QueueType;
import com.galtario.services.MusicMediaAction;
import com.galtario.services.MusicMediaService;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/**
 * Shared steps of the playback tests: the login as the app makes it, the media service started as
 * the main screen starts it (which starts the player), a queue played, a bounded wait, and what the
 * native engine stand-in holds.
 */
final class Engine {

    static final String ADA = "ada@example.com";

    private Engine() {
    }

    /** The settings the engine stand-in holds: "eq=0|1 preamp= sleep= rate= bands=freq:gain,...". */
    static native String settings();

    /** Logs in and starts the service: {@link #login()} then {@link #startService()}. */
    static MusicMediaService start() {
        login();
        return startService();
    }

    /** Logs Ada in as LoginActivity does: UserLoginTask, then what its setUser stores, then LibraryChain.load. */
    static void login() {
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
    }

    /** Starts MusicMediaService with UPDATE_QUEUE as ActionActivity does; it starts the player. */
    static MusicMediaService startService() {
        MusicMediaService service = Robolectric.buildService(MusicMediaService.class, action(MusicMediaAction.UPDATE_QUEUE))
                .create().startCommand(0, 1).get();
        await("player start", () -> Application.player().isHasStarted(), 10);
        return service;
    }

    /** A start command to the service, as the notification, widget and headset buttons send. */
    static void command(MusicMediaService service, MusicMediaAction action) {
        service.onStartCommand(action(action), 0, 2);
    }

    private static Intent action(MusicMediaAction action) {
        return new Intent(RuntimeEnvironment.getApplication(), MusicMediaService.class).putExtra("com.iBroadcast.MUSIC_MEDIA_ACTION", action);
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

    /** The track is opened and the engine plays it. */
    static boolean playing(long trackId) {
        return current() == trackId && !Application.player().isOpening() && Application.player().isPlaying();
    }

    /** A column of a row of the user's library on the stand-in server, e.g. ("tracks", 31, "plays"). */
    static long serverValue(String table, long id, String column) {
        JsonObject t = StandInApplication.server().library(ADA).getAsJsonObject(table);
        JsonArray row = t.getAsJsonArray(String.valueOf(id));
        return row.get(t.getAsJsonObject("map").get(column).getAsInt()).getAsLong();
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
