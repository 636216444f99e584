/*
 * Starts and stops process-wide services, which are ProxyServer and the HomeAudio joining flag.
 * One static flag guards both methods, so repeat start calls do nothing and a stop without a prior
 * start only logs a warning. Application.log() must be ready before either method is called.
 */
package com.galtario.iblib;

import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.homeAudio.HomeAudio;
import com.galtario.iblib.streamingBuffer.ProxyServer;

public class Core {

    public static final String TAG = "Core";

    private static boolean isStarted = false;

    public static void start() {
        if (!isStarted) {
            Application.log().addGeneral(
                    TAG,
                    "Starting CORE services",
                    DebugLogLevel.INFO);

            isStarted = true;
            ProxyServer.start();
            HomeAudio.setIsJoining(false);
        }
    }

    public static void stop() {
        if (isStarted) {
            Application.log().addGeneral(
                    TAG,
                    "Stopping CORE services",
                    DebugLogLevel.INFO);
            isStarted = false;
            // stop resets the flag, so a later start runs ProxyServer.start again; the HomeAudio
            // flag is only set on start.
            ProxyServer.stop();
        } else {
            Application.log().addGeneral(
                    TAG,
                    "CORE services already stopped",
                    DebugLogLevel.WARN);
        }
    }
}
