/*
 * Shows a Sonos account-link web page in a WebView and reports the outcome, which it reads from
 * the URL of a finished page, to a listener. onCreateView starts the page load. The WebViewClient
 * switches between the spinner, the web view and a reload panel, and the JavaScript bridge named
 * "android" lets the page signal its own success or error. When a loaded URL has the path
 * /control/oauth/result/, handleLoadedPage reads the tokens from the query string and calls
 * onLinkSuccessful or onLinkFailed. setListener must be called before the header's back action can
 * fire, because that path calls the listener directly.
 */
package com.galtario.fragments;

import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.galtario.R;
import com.galtario.controls.FragmentHeader;
import com.galtario.controls.WebViewDisplayClient;
import com.galtario.iblib.Application;
import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.util.LongUtil;

public class LinkSonosFragment extends Fragment
{
    public static final String TAG = "LinkSonosFragment";

    /**
     * While true, the page-finish and main-frame error callbacks skip their visibility changes,
     * but handleLoadedPage still runs; as a field it starts false.
     */
    boolean jQueryLoading;

    private LinkSonosListener listener;

    private WebView webView;
    private TextView titleTextView;
    private ImageButton backButton;
    private ProgressBar progressBar;
    private Button reloadButton;
    private View reloadLayout;

    private View view;

    public interface LinkSonosListener
    {
        void onClose();
        /**
         * handleLoadedPage passes an absolute expiry time in epoch milliseconds here, not the raw
         * seconds taken from the URL.
         */
        void onLinkSuccessful(String accessToken, String refreshToken, Long expiresIn);
        void onLinkFailed(String message);
    }

    public void setListener(LinkSonosListener linkSonosListener) {
        listener = linkSonosListener;
    }

    /**
     * The arguments bundle is empty; the fragment needs nothing passed in and gets its URL from
     * the endpoint manager.
     */
    public static LinkSonosFragment newInstance() {
        Bundle args = new Bundle();

        LinkSonosFragment fragment = new LinkSonosFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_web_display, container, false);

        FragmentHeader header = view.findViewById(R.id.web_view_fragment_header);
        // Only the BACK action is handled, and it hands closing to the listener rather than
        // popping the fragment itself.
        header.setListener((v, headerActionType) -> {
            if (headerActionType.equals(FragmentHeader.HeaderActionType.BACK)) {
                listener.onClose();
            }
        });
        header.setTitleText(getString(R.string.ib_link_sonos));

        progressBar = view.findViewById(R.id.web_display_progress);
        reloadLayout = view.findViewById(R.id.web_display_reload_layout);
        reloadButton = view.findViewById(R.id.web_display_reload_button);
        // Reload hides the error panel, shows the spinner again and reloads the link URL, read
        // fresh from the endpoints so any endpoint change is picked up.
        reloadButton.setOnClickListener(v -> {
            reloadLayout.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            webView.loadUrl(Application.api().getEndpointManager().getEndpoints().getSonosLinkUrl());
        });
        webView = view.findViewById(R.id.web_display_view);
        webView.setBackgroundColor(Color.TRANSPARENT);
        // JavaScript must be on both for the page's own scripts and for the "android" bridge to be
        // callable.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewDisplayClient() {
            @Override
            public void onPageFinished(WebView webView, String url) {
                super.onPageFinished(webView, url);

                if (jQueryLoading == false) {
                    progressBar.setVisibility(View.GONE);
                    // onPageFinished also fires after a failed load, so the web view is revealed
                    // only while the reload panel is hidden; otherwise the error panel stays in
                    // front.
                    if (reloadLayout.getVisibility() == View.GONE) {
                        LinkSonosFragment.this.webView.setVisibility(View.VISIBLE);
                    }
                }

                // Every finished page is checked, so the result redirect is caught whichever page
                // led to it.
                handleLoadedPage(webView, url);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);

