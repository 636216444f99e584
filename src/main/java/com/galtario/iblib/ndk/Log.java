package com.galtario.iblib.ndk;

import com.galtario.iblib.Application;
import com.galtario.iblib.debug.DebugLogLevel;

/**
 * Not android.util.Log. Messages go to the application's player log, tagged NDKLOG.
 */
public class Log {
    static public final String TAG = "NDKLOG";

    /**
     * Adds a warning to the application's player log.
     * @param warning : the warning message to log
     */
    public static void addWarning(String warning) {
        // Always logged at WARN, whatever the content.
        Application.log().addPlayer(TAG, warning, DebugLogLevel.WARN);
    }
}
