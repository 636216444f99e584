/*
 * Shows the premium subscription page in a WebView, together with a header, a progress bar, a
 * reload panel and a subscribe button. The page URL comes from EndpointManager and is loaded as
 * soon as the view is built, with the WebView hidden until a load succeeds. Success is signalled
 * either by the page finishing or by the page's script calling onSuccess through the bridge named
 * android. A main-frame load error or an onError call hides the progress bar and shows the reload
 * panel, whose button starts the load again. The host can call canGoBack and goBack to route back
 * presses into the WebView's history.
 */
package com.galtario.fragments;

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
import android.widget.ProgressBar;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.galtario.ActionListener;
import com.galtario.R;
import com.galtario.controls.FragmentHeader;
import com.galtario.controls.WebViewDisplayClient;
import com.galtario.iblib.Application;
import com.galtario.iblib.api.endpoints.EndpointManager;
import com.galtario.iblib.debug.DebugLogLevel;

public class SubscribeDisplayFragment extends Fragment {

    public static final String TAG = "SubscribeDisplayFragment";

    private String url;
    private String title;
    private View view;
    private WebView webView;
    private ProgressBar progressBar;
    private View reloadLayout;

    private Button reloadButton;
    private Button subscribeButton;
    /**
     * Notified through onClose when the header's back action is pressed; may be null.
     */
    WebDisplayFragment.WebViewListener listener;

    public void setListener(WebDisplayFragment.WebViewListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_subscribe_display, container, false);

        url = EndpointManager.getPremiumUrl();
        title = getString(R.string.ib_join_premium);

        // Setup fragment header
        FragmentHeader header = view.findViewById(R.id.subscribe_display_fragment_header);
        // Only the BACK header action is handled; other action types are ignored.
        header.setListener((v, type) -> {
            if (type.equals(FragmentHeader.HeaderActionType.BACK)) {
                if (listener != null) {
                    listener.onClose();
                }
            }
        });
        header.setTitleText(title);

        view.setPadding(0, 0, 0, 0);

        progressBar = view.findViewById(R.id.subscribe_display_progress);
        reloadLayout = view.findViewById(R.id.subscribe_display_reload_layout);

        reloadButton = view.findViewById(R.id.subscribe_display_reload_button);
        reloadButton.setOnClickListener((v) -> {
            reloadLayout.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            webView.loadUrl(url);
        });

        subscribeButton = view.findViewById(R.id.subscribe_display_subscribe_button);
        subscribeButton.setOnClickListener((v) -> {
            // The subscribe button works only when the hosting context implements ActionListener;
            // otherwise the tap does nothing.
            if (getContext() instanceof ActionListener) {
                ((ActionListener) getContext()).showManageAccount(null, true);
            }
        });

        webView = view.findViewById(R.id.subscribe_display_view);
        // JavaScript must be enabled for the page to run its scripts and to reach the bridge added
        // below.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewDisplayClient(){
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // Don't hide the progress bar until the iBroadcast jquery bundle has been loaded
                if (!jQueryLoading) {
                    progressBar.setVisibility(View.GONE);
                    // A failed load shows the reload panel before the page finishes loading, so
                    // the WebView is revealed only while that panel is hidden; otherwise an error
                    // page would cover the retry option.
                    if (reloadLayout.getVisibility() == View.GONE) {
                        webView.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);

                Application.log().addNetwork("WebViewDisplayClient", "WebView error: " + error.getErrorCode() + " " + error.getDescription() + " request: " + request.getUrl().toString(), DebugLogLevel.WARN);

                // Only display an error if the iBroadcast jquery bundle isn't loading
                if (!jQueryLoading && request.isForMainFrame()) {
                    progressBar.setVisibility(View.GONE);
                    reloadLayout.setVisibility(View.VISIBLE);
                }
            }
        });

        // Page scripts reach the @JavascriptInterface methods below as android.onSuccess() and
        // android.onError(message).
        webView.addJavascriptInterface(new IJavascriptHandler(), "android");
        webView.setVisibility(View.GONE);
        webView.loadUrl(url);

        return view;
    }

    /**
     * Both methods delegate to the WebView, so on a back press the host can step back through page
     * history before closing the screen.
     */
    public boolean canGoBack() {
        return webView.canGoBack();
    }

    public void goBack() {
        webView.goBack();
    }

    /**
     * Checked by both client callbacks; while it is true, a finished page or a main-frame error
     * leaves the progress bar and the reload panel unchanged, and the bridge calls decide what is
     * shown.
     */
    boolean jQueryLoading;
    /**
     * Bridge methods are called on a WebView background thread rather than the UI thread, so each
     * one posts its view changes to the main looper.
     */
    final class IJavascriptHandler {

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
        public void onError(String message) {
            Application.log().addGeneral(TAG, "webview error: " + message, DebugLogLevel.WARN);
            new Handler(Looper.getMainLooper()).post(showReloadView);
        }

        @JavascriptInterface
        public void onSuccess() {
            Application.log().addGeneral(TAG, "webview loaded", DebugLogLevel.INFO);
            new Handler(Looper.getMainLooper()).post(showWebView);
        }
    }

    public interface WebViewListener {
        void onClose();
    }
}
