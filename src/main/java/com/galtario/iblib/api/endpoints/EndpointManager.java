/*
 * Chooses which set of service addresses the app talks to. The constructor builds one fixed live
 * set and one fixed dev set from the constants below. getEndpoints reads a shared preference on
 * every call: when it holds a base URL, it returns a set derived from that single server, and
 * otherwise the dev or live set according to the dev-mode flag. Static helpers pick a bundled HTML
 * page or web address for the current theme and night-mode settings.
 */
package com.galtario.iblib.api.endpoints;

import android.content.Context;

import com.galtario.iblib.Application;
import com.galtario.iblib.sharedPreferences.SharedPreferencesManager;
import com.galtario.iblib.util.SystemUtil;

import java.net.URI;

public class EndpointManager {

	public static final String TAG = "EndpointManager";

    /**
     * NTP hosts shared by the live and dev sets; the server-derived set replaces them with the
     * server's own host.
     */
    private static final String DEFAULT_NTP1 = "time.google.com";
    private static final String DEFAULT_NTP2 = "time1.google.com";
    private static final String DEFAULT_NTP3 = "time2.google.com";

    /**
     * Bundled asset pages; the static getters below pick one of each trio by theme first, then by
     * night mode.
     */
    public static final String PRIVACY_URL = "file:///android_asset/privacy.html";
    public static final String PRIVACY_URL_NIGHT = "file:///android_asset/privacy_night.html";
    public static final String PRIVACY_URL_BLACKOUT = "file:///android_asset/privacy_blackout.html";

    public static final String TERMS_URL = "file:///android_asset/terms.html";
    public static final String TERMS_URL_NIGHT = "file:///android_asset/terms_night.html";
    public static final String TERMS_URL_BLACKOUT = "file:///android_asset/terms_night_blackout.html";

    public static final String VERSION_HISTORY = "file:///android_asset/version_history.html";
    public static final String VERSION_HISTORY_NIGHT = "file:///android_asset/version_history_night.html";
    public static final String VERSION_HISTORY_BLACKOUT = "file:///android_asset/version_history_backout.html";

    /**
     * All three premium constants hold the same address, so getPremiumUrl returns the same string
     * whatever the theme.
     */
    public static final String PREMIUM_URL = "https://www.galtario.com/premium/detail.html";
    public static final String PREMIUM_URL_NIGHT = "https://www.galtario.com/premium/detail.html";
    public static final String PREMIUM_URL_BLACKOUT = "https://www.galtario.com/premium/detail.html";

    public static final String WEB_REGISTER_URL = "https://www.galtario.com/create/?s=android";
    public static final String SYNC_URL = "https://upload.galtario.com/";
    public static final String PLAYLIST_URL = "https://playlists.galtario.com/";
    public static final String HELP_URL = "file:///android_asset/faq.html";
    public static final String HELP_URL_NIGHT = "file:///android_asset/faq_night.html";
    public static final String HELP_URL_BLACKOUT = "file:///android_asset/faq_blackout.html";
    public static final String STATUS_URL = "https://status.galtario.com";
	/**
	 * Format template filled by position in Endpoints.getSonosLinkUrl: %1$s takes the client id
	 * and %2$s the base of the Sonos-facing service, to which /control/oauth/authorize is
	 * appended.
	 */
	public static final String SONOS_LINK_URL = "https://api.sonos.com/login/v3/oauth?client_id=%1$s&response_type=code&state=auth&scope=playback-control-all&redirect_uri=%2$s/control/oauth/authorize";

    /**
     * When this preference holds a base URL such as http://127.0.0.1:40123, every endpoint points
     * at that one server (the stand-in server in stubs/server) instead of the live or dev hosts.
     */
    public static final String SERVER_BASE_URL_PREFERENCE = "setting_server_base_url";

    /**
     * Built once in the constructor and returned as shared instances, so a setter called on either
     * changes it for every later caller.
     */
    private Endpoints liveEndpoints;
    private Endpoints devEndpoints;
    /**
     * Cache for the preference-driven set; serverBaseUrl is the trimmed base it was built from,
     * and both are touched only inside the synchronized getServerEndpoints.
     */
    private Endpoints serverEndpoints;
    private String serverBaseUrl;

