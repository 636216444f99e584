/*
 * Watches battery broadcasts for an activity and logs the charging state and charge percentage
 * when either changes. register creates a BatteryBroadcastReceiver whose callback updates the
 * static plugged and percent fields, and unregister detaches it from the same activity.
 */
package com.galtario.iblib;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;

import com.galtario.iblib.debug.DebugLogLevel;

import java.util.Locale;

public class BatteryUsage
{
    public static final String TAG = "BatteryUsage";

    private BatteryBroadcastReceiver batteryBroadcastReceiver;

    /**
     * Static, so every BatteryUsage instance shares and updates the last reading; both fields are
     * null until the first broadcast.
     */
    private static Boolean plugged;
    private static Integer percent;

    /**
     * Before any reading, %b prints false and %d prints null. Plugged true and percent 42 give
     * "battery - charging true - 42%".
     */
    public static String getDebug() {
        return String.format(
                Locale.getDefault(),
                "battery - charging %b - %d%%",
                plugged,
                percent
        );
    }

    public void register(Activity context) {
        if (context == null) {
            Application.log().addGeneral(
                TAG,
                "Unable to start battery monitor - null activity",
                DebugLogLevel.WARN);
            return;
        }

        this.batteryBroadcastReceiver = new BatteryBroadcastReceiver((level, isPlugged) -> {

            // The null checks come first because the comparisons after them unbox plugged and
            // percent. A repeat broadcast with the same values changes nothing and logs nothing.
            if (
                plugged == null ||
                isPlugged != plugged ||
                percent == null ||
                level != percent
            ) {
                plugged = isPlugged;
                percent = level;

                //only log if battery is below 90%
                if (percent < 90) {
                    Application.log().addGeneral(
                            TAG,
                            getDebug(),
                            DebugLogLevel.INFO
                    );
                }
            }

        });
        IntentFilter batteryChangedFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        context.registerReceiver(batteryBroadcastReceiver, batteryChangedFilter);
    }

    public void unregister(Activity context) {
        if (batteryBroadcastReceiver != null && context != null) {
            try {
                context.unregisterReceiver(batteryBroadcastReceiver);
            } catch (Exception ex) {
                Application.log().addGeneral(
                        TAG,
                        "Unable unregister battery activity",
                        DebugLogLevel.WARN);
            }
        }
    }
}
