/*
 * Holds one environment's service addresses and builds streaming track URLs from them.
 * EndpointManager creates the instances and hands them out shared, so the public setters change
 * the addresses every caller sees. A few getters add to the stored value: artwork gains a fixed
 * path, premium gains a random query, and the Sonos link is formatted from two fields. The static
 * generateTrackUrl picks a quality path from user settings, prefixes the current streaming base,
 * appends auth query parameters and may point the result at a local streaming server.
 */
package com.galtario.iblib.api.endpoints;

import android.net.Uri;

import com.galtario.iblib.Application;
import com.galtario.iblib.NetworkConnectivity;
import com.galtario.iblib.api.Api;
import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.oAuth.OAuth;
import com.galtario.iblib.util.SystemUtil;

import java.util.Locale;
import java.util.Random;

public class Endpoints {
    public static final String TAG = "Endpoints";

    /**
     * Address that generateTrackUrl puts in place of the streaming base for plain phone streams.
     */
    public static final String LOCAL_STREAMING_SERVER_IP = "127.0.0.1";
    public static final int LOCAL_STREAMING_SERVER_PORT = 9069;

    private String streaming;
    private String artwork;
    private String api;
    private String payments;
	private String queue;
	private String library;
	private String premium;
    private String chromecastReceiverId;
    private String ntp1;
    private String ntp2;
    private String ntp3;
    private String artworkUpload;
    private String suggestionEngine;
    private String sonosServiceId;
    private String sonosEndpoint;
    private String sonosIBEndpoint;
    private String sonosClientId;
    private String helpCenter;
	private String oauth;

    /**
     * Used only by getPremium; each instance has its own generator.
     */
    private Random random;

	/**
	 * Package-private, so only code in this package, such as EndpointManager, creates instances.
	 */
	Endpoints(
        String streaming,
        String artwork,
        String api,
        String payments,
        String queue,
        String library,
        String premium,
        String chromecastReceiverId,
        String ntp1,
        String ntp2,
        String ntp3,
        String artworkUpload,
        String suggestionEngine,
        String sonosServiceId,
        String sonosEndpoint,
		String sonosIBEndpoint,
        String sonosClientId,
        String helpCenter,
		String oauth
    ) {
        this.streaming = streaming;
        this.artwork = artwork;
        this.api = api;
        this.payments = payments;
		this.queue = queue;
		this.library = library;
		this.premium = premium;
        this.chromecastReceiverId = chromecastReceiverId;
        this.ntp1 = ntp1;
        this.ntp2 = ntp2;
        this.ntp3 = ntp3;
        this.artworkUpload = artworkUpload;
        this.suggestionEngine = suggestionEngine;
        this.sonosServiceId = sonosServiceId;
        this.sonosEndpoint = sonosEndpoint;
		this.sonosIBEndpoint = sonosIBEndpoint;
        this.sonosClientId = sonosClientId;
        this.helpCenter = helpCenter;
		this.oauth = oauth;

        random = new Random();
    }

    public String getStreaming() {
        return streaming;
    }

    public void setStreaming(String streaming) {
        this.streaming = streaming;
    }

    public String getArtwork() {
        return artwork + "/artwork/";
    }

    public void setArtwork(String artwork) {
        this.artwork = artwork;
    }

    public String getApi() {
        return api;
    }

    void setApi(String api) {
        this.api = api;
    }

    public String getPayments() {
        return payments;
    }

    public String getQueue() {
        return queue;
    }

    void setQueue(String queue) {
        this.queue = queue;
    }

    public String getLibrary() {
        return library;
    }

    void setLibrary(String library) {
        this.library = library;
    }

    public String getPremium() {
        return premium + "?" + random.nextInt(9999);
    }

    public void setPremium(String premium) {
        this.premium = premium;
    }

    public String getChromecastReceiverId() {
        return chromecastReceiverId;
    }

    public void setChromecastReceiverId(String chromecastReceiverId) { this.chromecastReceiverId = chromecastReceiverId; }

    public String getNtp1() {
        return ntp1;
    }

    public void setNtp1(String ntp1) { this.ntp1 = ntp1; }

    public String getNtp2() { return ntp2; }

    public void setNtp2(String ntp2) {
        this.ntp2 = ntp2;
    }

    public String getNtp3() {
        return ntp3;
    }

    public void setNtp3(String ntp3) {
        this.ntp3 = ntp3;
    }

    public String getArtworkUpload() {
        return artworkUpload;
    }

    public void setArtworkUpload(String artworkUpload) {
        this.artworkUpload = artworkUpload;
    }

