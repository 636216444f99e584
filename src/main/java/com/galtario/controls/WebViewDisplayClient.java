/*
 * Routes links tapped inside a WebView: mail, phone and most web links are handed to other apps
 * through intents, and anything not handled is loaded by the WebView itself. processUri returns
 * true when it took the link, which stops the WebView from loading it.
 */
package com.galtario.controls;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.galtario.iblib.Application;
import com.galtario.iblib.debug.DebugLogLevel;

public class WebViewDisplayClient extends WebViewClient {

    public static final String TAG = "WebViewDisplayClient";
    /**
     * Matched as a substring of the tapped URL rather than as an exact address.
     */
    public static final String GOOGLE_STORE_LINK = "https://play.google.com/store/apps/details?id=com.iBroadcast";

    @Override
    public boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request) {

        if (processUri(request.getUrl())) {
            return true;
        }

        return super.shouldOverrideUrlLoading(view, request);
    }

    /**
     * Starting from the application context needs FLAG_ACTIVITY_NEW_TASK, because that context is
     * not an activity.
     */
    private boolean processUri(Uri uri) {

        if (uri.toString().startsWith("mailto:")) {
            try {
                Intent i = new Intent(Intent.ACTION_SENDTO, uri);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Application.getContext().startActivity(i);
            } catch (Exception e) {
                Application.log().addGeneral(TAG, "Unable to find mail client for mailto: " + e.getMessage(), DebugLogLevel.WARN);
            }
            return true;
        }

        if (uri.toString().startsWith("tel:")) {
            try {
                Intent i = new Intent(Intent.ACTION_DIAL, uri);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Application.getContext().startActivity(i);
            } catch (ActivityNotFoundException e) {
                Application.log().addGeneral(TAG, "Unable to find dialer for tel: " + e.getMessage(), DebugLogLevel.WARN);
            }
            return true;
        }

        // Plain http links always go to an external viewer; https links do too, except those
        // excluded just below.
        if (uri.toString().startsWith("http:") || uri.toString().startsWith("https:")) {

            // https links mentioning sonos are left to the web view
            if (uri.toString().startsWith("http:") || !uri.toString().contains("sonos")) {
                try {
                    Intent i = new Intent(Intent.ACTION_VIEW, uri);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    Application.getContext().startActivity(i);
                } catch (Exception e) {
                    Application.log().addGeneral(TAG, "Unable to open url: " + e.getMessage(), DebugLogLevel.WARN);
                }
                return true;
            }
        }

        if (uri.toString().contains(GOOGLE_STORE_LINK)) {
            String appPackageName = Application.getContext().getPackageName();

            try {
                // Tries the store app first with this app's own package name; if no app handles
                // market links, it falls back to the original web URL.
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName));
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Application.getContext().startActivity(i);
            } catch (ActivityNotFoundException anfe) {
                Intent i = new Intent(Intent.ACTION_VIEW, uri);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Application.getContext().startActivity(i);
            }

            return true;
        }

        return false;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
    }
}
