/*
 * Turns Cast status and reason codes into readable text for logging. getStatusDescription starts
 * from the library's name for the status code and appends the reason code that the CastContext
 * maps it to, rendered by getReasonCodeString.
 */
package com.galtario.iblib.chromecast;

import com.google.android.gms.cast.CastStatusCodes;
import com.google.android.gms.cast.framework.CastContext;
import com.galtario.iblib.Application;
import com.galtario.iblib.debug.DebugLogLevel;

public class CastStatus {
    public static final String TAG = "CastStatus";

    /**
     * The reason-code lookup can throw. The exception is logged as a warning and the status name
     * alone is returned, so callers always get a string back.
     */
    public static String getStatusDescription(CastContext castContext, int status) {
        String result = CastStatusCodes.getStatusCodeString(status);
        try {
            result += " reason code: " + getReasonCodeString(castContext.getCastReasonCodeForCastStatusCode(status));
        } catch (Exception e) {
            Application.log().addGeneral(TAG, "Unable to get cast reason code for cast status code " + e.getMessage(), DebugLogLevel.WARN);
        }
        return result;
    }

    /**
     * Maps reason codes 0 to 10 to fixed names, so 8 returns NETWORK_ERROR; any other value,
     * including a negative one, gives CODE NOT FOUND.
     */
    public static String getReasonCodeString(int reasonCode) {
        String result;
        switch (reasonCode) {
            case 10:
                result = "APPLICATION_LAUNCH_ERROR";
                break;
            case 9:
                result = "CASTING_ROUTE_CHANGED";
                break;
            case 8:
                result = "NETWORK_ERROR";
                break;
            case 7:
                result = "CAST_TIMEOUT";
                break;
            case 6:
                result = "CAST_SOCKET_ERROR";
                break;
            case 5:
                result = "SESSION_RESUME_FAILED";
                break;
            case 4:
                result = "SESSION_START_FAILED";
                break;
            case 3:
                result = "RECEIVER_APP_NOT_RUNNING";
                break;
            case 2:
                result = "CASTING_STOPPED";
                break;
            case 1:
                result = "CAST_INTERNAL_ERROR";
                break;
            case 0:
                result = "UNKNOWN_REASON";
                break;
            default:
                result = "CODE NOT FOUND";
                break;
        }
        return result;
    }
}
