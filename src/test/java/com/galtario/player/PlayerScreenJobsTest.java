package com.galtario.player;

import static org.junit.Assert.assertNotNull;

import com.galtario.activities.MainActivity;
import com.galtario.start.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlayerScreenJobsTest {

    @Test
    public void probe() {
        MainActivity main = Screens.loggedInMain().get();
        assertNotNull(main);
    }
}