    public String getSuggestionEngine() {
        return suggestionEngine;
    }

    public void setSuggestionEngine(String suggestionEngine) {
        this.suggestionEngine = suggestionEngine;
    }

    public String getSonosServiceId() { return sonosServiceId; }

    public void setSonosServiceId(String sonosServiceId) { this.sonosServiceId = sonosServiceId; }

    public String getSonosEndpoint() {
        return sonosEndpoint;
    }

    public void setSonosEndpoint(String sonosEndpoint) {
        this.sonosEndpoint = sonosEndpoint;
    }

    public String getSonosClientId() {
        return sonosClientId;
    }

    public String getSonosIBEndpoint() { return sonosIBEndpoint; }

    public void setSonosIBEndpoint(String sonosIBEndpoint) { this.sonosIBEndpoint = sonosIBEndpoint; }

    public String getSonosLinkUrl() {
        return String.format(
				Locale.getDefault(),
				EndpointManager.SONOS_LINK_URL, getSonosClientId(), getSonosIBEndpoint()
		);
    }

    /**
     * 0 selects the original file: 0 gives /orig and 320 gives /320.
     */
    private static String getQualityUrl(int kbps) {
        if (kbps == 0) {
            return "/orig";
        } else {
            return "/" + kbps;
        }
    }

    public String getHelpCenter() { return helpCenter; }

    public String getOAuth() { return oauth; }

    public static String generateTrackUrl(String url, Long fileId, boolean sonos, boolean useOrigQuality, boolean tv) {
        String finalUrl = "";

		try {
			// Keeps everything after the first four characters of url, e.g. abcd/x/y gives /x/y; a
			// null url or one shorter than four characters throws and ends in the catch below.
			String fileQualityUrls = url.substring(4);

			// Decided from the arguments alone, before any quality is chosen; it reads the tv
			// argument rather than SystemUtil.isTVDevice, so on a TV device a call with tv false
			// can still be routed locally.
			boolean artLocal = !sonos && !tv && !useOrigQuality;

			// Quality precedence: TV (argument or device) uses the other-KBPS setting, then
			// original quality when not for Sonos, and otherwise the Wi-Fi or cellular streaming
			// setting chosen by NetworkConnectivity.HAS_WIFI.
			if (tv || SystemUtil.isTVDevice()) {
			    fileQualityUrls = getQualityUrl(Application.preferences().getOtherKBPS()) + fileQualityUrls;
            } else if (useOrigQuality && !sonos) {
                fileQualityUrls = getQualityUrl(Application.preferences().getKBPS()) + fileQualityUrls;
            } else {
                if (NetworkConnectivity.HAS_WIFI) {
                    fileQualityUrls = getQualityUrl(Application.preferences().getKBPSStreamingWifi()) + fileQualityUrls;
                } else {
                    fileQualityUrls = getQualityUrl(Application.preferences().getKBPSStreamingCell()) + fileQualityUrls;
                }
            }

			// getEndpoints is called here, so the server preference and dev mode decide the
			// streaming host.
			finalUrl = Application.api().getEndpointManager().getEndpoints().getStreaming() +
						fileQualityUrls +
						generatePlayUrlAddition(fileId);

			// Plain streams are served through the local streaming server
			if (artLocal) {
				finalUrl = finalUrl.replace(Application.api().getEndpointManager().getEndpoints().getStreaming(), "http://" + LOCAL_STREAMING_SERVER_IP + ":" + LOCAL_STREAMING_SERVER_PORT);
			}
		} catch (Exception e) {
			// Any exception is logged with the track id and url, and callers get an empty string
			// instead of an exception.
			Application.log().addGeneral(TAG, "Unable to set KBPS for trackId: " + fileId + " url: " + url + " error: " + e.getMessage(), DebugLogLevel.ERROR);
			return "";
		}

        return finalUrl;
    }

    private static String generatePlayUrlAddition(Long trackId) {
		// Uses the OAuth token when OAuth.hasOAuth reports one, and the user token otherwise.
		String token = OAuth.hasOAuth() ? Application.preferences().getOAuthToken() : Application.preferences().getUserToken();

        // Expires carries the current time in milliseconds. The token and ids are concatenated as
        // they are, so a null fileId prints as null, and only the client agent is URL-encoded.
        return "?Expires=" + System.currentTimeMillis() +
                "&Signature=" + token +
                "&file_id=" + trackId +
                "&user_id=" + Application.preferences().getUserId() +
                "&platform=" + Api.getClient() +
                "&version=" + Uri.encode(Application.getClientAgent());
    }
}