    /**
     * Live defaults; the artwork value has no trailing slash because Endpoints.getArtwork appends
     * /artwork/ itself.
     */
    private static final String DEFAULT_LIVE_STREAMING = "https://streaming.galtario.com";
    private static final String DEFAULT_LIVE_ARTWORK = "https://artwork.galtario.com";
    private static final String DEFAULT_LIVE_API = "https://api.galtario.com/s/JSON/";
    private static final String DEFAULT_LIVE_PAYMENTS = "https://payments.galtario.com/";
	private static final String DEFAULT_LIVE_QUEUE = "wss://queue.galtario.com/ws";
    private static final String DEFAULT_LIVE_CHROMECAST_RECEIVER_ID = "D11D6703";
	private static final String DEFAULT_LIVE_LIBRARY = "https://library.galtario.com";
	private static final String DEFAULT_LIVE_PREMIUM = "https://www.galtario.com/premium";
    private static final String DEFAULT_LIVE_ARTWORK_UPLOAD = "https://artwork-upload.galtario.com/";
    private static final String DEFAULT_LIVE_SUGGESTION_ENGINE = "https://se.galtario.com";
    public static final String DEFAULT_LIVE_SONOS_SERVICE_ID = "310";
    public static final String DEFAULT_LIVE_SONOS_ENDPOINT = "https://api.ws.sonos.com/control/api/v1";
    public static final String DEFAULT_LIVE_SONOS_IB_ENDPOINT = "https://sonos.galtario.com";
    public static final String DEFAULT_LIVE_SONOS_CLIENT_ID = "3342d19c-fdac-40b1-be5d-9f79953f06c0";
    private static final String DEFAULT_LIVE_HELP_CENTER = "https://help.galtario.com/";
	private static final String DEFAULT_LIVE_OAUTH = "https://oauth.galtario.com/";

    private static final String DEFAULT_DEV_STREAMING = "https://streaming-dev.galtario.com";
    private static final String DEFAULT_DEV_ARTWORK = "https://artwork-dev.galtario.com";
    private static final String DEFAULT_DEV_API = "https://api-dev.galtario.com/s/JSON/";
    private static final String DEFAULT_DEV_PAYMENTS = "https://payments-dev.galtario.com/";
    private static final String DEFAULT_DEV_QUEUE = "wss://queue-dev.galtario.com/ws";
    private static final String DEFAULT_DEV_CHROMECAST_RECEIVER_ID = "4F3C9D9F";
	private static final String DEFAULT_DEV_LIBRARY = "https://library-dev.galtario.com";
	private static final String DEFAULT_DEV_PREMIUM = "https://www.galtario.com/premium";
    private static final String DEFAULT_DEV_ARTWORK_UPLOAD = "https://artwork-upload-dev.galtario.com/";
    private static final String DEFAULT_DEV_SUGGESTION_ENGINE = "https://se-dev.galtario.com";
    public static final String DEFAULT_DEV_SONOS_SERVICE_ID = "255";
    public static final String DEFAULT_DEV_SONOS_ENDPOINT = "https://api.ws.sonos.com/control/api/v1";
    public static final String DEFAULT_DEV_SONOS_IB_ENDPOINT = "https://sonos-dev2.galtario.com";
    public static final String DEFAULT_DEV_SONOS_CLIENT_ID = "b8e1532d-7c3d-45d0-ab9b-1759aa48345e";
    private static final String DEFAULT_DEV_HELP_CENTER = "https://help.galtario.com/";
	private static final String DEFAULT_DEV_OAUTH = "https://oauth-dev.galtario.com/";

    /**
     * The Endpoints constructor takes nineteen strings by position, so the argument order here
     * must match its parameter list exactly; two swapped values still compile but send traffic to
     * the wrong service.
     */
    public EndpointManager() {
        liveEndpoints = new Endpoints(
			DEFAULT_LIVE_STREAMING,
			DEFAULT_LIVE_ARTWORK,
			DEFAULT_LIVE_API,
			DEFAULT_LIVE_PAYMENTS,
			DEFAULT_LIVE_QUEUE,
			DEFAULT_LIVE_LIBRARY,
			DEFAULT_LIVE_PREMIUM,
			DEFAULT_LIVE_CHROMECAST_RECEIVER_ID,
			DEFAULT_NTP1,
            DEFAULT_NTP2,
            DEFAULT_NTP3,
            DEFAULT_LIVE_ARTWORK_UPLOAD,
            DEFAULT_LIVE_SUGGESTION_ENGINE,
            DEFAULT_LIVE_SONOS_SERVICE_ID,
            DEFAULT_LIVE_SONOS_ENDPOINT,
			DEFAULT_LIVE_SONOS_IB_ENDPOINT,
            DEFAULT_LIVE_SONOS_CLIENT_ID,
            DEFAULT_LIVE_HELP_CENTER,
			DEFAULT_LIVE_OAUTH
        );

        devEndpoints = new Endpoints(
			DEFAULT_DEV_STREAMING,
			DEFAULT_DEV_ARTWORK,
			DEFAULT_DEV_API,
			DEFAULT_DEV_PAYMENTS,
			DEFAULT_DEV_QUEUE,
			DEFAULT_DEV_LIBRARY,
			DEFAULT_DEV_PREMIUM,
			DEFAULT_DEV_CHROMECAST_RECEIVER_ID,
			DEFAULT_NTP1,
            DEFAULT_NTP2,
            DEFAULT_NTP3,
            DEFAULT_DEV_ARTWORK_UPLOAD,
            DEFAULT_DEV_SUGGESTION_ENGINE,
            DEFAULT_DEV_SONOS_SERVICE_ID,
            DEFAULT_DEV_SONOS_ENDPOINT,
			DEFAULT_DEV_SONOS_IB_ENDPOINT,
            DEFAULT_DEV_SONOS_CLIENT_ID,
            DEFAULT_DEV_HELP_CENTER,
			DEFAULT_DEV_OAUTH
        );
    }

