package com.galtario.devices;

import static com.galtario.devices.Devices.await;
import static com.galtario.devices.Devices.row;
import static com.galtario.devices.Devices.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.MotionEvent;
import android.webkit.WebView;

import com.galtario.R;
import com.galtario.activities.MainActivity;
import com.galtario.fragments.MyDevicesFragment;
import com.galtario.iblib.Application;
import com.galtario.iblib.api.model.Session;
import com.galtario.iblib.homeAudio.HomeAudio;
import com.galtario.iblib.homeAudio.socket.Server;
import com.galtario.iblib.queue.QueueType;
import com.galtario.iblib.sonos.Sonos;
import com.galtario.start.Screens;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/** Casting to a Chromecast and playing on a Sonos group, from My Devices. */
@RunWith(RobolectricTestRunner.class)
public class CastSonosJobsTest {

    private static final int LIST = R.id.my_devices_list_view;

    @After
    public void close() {
        Devices.close();
    }

    /** A call of the speaker cloud on the stand-in with the app's stored token, as the speaker app sees it. */
    private static String speaker(String path, boolean post) {
        Request.Builder request = new Request.Builder().url(server().baseUrl() + "/sonos/control/api/v1/" + path)
                .header("Authorization", "Bearer " + Application.preferences().getSonosAccessToken());
        if (post) {
            request.post(RequestBody.create(new byte[0]));
        }
        try (Response response = new OkHttpClient().newCall(request.build()).execute()) {
            JsonObject o = JsonParser.parseString(response.body().string()).getAsJsonObject();
            return o.has("playbackState") ? o.get("playbackState").getAsString() : "";
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * With no Play services here the Cast framework never starts: a Chromecast's own session is
     * left out of My Devices, no route is scanned, and casting stops at the Play services check with Google's
     * prompt and the app's notice, playback staying on this device. The keep-or-replace question comes
     * only from a started cast session, so it is not reached.
     */
    @Test
    public void castingStopsAtThePlayServicesCheck() {
        MainActivity main = Devices.main();
        Devices.Peer account = new Devices.Peer("website");
        JsonObject ask = new JsonObject();
        ask.addProperty("auth_type", "chromecast");
        ask.addProperty("auth_name", "Den TV");
        JsonObject receiver = new JsonObject();
        receiver.addProperty("type", "account");
        receiver.addProperty("auth_token", account.call("device_authentication", ask).get("auth_token").getAsString());
        receiver.addProperty("device_name", "Den TV");
        receiver.addProperty("client", "chromecast");
        receiver.addProperty("data", "cast-device-1");
        account.call("authenticate_device", receiver);
        account.open();
        Devices.openMyDevices(main);
        row(Devices.window, LIST, "website device");
        for (Session s : HomeAudio.sessionManager.getSessionsArray()) {
            assertFalse(s.isChromecastSession() || s.isChromecast());
        }

        Session cast = new Session(null);
        cast.setChromecastDeviceId("cast-device-1");
        cast.setDevice_name("Den TV");
        android.app.Dialog before = ShadowDialog.getLatestDialog();
        for (androidx.fragment.app.Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof MyDevicesFragment) {
                ((MyDevicesFragment) f).onConnectChromecast(cast);
            }
        }
        await(20, () -> Devices.shows(main.getWindow().getDecorView(), "Unable to start Chromecast, please update Google Play Services."));
        assertTrue(ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
        assertFalse(Application.preferences().getChromecastActive());
        assertTrue(HomeAudio.isConnectedToSelf() && Server.isConnected());
    }

    /**
     * Manage Account links Sonos (the link page's result hands over the tokens), My Devices
     * lists the speaker group, and joining it runs the device and account steps, the playback session and the
     * cloud queue against the stand-in's speaker cloud; the app's pause reaches the speaker, and a tap on this
     * device's row leaves the group. On the way a stale access token is refreshed when discovery is refused.
     */
    @Test
    public void playsOnASonosGroupAndReturns() {
        MainActivity main = Devices.main();
        Application.queue().add(new Long[]{33L, 34L}, QueueType.QUEUE);
        main.playSong(33L, 0);

        main.showManageAccount(null, false);
        Screens.idle();
        main.findViewById(R.id.manage_account_link_sonos_switch).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        Screens.idle();
        WebView page = main.findViewById(R.id.web_display_view);
        JsonObject tokens = server().sonosTokens();
        shadowOf(page).getWebViewClient().onPageFinished(page, server().baseUrl() + "/control/oauth/result/?result=1&access_token="
                + tokens.get("access_token").getAsString() + "&refresh_token=" + tokens.get("refresh_token").getAsString() + "&expires_in=86400");
        Devices.dialog(main, main.getString(R.string.ib_sonos_link_successful)).findViewById(R.id.confirmation_ok_button).performClick();
        assertEquals(tokens.get("access_token").getAsString(), Application.preferences().getSonosAccessToken());
        speaker("groups/Group_1/playback/pause", true);

        Application.preferences().setSonosAccessToken("stale");
        Devices.openMyDevices(main);
        await(20, () -> !Application.preferences().getSonosAccessToken().equals("stale"));

        row(Devices.window, LIST, "Living Room").findViewById(R.id.device_info_join).performClick();
        await(40, () -> Sonos.getJoinedGroup() != null && Sonos.isIsCloudQueueLoaded() && Server.isConnected() && !HomeAudio.isConnectedToSelf());
        assertEquals("Sonos", HomeAudio.sessionManager.getConnectedSession().getClient());
        assertEquals("PLAYBACK_STATE_PLAYING", speaker("groups/Group_1/playback", false));

        main.findViewById(R.id.mini_player_control_pause).performClick();
        Screens.runService();
        await(20, () -> speaker("groups/Group_1/playback", false).equals("PLAYBACK_STATE_PAUSED"));

        row(Devices.window, LIST, "android device (this device)").findViewById(R.id.device_info_join).performClick();
        await(20, () -> !Sonos.isActive() && HomeAudio.isConnectedToSelf() && Server.isConnected() && !Application.player().isMuted());
    }
}
