package com.galtario.devices;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.galtario.R;
import com.galtario.StandInApplication;
import com.galtario.activities.MainActivity;
import com.galtario.iblib.Application;
import com.galtario.iblib.api.Api;
import com.galtario.iblib.homeAudio.HomeAudio;
import com.galtario.iblib.homeAudio.socket.Server;
import com.galtario.iblib.sonos.Sonos;
import com.galtario.start.Screens;
import com.galtario.stubs.server.StubServer;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * Shared steps of the device tests: a user's main screen with its play-queue socket open on the
 * stand-in server, the rows of My Devices, and another device of the same user (a session signed in
 * over the JSON API with its own socket on the play queue, as a phone or the website would have).
 */
final class Devices {

    static final String BEN = "ben@example.com";
    static final String BEN_PASSWORD = "cedar-road-42";
    private static final OkHttpClient HTTP = new OkHttpClient();
    /** the other devices an earlier test signed in, signed out before the next test */
    private static final List<Peer> PEERS = new CopyOnWriteArrayList<>();
    private static ActivityController<MainActivity> screen;
    /** the main screen's window, where My Devices shows */
    static View window;

    private Devices() {
    }

    static StubServer server() {
        return StandInApplication.server();
    }

    /**
     * Ben's main screen after the login form, once its socket is open on its own session. The socket
     * state an earlier test of the JVM left in static fields is dropped first, as a new process starts
     * without it; that includes the flag of the idle monitor, whose posts Robolectric drops between tests.
     */
    static MainActivity main() {
        Server.kill();
        Server.setIsReconnecting(false);
        HomeAudio.setIsJoining(false);
        HomeAudio.setIsStartingController(false);
        Sonos.disconnect(false);
        try {
            java.lang.reflect.Field monitor = Server.class.getDeclaredField("isMonitorStarted");
            monitor.setAccessible(true);
            monitor.set(null, false);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        screen = Screens.loggedInMain(BEN, BEN_PASSWORD);
        MainActivity main = screen.get();
        window = main.getWindow().getDecorView();
        await(20, () -> Server.isConnected() && server().isConnected(Application.preferences().getDeviceSessionId()));
        return main;
    }

    /**
     * Ends the test's screen (so no frame of it is left for the next test) and signs the other devices
     * out.
     */
    static void close() {
        for (Peer p : PEERS) {
            p.call("logout", new JsonObject());
        }
        PEERS.clear();
        if (screen != null) {
            screen.pause().stop().destroy();
            screen = null;
            Screens.idle();
        }
    }

    /** Idles the main looper, its clock running 100 ms a step, until the condition holds. */
    static void await(int seconds, BooleanSupplier condition) {
        Screens.await(seconds, () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.getAsBoolean();
        });
    }

    /** How many lines of the app's debug log (as logcat has them) hold the text. */
    static long logged(String text) {
        return org.robolectric.shadows.ShadowLog.getLogs().stream().filter(l -> l.msg.contains(text)).count();
    }

