/*
 * Tracks the device's current internet connection in public static fields that other code reads
 * directly. register stores a listener, subscribes a callback for networks with the internet
 * capability and runs a first refresh. Each callback event starts a NetworkConnectivityTask that
 * re-reads the active network in the background and rewrites the metered flag, restriction label,
 * connected, Wi-Fi and cellular flags, IPv4 address and display name. When the task finishes, the
 * listener is called only if the connected flag differs from its value when the task was created.
 * unregister drops the callback and clears the connected flag.
 */
package com.galtario.iblib;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.util.AsyncExecutor;

import java.net.Inet4Address;
import java.net.InetAddress;

public class NetworkConnectivity {

    public static final String TAG = "NetworkConnectivity";

    /**
     * Snapshot of the active network, shared by every instance and overwritten by each refresh
     * task; HAS_WIFI reads true until the first refresh has run.
     */
    public static String IP = "";
    public static String DISPLAY_NAME = "";
    public static boolean HAS_WIFI     = true;
    public static boolean HAS_CELL     = false;
    public static boolean IS_CONNECTED = false;
    public static boolean IS_METERED   = false;
    /**
     * "N/A" when the active network is not metered, otherwise one of three labels taken from the
     * background restriction status; a status outside those three leaves the previous label in
     * place.
     */
    public static String DATA_RESTRICTION = "N/A";

    /**
     * Set by register; both the callback and the task read it, so no refresh may run before
     * register.
     */
    ConnectivityManager connectivityManager;
    /**
     * A non-null listener marks this instance as registered, which makes further register calls
     * return early.
     */
    private NetworkConnectivityListener listener;

    public interface NetworkConnectivityListener {
        void onChange(boolean connected);
    }

    public NetworkConnectivity() {

    }

    /**
     * getNetworkCapabilities returns null for a network the system no longer knows, which is
     * common in onLost, so null is logged as N/A.
     */
    private String networkCapabilitiesDebug(NetworkCapabilities capabilities) {
        if(capabilities == null)
            return "N/A";

        return capabilities.toString();
    }

    /**
     * The request matches any network with the internet capability, and the trailing refresh fills
     * the static fields without waiting for the first callback.
     */
    public void register(Context context, NetworkConnectivityListener connectivityListener) {
        if (listener != null) {
            return;
        }
        listener = connectivityListener;
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkRequest networkRequest = new NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build();

        connectivityManager.registerNetworkCallback(networkRequest, networkCallback);

        setCapabilityState();
    }

    /**
     * unregisterNetworkCallback throws for a callback that is not registered, so the failure is
     * logged rather than passed on.
     */
    public void unregister() {
        if(connectivityManager != null) {
            try {
                connectivityManager.unregisterNetworkCallback(networkCallback);
            }
            catch (Exception e) {
                Application.log().addGeneral(TAG, "Unable to unregister network callback: " + e.getMessage(), DebugLogLevel.ERROR);
            }
        }
        // Cleared without notifying the listener, so the next refresh that finds a connection sees
        // false as the previous value and reports a change.
        IS_CONNECTED = false;
    }

    /**
     * Every event triggers a full refresh of the active network instead of using the network
     * passed in, because the default network may differ from the one the event concerns.
     */
    private final ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
        @Override
        public void onAvailable(Network network) {
            Application.log().addNetwork(TAG, "Network has become available: " + networkCapabilitiesDebug(connectivityManager.getNetworkCapabilities(network)), DebugLogLevel.INFO);
            setCapabilityState();
        }

