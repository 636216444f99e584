package com.galtario.options;

import static org.junit.Assert.*;

import com.galtario.activities.MainActivity;
import com.galtario.iblib.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProbeTest {
    @Test
    public void probe() {
        long t = System.currentTimeMillis();
        MainActivity a = OptionsScreen.ada();
        System.out.println("PROBE login " + (System.currentTimeMillis() - t) + " db=" + Application.db().getLoaded() + " tracks=" + com.galtario.iblib.database.provider.JsonLookup.getLibraryTrackCount());
        assertNotNull(a);
    }
}
