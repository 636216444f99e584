package com.galtario.iblib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

/**
 *
 * Battery broadcast receiver to receive global broadcasts when the battery charge level and state changes, and to
 * forward these on to the provided listener.
 */
public class BatteryBroadcastReceiver extends BroadcastReceiver {

    /**
     * Listener for battery status events.
     */
    public interface BatteryListener {
        /**
         * Called when the battery level or state changes.
         * @param level battery percentage from 0 to 100
         * @param isCharging whether the device is plugged in
         */
        void onBatteryStatusChanged(int level, boolean isCharging);
    }

    /**
     * May be null, in which case battery events are dropped.
     */
    private BatteryListener batteryListener;

    public BatteryBroadcastReceiver(BatteryListener listener) {
        batteryListener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                // EXTRA_PLUGGED is 0 on battery power. A missing extra yields -1 and counts as
                // charging.
                boolean isCharging = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1) != 0;
                // For example, level 45 with scale 100 gives 45. If both extras are missing, -1 /
                // -1 gives 100.
                int percentage = (int)((float)level / (float)scale * 100f);
                if (batteryListener != null) {
                    batteryListener.onBatteryStatusChanged(percentage, isCharging);
                }
            }
        }
    }

}
