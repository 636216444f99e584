/*
 * Supplies the current time from a Kronos NTP clock that syncs in the background against one
 * server taken from the API endpoints, and uses the device clock until a sync has succeeded.
 */
package com.galtario.iblib.util;

import android.content.Context;

import com.galtario.iblib.Application;
import com.galtario.iblib.debug.DebugLogLevel;
import com.lyft.kronos.AndroidClockFactory;
import com.lyft.kronos.KronosClock;
import com.lyft.kronos.SyncListener;

import java.util.ArrayList;
import java.util.List;

public class KronosUtil {
    public static final String TAG = "KronosUtil";

    public KronosClock kronosClock;

    public KronosUtil(Context context) {

        List<String> serverList = new ArrayList<>();
        serverList.add(Application.api().getEndpointManager().getEndpoints().getNtp1());

        kronosClock = AndroidClockFactory.createKronosClock(context, new SyncListener() {
            @Override
            public void onStartSync(String host) {
                Application.log().addGeneral(TAG, "Starting Kronos sync", DebugLogLevel.INFO);
            }

            @Override
            public void onSuccess(long offset, long responseDuration) {
                Application.log().addGeneral(TAG, "Kronos sync completed", DebugLogLevel.INFO);
                // hasSynced is static and volatile because this callback may run on another
                // thread. Once set, it switches every instance to the synced clock, and nothing
                // here clears it.
                hasSynced = true;
            }

            @Override
            public void onError(String host, Throwable throwable) {
                Application.log().addGeneral(TAG, "Unable to sync Kronos: " + host, DebugLogLevel.WARN);
            }
        }, serverList, 5000L);

        kronosClock.syncInBackground();
    }

    public static volatile boolean hasSynced;

    public Long getTimeMS() {
        if (hasSynced) {
            return kronosClock.getCurrentTimeMs();
        }
        else
        {
            return System.currentTimeMillis();
        }
    }

    public Long getTime() {
        // Integer division truncates, so 12999 ms becomes 12 s.
        return getTimeMS() / 1000L;
    }
}
