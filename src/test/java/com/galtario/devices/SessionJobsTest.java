package com.galtario.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galtario.R;
import com.galtario.activities.MainActivity;
import com.galtario.iblib.Application;
import com.galtario.iblib.database.provider.JsonQuery;
import com.galtario.iblib.homeAudio.HomeAudio;
import com.galtario.iblib.homeAudio.socket.Server;
import com.galtario.iblib.queue.QueueType;
import com.galtario.start.Screens;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 93-94 and 97-100 (E20): My Devices and the play queue shared by two sessions of one user. */
@RunWith(RobolectricTestRunner.class)
public class SessionJobsTest {

    /** A full play state of a queue playing tracks[index] from the position (seconds). */
    static JsonObject state(boolean pause, int index, double position, long... tracks) {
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

    /** 94, E20: from My Devices the app plays its queue on another session of the user and controls it; each follows the other's play state. */
    @Test
    public void playsOnAndControlsAnotherSession() {
        MainActivity main = Devices.main();
        Devices.Peer other = new Devices.Peer();
        JsonObject off = new JsonObject();
        off.addProperty("preference", "onequeue");
        off.addProperty("value", "0");
        other.call("set_preference", off);
        Screens.await(20, () -> !Application.preferences().getOneQueue());
        Application.queue().add(new Long[]{31L, 32L}, QueueType.QUEUE);
        Application.queue().setCurrentTrack(JsonQuery.getSongParcelable(31L), null);

        Devices.openMyDevices(main);
        Devices.row(main, R.id.my_devices_list_view, "website").findViewById(R.id.device_info_join).performClick();
        // the app's queue goes to the other session, whose device answers that it plays the second track
        JsonObject sent = other.await("set_state", f -> f.has("tracks") && f.getAsJsonArray("tracks").size() == 2);
        assertEquals(31, sent.getAsJsonArray("tracks").get(0).getAsLong());
        assertEquals(other.uuid, HomeAudio.getConnectedSessionId());
        assertEquals(Server.Role.CONTROLLER, HomeAudio.getRole());
        other.send("set_state", state(false, 1, 2.0, 31L, 32L));
        Screens.await(20, () -> Application.player().getCurrentSong() != null && Application.player().getCurrentSong().getTrackId() == 32L);
        assertTrue(Application.player().isMuted());

        // a pause on this screen reaches the other device
        main.findViewById(R.id.mini_player_control_pause).performClick();
        Screens.runService();
        other.await("set_state", f -> f.has("pause") && f.get("pause").getAsBoolean());
    }
}
