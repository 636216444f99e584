/*
 * Stores the sleep timer as an absolute target time in preferences and derives the remaining
 * milliseconds from the clock. set stores the target and marks the timer active; update is polled
 * to stop playback once the target has passed or to pass the remaining time to the player; cancel
 * stores a target of zero. Helpers split milliseconds for display and convert hours and minutes
 * into milliseconds.
 */
package com.galtario.iblib;

import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.homeAudio.HomeAudio;

import java.util.Locale;

public class SleepTimer {

    public static final String TAG = "SleepTimer";

    /**
     * Held only in memory, so a past target left in preferences stops playback only if set was
     * called in this process.
     */
    private static boolean active = false;

    public static void set(Long target) {
        Application.preferences().setSleepTimerTarget(target);
        active = true;
    }

    public static boolean update() {
        long time = getTimeRemainingMS();
        // A player that was not muted is muted for the pause and unmuted after it; one already
        // muted stays muted.
        if(time < 0 && active) {
            Application.log().addPlayer(TAG, "sleep timer finished - resetting playback", DebugLogLevel.INFO);
            boolean muted = Application.player().isMuted();
            if(!muted)
                Application.player().setMuted(true);
            Application.player().pause(true);
            if(!muted)
                Application.player().setMuted(false);
            HomeAudio.setState(null, false);
            cancel();
            return true;
        }
        else if(time>0) {
            Application.player().setSleepTimer(time);
            return true;
        }
        // Reached when exactly zero remains, or when the target has passed while the timer is
        // inactive, as after cancel.
        return false;
    }

    public static void cancel() {
        // A target of zero makes the remaining time negative, so update returns false until set is
        // called again.
        Application.preferences().setSleepTimerTarget(0L);
        Application.player().setSleepTimer(0.0);
        active = false;
    }

    /**
     * Example: 3,725,000 ms gives 1 hour, 2 minutes and 5 seconds; hours wrap at 24.
     */
    public static int getSeconds(long ms) {
        return (int) (ms / 1000) % 60;
    }

    public static int getMinutes(long ms) {
        return (int) (ms / (1000 * 60)) % 60;
    }

    public static int getHours(long ms) {
        return (int) (ms / (1000 * 60 * 60)) % 24;
    }

    public static String getDisplayString() {
        Long time = getTimeRemainingMS();
        String s = "";

        // Hours are space-padded, so 3,725,000 ms shows as " 1:02:05"; a passed target gives
        // negative parts.
        if(getHours(time) > 0)
            s = String.format(Locale.getDefault(),"%2d:%02d:%02d", getHours(time), getMinutes(time), getSeconds(time));
        else if(getMinutes(time) > 0)
            s = String.format(Locale.getDefault(),"%02d:%02d", getMinutes(time), getSeconds(time));
        else
            s = String.format(Locale.getDefault(),"%02d", getSeconds(time));

        return s;
    }

    public static long getTimeRemainingMS() {
        Long target = Application.preferences().getSleepTimerTarget();
        Long diff = target - System.currentTimeMillis();

        return diff;
    }

    public static long getMs(int hours, int minutes) {
        // Long multipliers keep the arithmetic in long; getMs(1, 30) is 5,400 seconds, returned as
        // 5,400,000.
        long seconds = (hours * 3600L) + (minutes * 60L);
        return seconds * 1000;
    }

}
