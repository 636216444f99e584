package com.galtario.player;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.galtario.StandInApplication;
import com.galtario.activities.MainActivity;
import com.galtario.iblib.Application;
import com.galtario.iblib.homeAudio.socket.Server;
import com.galtario.iblib.types.ContainerData;
import com.galtario.iblib.types.ContainerType;
import com.galtario.start.Screens;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Shared steps of the player and track-edit screen tests: Ada's main screen with an album playing,
 * the shown fragment of a class, a click on a shown view, a bounded wait during which the main
 * looper's clock moves on as time passes (the player's skip debounce and the screens' timers run),
 * calls to the stand-in server as another client of Ada's, and what the server holds.
 */
final class PlayerSteps {

    private PlayerSteps() {
    }

    /**
     * Ada logged in from the login screen. The play-queue socket an earlier test's app left open in
     * this JVM is closed first, as a new process would not have it.
     */
    static MainActivity login() {
        Server.close();
        return Screens.loggedInMain().get();
    }

    /** Ada logged in and the album Harbor Lights (tracks 31, 32, 33) playing from its first track. */
    static MainActivity playAlbum() {
        MainActivity main = login();
        main.playContainer(new ContainerData(null, ContainerType.ALBUM, null, 21L, null, null));
        Screens.runService();
        await(20, () -> playing(31));
        return main;
    }

    static boolean playing(long trackId) {
        return Application.player().isPlaying() && !Application.player().isOpening()
                && Application.player().getCurrentSong() != null && Application.player().getCurrentSong().getTrackId() == trackId;
    }

    /** The added fragment of that class, or null. */
    static <T extends Fragment> T shown(MainActivity main, Class<T> cls) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (cls.isInstance(f) && f.isAdded()) {
                return cls.cast(f);
            }
        }
        return null;
    }

    /** Clicks the shown view of that id under root (the activity's window when null) and runs what it sent the media service. */
    static void click(MainActivity main, View root, int id) {
        View v = root == null ? main.findViewById(id) : root.findViewById(id);
        assertTrue("shown: " + main.getResources().getResourceEntryName(id), v != null && v.isShown());
        v.performClick();
        Screens.runService();
        await(1, () -> true);
    }

    /**
     * Lets the library downloads that the server's change notices start (after the login's own)
     * finish within this test, for at most 11 s, so that their end does not land in the next
     * test's app of this JVM.
     */
    static void settle() {
        long quiet = System.currentTimeMillis() + 1000;
        long end = quiet + 10_000;
        while (System.currentTimeMillis() < quiet || System.currentTimeMillis() < end
                && count("LibraryChain: GENERAL | Loading Database") > 1 + count("cached tracks no longer in the DB")) {
            await(1, () -> true);
        }
    }

    private static long count(String text) {
        return ShadowLog.getLogs().stream().filter(l -> (l.tag + ": " + l.msg).contains(text)).count();
    }

    /** Waits up to the given seconds for the condition, moving the main looper's clock on with real time. */
    static void await(int seconds, BooleanSupplier condition) {
        Screens.await(seconds, () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Screens.runService();
            return condition.getAsBoolean();
        });
    }

    /**
     * Sends a call to the stand-in server as another client of the logged-in user would (the web
     * app, say): its mode, the user's id and token, and these fields. Returns the reply.
     */
    static JsonObject serve(String mode, Object... fields) throws IOException {
        // the app hears of the change over its play-queue socket once that is connected
        await(10, () -> StandInApplication.server().isConnected(Application.preferences().getDeviceSessionId()));
        JsonObject body = new JsonObject();
        body.addProperty("mode", mode);
        body.addProperty("user_id", String.valueOf(Application.preferences().getUserId()));
        body.addProperty("token", Application.preferences().getUserToken());
        for (int i = 0; i < fields.length; i += 2) {
            body.add((String) fields[i], new Gson().toJsonTree(fields[i + 1]));
        }
        Request request = new Request.Builder().url(StandInApplication.server().baseUrl() + "/s/JSON/" + mode)
                .post(RequestBody.create(body.toString(), MediaType.parse("application/json"))).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            JsonObject reply = JsonParser.parseString(response.body().string()).getAsJsonObject();
            assertTrue(reply.toString(), reply.get("result").getAsBoolean());
            return reply;
        }
    }

    /** A cell of Ada's library table (tracks, albums, playlists, ...) on the stand-in server, or null. */
    static JsonElement served(String table, long id, String column) {
        JsonObject t = StandInApplication.server().library(Screens.EMAIL).getAsJsonObject(table);
        JsonArray row = t.getAsJsonArray(String.valueOf(id));
        return row == null ? null : row.get(t.getAsJsonObject("map").get(column).getAsInt());
    }

    /** Taps the row of the open options sheet with that title. */
    static void pick(MainActivity main, String title) {
        Screens.pick(main, title);
        await(1, () -> true);
    }
}
