package com.galtario.settings;

import com.galtario.R;
import com.galtario.StandInApplication;
import com.galtario.iblib.Application;
import com.galtario.start.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProbeS11Test {
    @Test
    public void probe() throws Exception {
        SettingsScreen s = SettingsScreen.profile().tap(R.id.settings_button).tap(R.id.settings_tab_playback_options_button);
        String session = Application.preferences().getDeviceSessionId();
        for (int i = 0; i < 10; i++) {
            Screens.idle(); Screens.runService();
            System.out.println("PROBE " + i + " " + session + " " + StandInApplication.server().sessions(Screens.EMAIL) + " conn=" + StandInApplication.server().isConnected(session) + " connected=" + Application.preferences().getConnectedSessionId());
            Thread.sleep(500);
        }
        for (int i = 0; i < Application.log().size(); i++) { String d = String.valueOf(Application.log().get(i).getData()); if (d.toLowerCase().contains("socket") || d.contains("PlayQueue") || d.contains("HomeAudio") || d.contains("onnect")|| d.contains("etwork")) System.out.println("PROBELOG " + Application.log().get(i).getTag() + " " + d); }
    }
}
