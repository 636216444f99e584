package com.galtario.library;

import android.provider.Settings;

import com.galtario.R;
import com.galtario.activities.MainActivity;
import com.galtario.start.Screens;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class L7ExploreTest {
    static void pause(long ms) throws Exception { long end = System.currentTimeMillis() + ms; while (System.currentTimeMillis() < end) { Screens.idle(); Thread.sleep(50); } }
    @Test
    public void explore() throws Exception {
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> { System.err.println("UNCAUGHT in " + t + " " + e); });
        Settings.Global.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Global.DEVICE_NAME, "Pixel");
        ActivityController<MainActivity> mc = Screens.loggedInMain();
        pause(4000);
        Screens.snap(mc.get(), "l7-home");
        TabLayout tabs = mc.get().findViewById(R.id.tabs);
        tabs.getTabAt(1).select();
        pause(3000);
        Screens.snap(mc.get(), "l7-library");
    }
}
