/*
 * Gives a clock synchronized over NTP. init logs and starts a background task that initializes the
 * TrueTime library against three NTP hosts from the app's endpoint configuration. getTime reads
 * that clock. Until the task has succeeded, or if it logged an IOException, getTime uses the
 * device clock.
 */
package com.galtario.iblib.util;

import android.os.AsyncTask;

import com.galtario.iblib.Application;
import com.galtario.iblib.debug.DebugLogLevel;
import com.instacart.library.truetime.TrueTime;

import java.io.IOException;

public class TrueTimeUtil {

    public static String TAG = "TrueTimeUtil";

    public static void init() {

        Application.log().addGeneral(TAG, "Starting NTP", DebugLogLevel.INFO);

        TimeBuilder builder = new TimeBuilder();
        builder.execute();
    }

    public static long getTime(){
        long time = 0;
        try {
            // Any exception from TrueTime is caught and logged, and the device's
            // System.currentTimeMillis() is used instead, so callers always get an
            // epoch-millisecond value.
            time = TrueTime.now().getTime();
        }catch (Exception e){
            Application.log().addGeneral(TAG, "Using system time; unable to load true time: " + e.getMessage(), DebugLogLevel.WARN);
            time = System.currentTimeMillis();
        }
        return time;
    }

    public static class TimeBuilder extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Runs in doInBackground because initialize does blocking network I/O. The
                // connection timeout is 5,000 ms per attempt.
                TrueTime.build()
                        .withConnectionTimeout(5_000)
                        .withRootDelayMax(500f)
                        .withNtpHost(Application.api().getEndpointManager().getEndpoints().getNtp1())
                        .withNtpHost(Application.api().getEndpointManager().getEndpoints().getNtp2())
                        .withNtpHost(Application.api().getEndpointManager().getEndpoints().getNtp3())
                        .initialize();

            } catch (IOException e) {
                Application.log().addGeneral(TAG, "NTP: " + e.getMessage(), DebugLogLevel.WARN);
            }
            return null;
        }
    }
}