        @Override
        public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
            // Capability changes, such as validation, also trigger a refresh.
            super.onCapabilitiesChanged(network, networkCapabilities);
            setCapabilityState();
        }

        @Override
        public void onLost(Network network) {
            Application.log().addNetwork(TAG, "Network is not available: " + networkCapabilitiesDebug(connectivityManager.getNetworkCapabilities(network)), DebugLogLevel.INFO);
            setCapabilityState();
        }

        @Override
        public void onUnavailable() {
            super.onUnavailable();
            Application.log().addNetwork(TAG, "Network is not available", DebugLogLevel.INFO);
            setCapabilityState();
        }
    };

    /**
     * Each call starts a separate task, and the task captures the connected flag in its
     * constructor here, not when its background work begins.
     */
    private void setCapabilityState() {
        new NetworkConnectivityTask().execute();
    }

    public class NetworkConnectivityTask extends AsyncExecutor {

        boolean previousIsConnected;

        public NetworkConnectivityTask() {
            previousIsConnected = IS_CONNECTED;
        }

        @Override
        public void doInBackground() {
            // The default network is read here, not the network from the callback that triggered
            // this refresh.
            Network network = connectivityManager.getActiveNetwork();
            NetworkCapabilities capabilities = null;
            NetworkInfo activeNetworkInfo = null;

            if(network == null) {
                Application.log().addNetwork(TAG, "No active network", DebugLogLevel.WARN);
            }
            else {
                capabilities = connectivityManager.getNetworkCapabilities(network);
                if(capabilities == null) {
                    Application.log().addNetwork(TAG, "Network capabilities NULL", DebugLogLevel.WARN);
                }
                activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            }

            // Read even when there is no active network, so the restriction label is updated
            // either way.
            IS_METERED = connectivityManager.isActiveNetworkMetered();
            if(IS_METERED) {
                // Data restriction mode
                int status = connectivityManager.getRestrictBackgroundStatus();
                switch (status) {
                    case ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED:
                        DATA_RESTRICTION = "Blocked";
                        break;
                    case ConnectivityManager.RESTRICT_BACKGROUND_STATUS_WHITELISTED:
                        DATA_RESTRICTION = "Whitelisted";
                        break;
                    case ConnectivityManager.RESTRICT_BACKGROUND_STATUS_DISABLED:
                        DATA_RESTRICTION = "Data saver disabled";
                        break;
                }
            }
            else {
                DATA_RESTRICTION = "N/A";
            }

            // All three lookups must succeed; if any is null, every connection field is reset
            // together below.
            if(network != null && capabilities != null && activeNetworkInfo != null) {

                // Connecting counts as connected, since the legacy NetworkInfo state is used here
                // and not the validated capability.
                IS_CONNECTED = activeNetworkInfo.isConnectedOrConnecting();
                // Both flags require a validated network, so a Wi-Fi network without working
                // internet leaves HAS_WIFI false while IS_CONNECTED can still be true.
                HAS_WIFI     = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
                HAS_CELL     = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);

                try {
                    LinkProperties linkProperties = connectivityManager.getLinkProperties(network);
                    // When link properties are null, IP keeps the value from the previous refresh.
                    if(linkProperties != null) {
                        // The last non-loopback IPv4 address wins and IPv6 addresses are skipped.
                        // If none is found, IP is cleared.
                        String ip = "";
                        for(LinkAddress addr : linkProperties.getLinkAddresses()) {
                            InetAddress address = addr.getAddress();
                            if (!address.isLoopbackAddress()) {
                                if (address instanceof Inet4Address) {
                                    String ip4 = address.getHostAddress();
                                    ip = ip4;
                                }
                            }
                        }
                        IP = ip;
                    }
                } catch(Exception ex) {
                    IP = "";
                    Application.log().addNetwork(TAG, "Unable to find IP: " + ex.getMessage(), DebugLogLevel.ERROR);
                }

                try {
                    // Wi-Fi wins when both flags are set; when neither is set, DISPLAY_NAME keeps
                    // its previous value.
                    if (HAS_WIFI) {
                        WifiManager wifiManager = (WifiManager) Application.getContext().getSystemService(Context.WIFI_SERVICE);
                        DISPLAY_NAME = wifiManager.getConnectionInfo().getSSID();
                    } else if (HAS_CELL) {
                        TelephonyManager telephonyManager = ((TelephonyManager) Application.getContext().getSystemService(Context.TELEPHONY_SERVICE));
                        DISPLAY_NAME = telephonyManager.getNetworkOperatorName();
                    }
                } catch(Exception ex) {
                    DISPLAY_NAME = "";
                    Application.log().addNetwork(TAG, "Unable to find display name: " + ex.getMessage(), DebugLogLevel.ERROR);
                }
            }
            else {
                IS_CONNECTED = false;
                HAS_WIFI = false;
                HAS_CELL = false;
                IP = "";
                DISPLAY_NAME = "";
            }
        }

        @Override
        public void onPostExecute() {
            super.onPostExecute();

            // Only a change in the connected flag notifies the listener; for example, moving from
            // Wi-Fi to cellular while staying connected updates the fields but calls nothing.
            if(previousIsConnected != IS_CONNECTED) {
                Application.log().addNetwork(TAG, "Network capabilities WIFI: " + HAS_WIFI + " CELL: " + HAS_CELL + " CONNECTED " + IS_CONNECTED, DebugLogLevel.INFO);
                if(listener != null)
                    listener.onChange(IS_CONNECTED);
            }
        }
    }
}
