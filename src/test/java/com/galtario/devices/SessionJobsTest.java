package com.galtario.devices;

import static com.galtario.devices.Devices.await;
import static com.galtario.devices.Devices.row;
import static com.galtario.devices.Devices.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import androidx.fragment.app.DialogFragment;

import com.galtario.R;
import com.galtario.activities.LoginActivity;
import com.galtario.activities.MainActivity;
import com.galtario.iblib.Application;
import com.galtario.iblib.database.provider.JsonQuery;
import com.galtario.iblib.homeAudio.HomeAudio;
import com.galtario.iblib.homeAudio.socket.Server;
import com.galtario.iblib.queue.QueueType;
import com.galtario.start.Screens;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** My Devices and the play queue that two sessions of one user share on the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SessionJobsTest {

    private static final int LIST = R.id.my_devices_list_view;

    @After
    public void close() {
        Devices.close();
    }

    /** A full play state: tracks[index] playing (or paused) from the position in seconds. */
    private static JsonObject state(boolean pause, int index, double position, long... tracks) {
        JsonObject s = new JsonObject();
        JsonArray list = new JsonArray();
        for (long t : tracks) {
            list.add(t);
        }
        s.add("tracks", list);
        s.add("play_next", new JsonArray());
        s.addProperty("pause", pause);
        s.addProperty("shuffle", false);
        s.addProperty("start_time", System.currentTimeMillis() / 1000.0);
        s.addProperty("start_position", position);
        JsonObject data = new JsonObject();
        data.addProperty("play_from", "tracks");
        data.addProperty("play_index", index);
        data.addProperty("repeat", "none");
        s.add("data", data);
        return s;
    }

    /** Another device of Ben's on the play queue, one queue off, and a queue of 31 and 32 on this screen. */
    private static Devices.Peer otherDeviceOfBen() {
        Devices.Peer other = new Devices.Peer("website").open();
        JsonObject off = new JsonObject();
        off.addProperty("preference", "onequeue");
        off.addProperty("value", "0");
        other.call("set_preference", off);
        await(20, () -> !Application.preferences().getOneQueue());
        Application.queue().add(new Long[]{31L, 32L}, QueueType.QUEUE);
        Application.queue().setCurrentTrack(JsonQuery.getSongParcelable(31L), null);
        return other;
    }

    /** Taps the row's join area in My Devices. */
    private static void join(String name) {
        row(Devices.window, LIST, name).findViewById(R.id.device_info_join).performClick();
    }

    /** 93: My Devices lists this device; a device signed in meanwhile appears after a pull to refresh. */
    @Test
    public void listsDevicesAndRescans() {
        MainActivity main = Devices.main();
        Devices.openMyDevices(main);
        row(Devices.window, LIST, "android device (this device)");
        Devices.Peer tv = new Devices.Peer("androidtv");
        assertFalse(Devices.shows(main.findViewById(LIST), "androidtv device"));

        Devices.pullToRefresh(main, R.id.my_devices_swipe_refresh);
        row(Devices.window, LIST, "androidtv device");
        assertNotNull(HomeAudio.sessionManager.findSession(tv.uuid));

        // the player's device sheet lists them too
        main.findViewById(R.id.mini_player_control_my_devices).performClick();
        DialogFragment sheet = Screens.dialog(main, "MyDevicesSelectorFragment");
        row(sheet.getDialog().getWindow().getDecorView(), R.id.my_devices_selector_list_view, "androidtv device");
    }

    /**
     * Two sessions follow each other: from My Devices the app plays its queue on another session
     * of the user and controls it; that device's answer reaches the app, the app's pause reaches the device,
     * and a tap on this device's row brings playback back here.
     */
    @Test
    public void playsOnAndControlsAnotherSessionThenReturns() {
        MainActivity main = Devices.main();
        Devices.Peer other = otherDeviceOfBen();
        Devices.openMyDevices(main);
        join("website device");

        JsonObject sent = other.next("set_state", f -> f.has("tracks") && f.getAsJsonArray("tracks").size() == 2);
        assertEquals(31, sent.getAsJsonArray("tracks").get(0).getAsLong());
        await(20, () -> HomeAudio.getRole() == Server.Role.CONTROLLER);
        other.send("set_state", state(false, 1, 2.0, 31L, 32L));
        await(20, () -> Application.player().getCurrentSong() != null && Application.player().getCurrentSong().getTrackId() == 32L);
        assertTrue(Application.player().isMuted());

        main.findViewById(R.id.mini_player_control_pause).performClick();
        Screens.runService();
        other.next("set_state", f -> f.has("pause") && f.get("pause").getAsBoolean());

        join("android device (this device)");
        await(20, () -> HomeAudio.isConnectedToSelf() && Server.isConnected() && !Application.player().isMuted());
    }

    /** 98: a device's options end its session: it is revoked on the server and its socket is told so. */
    @Test
    public void signsOutAnotherDevice() {
        MainActivity main = Devices.main();
        Devices.Peer other = new Devices.Peer("website").open();
        Devices.openMyDevices(main);
        row(Devices.window, LIST, "website device").findViewById(R.id.device_info_more_dots).performClick();
        Devices.dialog(main, "website device").findViewById(R.id.confirmation_yes_no_cancel_button).performClick();
        Devices.dialog(main, "Force Logout").findViewById(R.id.confirmation_yes_no_ok_button).performClick();

        other.next("end_session", f -> true);
        await(20, () -> !server().sessions(Devices.BEN).contains(other.uuid));
        assertTrue(server().sessions(Devices.BEN).contains(Application.preferences().getDeviceSessionId()));
    }

    /** 99: the One Queue switch of My Devices sets the server preference, which comes back to the app. */
    @Test
    public void turnsOneQueueOnAndOff() {
        MainActivity main = Devices.main();
        Devices.openMyDevices(main);
        for (String value : new String[]{"1", "0"}) {
            row(Devices.window, LIST, null).findViewById(R.id.device_one_queue_switch).performClick();
            await(20, () -> value.equals(server().preferences(Devices.BEN).get("onequeue").getAsString())
                    && Application.preferences().getOneQueue() == value.equals("1"));
        }
    }

    /** 100: while controlling a quiet, stopped session the app offers to play here again; Yes returns to this device. */
    @Test
    public void idleQueuePromptReturnsToThisDevice() throws ReflectiveOperationException {
        MainActivity main = Devices.main();
        Devices.Peer other = otherDeviceOfBen();
        Devices.openMyDevices(main);
        join("website device");
        other.next("set_state", f -> true);

        // no frame from the server for a minute
        java.lang.reflect.Field lastSeen = Server.getListener().getClass().getDeclaredField("lastSeen");
        lastSeen.setAccessible(true);
        await(20, () -> {
            try { // kept stale: a late frame from the join would count as a sign of life
                lastSeen.setLong(Server.getListener(), System.currentTimeMillis() - 61_000);
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
            return main.getSupportFragmentManager().findFragmentByTag("IdlePlayQueueFragment") != null;
        });
        Dialog prompt = ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("IdlePlayQueueFragment")).getDialog();
        prompt.findViewById(R.id.idle_play_queue_yes).performClick();
        await(20, () -> HomeAudio.isConnectedToSelf() && Server.isConnected() && !Application.player().isMuted());
    }

    /**
     * Shared-session branches: a dropped socket and a refused token both end in a new connection to the same session;
     * a session ended elsewhere ends in the expired-session notice and the login screen.
     */
    @Test
    public void reconnectsAfterDropOrRefusedTokenAndLogsOutWhenTheSessionEnds() {
        MainActivity main = Devices.main();
        String me = Application.preferences().getDeviceSessionId();
        String hello = "\"message\":\"connected\"";
        long opened = Devices.logged(hello);
        server().dropQueueSockets(me);
        await(30, () -> Devices.logged("(onFailure)") > 0 && Devices.logged(hello) > opened && Server.isConnected());

        long reopened = Devices.logged(hello);
        Server.connectWebsocket("no-such-token");
        await(30, () -> Devices.logged("Unable to validate token") > 0 && Devices.logged(hello) > reopened && Server.isConnected());
        assertTrue(server().isConnected(me));

        JsonObject revoke = new JsonObject();
        revoke.addProperty("session_uuid", me);
        new Devices.Peer("website").call("revoke_token", revoke);
        Devices.dialog(main, main.getString(R.string.ib_expired_session_title)).findViewById(R.id.confirmation_ok_button).performClick();
        assertNotNull(Screens.startedActivity(LoginActivity.class, 20));
    }
}
