/*
 * Defines the custom Cast message namespace and the command payloads exchanged over it, and
 * implements the Cast callback interface for messages that arrive on a channel.
 */
package com.galtario.iblib.chromecast;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;

public class CastChannel implements Cast.MessageReceivedCallback {
    public static final String TAG = "CastChannel";
    public static final String NAMESPACE = "urn:x-cast:com.galtario.cast.player.message";

    /**
     * Each command constant is a JSON string literal: outer quotes wrap an escaped object with a
     * single command field, so the payload is a quoted string, not a bare object.
     */
    public static final String STARTED = "\"{\\\"command\\\":\\\"started\\\"}\"";
    public static final String LOAD_START = "\"{\\\"command\\\":\\\"load_start\\\"}\"";
    public static final String LOAD_STOP = "\"{\\\"command\\\":\\\"load_stop\\\"}\"";
    public static final String STOP_CASTING = "\"{\\\"command\\\":\\\"stop_casting\\\"}\"";

    @Override
    public void onMessageReceived(CastDevice castDevice, String namespace, String message) {

    }
}