    public Endpoints getEndpoints() {
        String base = Application.getContext().getSharedPreferences(SharedPreferencesManager.Preferences.NAME, Context.MODE_PRIVATE)
                .getString(SERVER_BASE_URL_PREFERENCE, "").replaceAll("/+$", "");
        if (!base.isEmpty()) {
            return getServerEndpoints(base);
        }
        if (Application.preferences().getDevMode()) {
            return devEndpoints;
        } else {
            return liveEndpoints;
        }
    }

    /**
     * The set for one base URL, built again only when the URL changes. NTP goes to the server's
     * host too, so no lookup leaves it.
     */
    private synchronized Endpoints getServerEndpoints(String base) {
        // Rebuilds only when the trimmed base differs from the cached one; a repeat call with the
        // same base returns the same object, so changes made through its setters last until the
        // base changes.
        if (!base.equals(serverBaseUrl)) {
            // URI.create throws IllegalArgumentException on a malformed base, and getHost yields
            // null when the string has no host part; that value then fills all three NTP entries.
            String host = URI.create(base).getHost();
            serverEndpoints = new Endpoints(base + "/stream", base, base + "/s/JSON/", base + "/payments/",
                    base.replaceFirst("^http", "ws") + "/ws", base + "/library", base + "/premium",
                    DEFAULT_LIVE_CHROMECAST_RECEIVER_ID, host, host, host, base + "/artwork-upload/", base + "/se",
                    DEFAULT_LIVE_SONOS_SERVICE_ID, base + "/sonos/control/api/v1", base + "/sonos-app",
                    DEFAULT_LIVE_SONOS_CLIENT_ID, base + "/help/", base + "/oauth/");
            // Recorded only after the new set exists, so an exception while building leaves the
            // previous cache in place.
            serverBaseUrl = base;
        }
        return serverEndpoints;
    }

    /**
     * Ignores both the server preference and dev mode.
     */
    public Endpoints getLiveEndpoints() {
        return liveEndpoints;
    }

    // Theme 1 is the blackout theme
    public static String getPrivacyUrl() {
        // The blackout check comes first, so theme 1 gets the blackout page even when night mode
        // is also on.
        if (Application.preferences().getTheme().equals(1)) {
            return PRIVACY_URL_BLACKOUT;
        } else if (isNightMode()) {
            return PRIVACY_URL_NIGHT;
        } else {
            return PRIVACY_URL;
        }
    }

    public static String getTermsUrl() {
        if (Application.preferences().getTheme().equals(1)) {
            return TERMS_URL_BLACKOUT;
        } else if (isNightMode()) {
            return TERMS_URL_NIGHT;
        } else {
            return TERMS_URL;
        }
    }

    public static String getPremiumUrl() {
        if (Application.preferences().getTheme().equals(1)) {
            return PREMIUM_URL_BLACKOUT;
        } else if (isNightMode()) {
            return PREMIUM_URL_NIGHT;
        } else {
            return PREMIUM_URL;
        }
    }

    /**
     * Same precedence as getPrivacyUrl: theme 1, then night mode, then the default page.
     */
    public static String getVersionHistoryUrl() {
        if (Application.preferences().getTheme().equals(1)) {
            return VERSION_HISTORY_BLACKOUT;
        } else if (isNightMode()) {
            return VERSION_HISTORY_NIGHT;
        } else {
            return VERSION_HISTORY;
        }
    }

    // Night mode -1 follows the system setting, 2 forces night
    private static boolean isNightMode() {
        // Any stored value other than -1 and 2 means day mode here; -1 defers to
        // SystemUtil.isNightMode.
        if (Application.preferences().getNightMode().equals(-1)) {
            return SystemUtil.isNightMode();
        } else {
            return Application.preferences().getNightMode().equals(2);
        }
    }
}