    /** Pulls the list down, as a swipe does: the refresh layout's listener runs. */
    static void pullToRefresh(MainActivity main, int layout) {
        try {
            java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(main.findViewById(layout))).onRefresh();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The confirmation dialog shown with this header, once shown; its buttons are tapped by id. */
    static Dialog dialog(MainActivity main, String header) {
        Dialog[] found = new Dialog[1];
        await(20, () -> {
            for (Fragment f : main.getSupportFragmentManager().getFragments()) {
                Dialog d = f instanceof DialogFragment ? ((DialogFragment) f).getDialog() : null;
                TextView h = d == null ? null : d.findViewById(R.id.confirmation_header);
                if (d != null && d.isShowing() && h != null && h.getText().toString().equals(header)) {
                    found[0] = d;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** Whether a shown view of the activity's window has this text (a snackbar's, say). */
    static boolean shows(View view, String text) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().equals(text)) {
            return true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    /** My Devices as the profile tab opens it. */
    static void openMyDevices(MainActivity main) {
        main.showMyDevices();
        Screens.idle();
    }

    /**
     * The row of a device list (My Devices, or the selector sheet's window) whose name starts with the
     * text, once shown; a null name is the One Queue row.
     */
    static View row(View window, int list, String name) {
        View[] found = new View[1];
        await(20, () -> {
            RecyclerView rv = window.findViewById(list);
            for (int i = 0; rv != null && i < rv.getChildCount(); i++) {
                View child = rv.getChildAt(i);
                TextView text = child.findViewById(R.id.my_devices_name);
                if (name == null ? child.findViewById(R.id.device_one_queue_layout).getVisibility() == View.VISIBLE
                        : child.findViewById(R.id.device_info_layout).getVisibility() == View.VISIBLE && text.getText().toString().startsWith(name)) {
                    found[0] = child;
                    return true;
                }
            }
            return false;
        });
        assertNotNull(found[0]);
        return found[0];
    }

    /** A call of another device straight to the stand-in's JSON API, with its client name. */
    static JsonObject api(String mode, JsonObject body, String client) {
        body.addProperty("mode", mode);
        Request request = new Request.Builder().url(server().baseUrl() + "/s/JSON/" + mode).header(Api.HEADER_APP_NAME, client)
                .post(RequestBody.create(body.toString(), MediaType.parse("application/json"))).build();
        try (Response response = HTTP.newCall(request).execute()) {
            return JsonParser.parseString(response.body().string()).getAsJsonObject();
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Another device of Ben's, signed in over the JSON API as the given client; {@link #open} opens its socket. */
    static final class Peer extends WebSocketListener {
        final String uuid;
        final JsonObject auth = new JsonObject();
        final List<JsonObject> frames = new CopyOnWriteArrayList<>();
        private final String client;
        private WebSocket socket;
        private int seen;

        Peer(String client) {
            this.client = client;
            JsonObject login = new JsonObject();
            login.addProperty("email_address", BEN);
            login.addProperty("password", BEN_PASSWORD);
            JsonObject user = api("login", login, client).getAsJsonObject("user");
            auth.addProperty("user_id", user.get("id").getAsLong());
            auth.addProperty("token", user.get("token").getAsString());
            uuid = user.getAsJsonObject("session").get("session_uuid").getAsString();
            PEERS.add(this);
        }

        /** Opens its play-queue socket with a token from playqueue_token. */
        Peer open() {
            String token = call("playqueue_token", new JsonObject()).get("token").getAsString();
            socket = HTTP.newWebSocket(new Request.Builder().url(server().baseUrl() + "/ws?token=" + token).build(), this);
            await(20, () -> server().isConnected(uuid));
            return this;
        }

        JsonObject call(String mode, JsonObject body) {
            for (String key : auth.keySet()) {
                body.add(key, auth.get(key));
            }
            return api(mode, body, client);
        }

        /** Sends a frame on its own session, as the other app would. */
        void send(String command, JsonObject value) {
            JsonObject frame = new JsonObject();
            frame.addProperty("session_uuid", "");
            frame.addProperty("command", command);
            if (value != null) {
                frame.add("value", value);
            }
            socket.send(frame.toString());
        }

        /** The next frame with this command that matches, after the one the last wait found. */
        JsonObject next(String command, Predicate<JsonObject> match) {
            JsonObject[] found = new JsonObject[1];
            await(20, () -> {
                for (int i = seen; i < frames.size(); i++) {
                    JsonObject f = frames.get(i);
                    if (f.has("command") && f.get("command").getAsString().equals(command) && match.test(f)) {
                        found[0] = f;
                        seen = i + 1;
                        return true;
                    }
                }
                return false;
            });
            return found[0];
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            frames.add(JsonParser.parseString(text).getAsJsonObject());
        }
    }
}
