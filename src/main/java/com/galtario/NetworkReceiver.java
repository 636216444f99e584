/*
 * Tracks network availability from connectivity broadcasts and reacts when the network comes up.
 * Each broadcast updates the no-connectivity flag; when the intent also carries network info, the
 * detailed state is recorded and, if connected, the receiver logs details, clears the queue or
 * restarts downloads, and stops the cache and server if data is blocked. Every broadcast with
 * network info then sends a local media command announcing the connectivity change, whether or not
 * the network is connected.
 */
package com.galtario;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.galtario.iblib.Application;
import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.homeAudio.socket.Server;
import com.galtario.iblib.types.MediaCommandType;
import com.galtario.iblib.util.SystemUtil;

public class NetworkReceiver extends BroadcastReceiver {

    public final static String TAG = "NetworkReceiver";
    /**
     * Reset on every broadcast from its extra, defaulting to false when the extra is absent;
     * isConnected simply inverts it.
     */
    private boolean noConnectivity = false;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Static, so all instances and callers of getDetailedState share one value; it reads CONNECTED
     * until a broadcast with network info arrives.
     */
    private static DetailedState detailedState = DetailedState.CONNECTED;

    public NetworkReceiver() {
        // The no-arg constructor has no Context, so the local broadcast manager is taken from the
        // application's global context.
        localBroadcastManager= LocalBroadcastManager.getInstance(Application.getContext());
    }


    public boolean noConnectivity() {
        return noConnectivity;
    }

    /**
     * state is CONNECTED, DISCONNECTED, CONNECTING, DISCONNECTING
     */
    public static DetailedState getDetailedState() {
        return detailedState;
    }

    public boolean isConnected() {
        return !noConnectivity;
    }


    @Override
    public void onReceive( Context context, Intent intent ) {
        NetworkInfo info = intent.getParcelableExtra( WifiManager.EXTRA_NETWORK_INFO );
        // Set before the null check, so even broadcasts without network info update it.
        noConnectivity = intent.getBooleanExtra( ConnectivityManager.EXTRA_NO_CONNECTIVITY, false );
        // Without network info, the detailed state is left as it was and no local command is sent.
        if ( info != null ) {

            detailedState = info.getDetailedState();

            if( info.getDetailedState() == DetailedState.CONNECTED ) {

                Application.log().addNetwork(TAG, "Network has become available: " +info+ " IP "+ (SystemUtil.getIPAddress(true))
                        , DebugLogLevel.WARN );
                SystemUtil.debugNetwork();

                // In streaming-only mode the queue is cleared; otherwise downloads are restarted
                // on reconnect.
                if( Application.preferences().getStreamingOnly()){
                    Application.cache().clearQueue();
                }
                else{
                    Application.cache().attemptDownloadRestart();
                }
                // WiFi details are only logged; a missing manager or connection info just skips
                // the log.
                if( ConnectivityManager.TYPE_WIFI == info.getType()) {
                    WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService( Context.WIFI_SERVICE );
                    if( wifiManager != null ) {
                        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                        if( wifiInfo != null )
                            Application.log().addNetwork(TAG, "WiFi: "+wifiInfo , DebugLogLevel.WARN );
                    }
                }

                // If data is being blocked (restricted data on a metered connection), stop network services.
                if( SystemUtil.isBlockingData()) {
                    Application.log().addGeneral( TAG, "stopping network services, restricted data and metered connection", DebugLogLevel.WARN );
                    // Runs after the download restart above, so a blocked connection ends with the
                    // cache stopped and the server closed.
                    Application.cache().stop( true );
                    Server.close();
                }
            } else {
                Application.log().addNetwork(TAG, "Network is not available: " + info, DebugLogLevel.WARN );
            }

            // Listeners get only the command type, not the state, and can read it from
            // getDetailedState.
            Intent message = new Intent( "com.galtario.iblib.media.command" );
            message.putExtra( "com.galtario.iblib.media.command.type", MediaCommandType.NETWORK_CONNECTIVITY_CHANGE );
            localBroadcastManager.sendBroadcast( message );

        }
    }
}