                // Only main-frame failures switch to the reload panel; a failed image or script
                // inside an otherwise loaded page is ignored.
                if (jQueryLoading == false && request.isForMainFrame()) {
                    progressBar.setVisibility(View.GONE);
                    reloadLayout.setVisibility(View.VISIBLE);

                    Application.log().addGeneral("WebViewDisplayClient", "Error loading Sonos auth login: " + (error != null ? error.getDescription() : "null"), DebugLogLevel.ERROR);
                }
            }
        });
        // Page script reaches IJavascriptHandler as window.android, calling onSuccess() or
        // onError(msg).
        webView.addJavascriptInterface(new IJavascriptHandler(), "android");
        // Stays hidden until onPageFinished or the page's onSuccess call reveals it.
        webView.setVisibility(View.GONE);
        Application.log().addNetwork(TAG, "Opening Sonos Link Url: " + Application.api().getEndpointManager().getEndpoints().getSonosLinkUrl(), DebugLogLevel.INFO);
        webView.loadUrl(Application.api().getEndpointManager().getEndpoints().getSonosLinkUrl());

        return view;
    }

    /**
     * Example: ".../control/oauth/result/?result=1&access_token=a&refresh_token=r&expires_in=3600"
     * gives onLinkSuccessful("a", "r", now + 3,600,000). If any of the three tokens is missing, it
     * reports a failure naming that parameter and stops. Any result other than "1", including a
     * missing one, fails with the "message" parameter or a default text. Pages on other paths, or
     * URLs without a host or path, are ignored.
     */
    private void handleLoadedPage(WebView webView, String url) {
        Uri uri  = Uri.parse(url);
        if (uri.getHost() != null && uri.getPath() != null) {
            if (uri.getPath().equals("/control/oauth/result/")) {
                Application.log().addGeneral(TAG, "Got Sonos link response", DebugLogLevel.INFO);

                String result = uri.getQueryParameter("result");
                if (result != null && result.equals("1")) {
                    String accessToken = uri.getQueryParameter("access_token");
                    if (accessToken == null) {
                        handleFailure("Missing parameter: access_token");
                        return;
                    }

                    String refreshToken = uri.getQueryParameter("refresh_token");
                    if (refreshToken == null) {
                        handleFailure("Missing parameter: refresh_token");
                        return;
                    }

                    String expiresIn = uri.getQueryParameter("expires_in");
                    if (expiresIn == null) {
                        handleFailure("Missing parameter: expires_in");
                        return;
                    }

                    // expires_in is in seconds; times 1000 turns it into milliseconds added to the
                    // current clock.
                    long expiresAt = System.currentTimeMillis() + LongUtil.validateLong(expiresIn) * 1000L;

                    if (listener != null) {
                        listener.onLinkSuccessful(accessToken, refreshToken, expiresAt);
                    }
                } else {
                    String message = uri.getQueryParameter("message");
                    handleFailure(message == null ? "Link failed. Message not provided." : message);
                }
            }
        }
    }

    private void handleFailure(String message) {
        if (listener != null) {
            listener.onLinkFailed(message);
        }
    }

    /**
     * Delegates to the WebView's history; valid only after onCreateView has created webView.
     */
    public boolean canGoBack() {
        return webView.canGoBack();
    }

    public void goBack() {
        webView.goBack();
    }

    final class IJavascriptHandler {
        /**
         * Unlike onPageFinished, this reveals the web view without checking the reload panel.
         */
        Runnable showWebView = new Runnable() {
            @Override
            public void run() {
                webView.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
            }
        };

        Runnable showReloadView = new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(View.GONE);
                reloadLayout.setVisibility(View.VISIBLE);
            }
        };

        @JavascriptInterface
        public void onSuccess() {
            Application.log().addGeneral(TAG, "webview loaded", DebugLogLevel.INFO);
            new Handler(Looper.getMainLooper()).post(showWebView);
        }

        @JavascriptInterface
        public void onError(String msg) {
            Application.log().addGeneral(TAG, "webview error: " + msg, DebugLogLevel.WARN);
            new Handler(Looper.getMainLooper()).post(showReloadView);
        }
    }
}
