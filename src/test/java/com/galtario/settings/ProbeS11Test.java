package com.galtario.settings;

import com.galtario.iblib.Application;
import com.galtario.start.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProbeS11Test {
    @Test
    public void probe() throws Exception {
        SettingsScreen s = SettingsScreen.profile();
        int start = Application.log().size();
        for (org.robolectric.shadows.ShadowApplication.Wrapper w : org.robolectric.Shadows.shadowOf(s.main.getApplication()).getRegisteredReceivers()) if (w.intentFilter.hasAction(android.app.DownloadManager.ACTION_DOWNLOAD_COMPLETE)) System.out.println("PROBE recv " + w.broadcastPermission + " ctx=" + w.context + " app=" + s.main.getApplication());
        try { s.download(31, false); } catch (Throwable t) { System.out.println("PROBE fail " + t); }
        System.out.println("PROBE track " + Application.cache().getTrack(31L) + " q=" + Application.cache().queueCount());
        for (int i = start; i < Application.log().size(); i++) { String d = String.valueOf(Application.log().get(i).getData()); if (!d.contains("GET_STATE") && !d.contains("onMessage")) System.out.println("PROBELOG " + Application.log().get(i).getTag() + " " + d); }
    }
}
