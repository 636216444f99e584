package com.galtario.devices;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.galtario.iblib.homeAudio.socket.Server;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ProbeD10Test {
    @Test
    public void probe() {
        long t0 = System.currentTimeMillis();
        Server.getListener().setLastSeen();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(65));
        System.out.println("D10 clock test-code delta=" + (System.currentTimeMillis() - t0) + " seen=" + Server.getListener().hasBeenSeen());
    }
}
