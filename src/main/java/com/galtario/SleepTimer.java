package com.galtario;

import com.galtario.iblib.Application;
import com.galtario.iblib.debug.DebugLogLevel;

import java.util.Locale;

public class SleepTimer {
    public static final String TAG = "SleepTimer";
    /**
     * Time of the last update; each call subtracts the time elapsed since then from the remaining
     * milliseconds.
     */
    private Long lastSleepUpdateTimer = System.currentTimeMillis();

    public interface SleepTimerCallback{
        void onPause();
    }

    /**
     * update the sleep timer if there is one active.
     */
    public boolean update(SleepTimerCallback callback) {
        if( Application.preferences().getSleepTimer() > 0 ) {
            // E.g. 60000 ms left and 1500 ms since the last call leaves 58500.
            Long sleepTimer = Application.preferences().getSleepTimer() - ( System.currentTimeMillis() - lastSleepUpdateTimer );
            lastSleepUpdateTimer = System.currentTimeMillis();
            // Pauses once and stores 0, so the next call takes the inactive branch and returns
            // false.
            if( sleepTimer <= 0 ) {
                Application.log().addPlayer(TAG, "sleep timer pause", DebugLogLevel.INFO);
                callback.onPause();
                sleepTimer = 0L;
            }

            Application.preferences().setSleepTimer( sleepTimer );
            Application.player().setSleepTimer( sleepTimer );
            return true;
        } else {
            // Kept current while inactive so idle time is not subtracted when a timer is later
            // set.
            lastSleepUpdateTimer = System.currentTimeMillis();
            return false;
        }
    }


    /**
     * Given the sleep timer, what is the seconds component of it?
     *
     * @return 0-59
     */
    public static int getSeconds() {
        return ( (int) ( Application.preferences().getSleepTimer() / 1000 ) % 60 );
    }

    /**
     * Given the sleep timer, what is the minutes component of it?
     *
     * @return 0-59
     */
    public static int getMinutes() {
        return ( (int) ( Application.preferences().getSleepTimer() / ( 60 * 1000 ) ) % 60 );
    }

    /**
     * Given the sleep timer, what is the hours component of it?
     *
     * @return 0-23.
     */
    public static int getHours() {
        // Hours wrap at 24, so a 25-hour timer shows 1.
        return ( (int) ( Application.preferences().getSleepTimer() / ( 60 * 60 * 1000 ) ) % 24 );
    }

    /**
     * Build a display string based on the sleep timer.
     *
     * @return String
     */
    public static String getDisplayString() {
        // Hours use %2d, padded with a space, while minutes and seconds are zero-padded.
        if( getHours() > 0 )
            return String.format( Locale.getDefault(), "%2d:%02d:%02d", getHours(), getMinutes(), getSeconds() );
        else if( getMinutes() > 0 ) {
            return String.format( Locale.getDefault(), "%02d:%02d", getMinutes(), getSeconds() );
        }
        return String.format( Locale.getDefault(), "%02d", getSeconds() );
    }

    /**
     * Convert hours, minutes to ms.
     *
     * @param hrs 0-24
     * @param min 0-60
     * @return Length of delay in Ms. (E.g. 8:30 is 30600000)
     */
    public static long getMs( int hrs, int min ) {
        // The long literals keep the arithmetic in long; 8 and 30 give (28800 + 1800) * 1000.
        return ( hrs * 60L * 60L + min * 60L ) * 1000L;
    }
}
