/*
 * Hosts a WebView that loads one URL under a header title, with a progress bar and a reload panel.
 * newInstance packs the url, title, padding flag and jQuery-loading flag into the arguments, and
 * onCreate unpacks them before onCreateView builds the views. The web view starts hidden, and
 * jQueryLoading picks which of two paths reveals it. When the flag is false, the WebViewClient
 * callbacks hide the progress bar when the page finishes and show the reload panel on a main-frame
 * error. When it is true, the page reports through the JavaScript bridge named "android", whose
 * onSuccess and onError post view changes to the main thread. The reload button hides the panel
 * and loads the same url again.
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
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.galtario.R;
import com.galtario.controls.FragmentHeader;
import com.galtario.controls.WebViewDisplayClient;
import com.galtario.iblib.Application;
import com.galtario.iblib.debug.DebugLogLevel;

public class WebDisplayFragment extends Fragment {
    public static final String TAG = "WebDisplayFragment";
    public static final String BUNDLE_URL = "bundle_url";
    public static final String BUNDLE_TITLE = "bundle_title";
    public static final String BUNDLE_REMOVE_SPACE = "bundle_remove_space";
    public static final String BUNDLE_JQUERY_LOADING = "bundle_jquery_loading";

    private String url = null;
    private String title = null;

    WebViewListener listener;

    private View view;
    private WebView webView;
    private Button reloadButton;
    private View reloadLayout;
    private ProgressBar progressBar;
    private TextView titleTextView;
    private ImageButton backButton;
    private Boolean removePadding;

    /**
     * When true, the page's JavaScript calls to onSuccess or onError decide the web view's
     * visibility; onPageFinished and onReceivedError leave it alone.
     */
    boolean jQueryLoading;


    public void setListener(WebViewListener listener) {
        this.listener = listener;
    }

    public static WebDisplayFragment newInstance(String url, String title, boolean removePadding, boolean jQueryLoading) {
        WebDisplayFragment fragment = new WebDisplayFragment();
        Bundle bundle = new Bundle();
        bundle.putString(BUNDLE_URL, url);
        bundle.putString(BUNDLE_TITLE, title);
        bundle.putBoolean(BUNDLE_REMOVE_SPACE, removePadding);
        bundle.putBoolean(BUNDLE_JQUERY_LOADING, jQueryLoading);

        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        if (bundle != null) {
            url = bundle.getString(BUNDLE_URL);
            title = bundle.getString(BUNDLE_TITLE);
            removePadding = bundle.getBoolean(BUNDLE_REMOVE_SPACE, false);
            jQueryLoading = bundle.getBoolean(BUNDLE_JQUERY_LOADING, false);
        }

        // Runs before any view exists; url is still null here if no arguments were given.
        Application.log().addGeneral(TAG, "Loading URL: " + url, DebugLogLevel.INFO);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_web_display, container, false);

        FragmentHeader header = view.findViewById(R.id.web_view_fragment_header);
        header.setListener((myview, type) -> {
            // Only BACK is handled; other header action types are ignored.
            if (type.equals(FragmentHeader.HeaderActionType.BACK)) {
                if (listener != null) {
                    listener.onClose();
                }
            }
        });
        header.setTitleText(title);

        if (removePadding) {
            view.setPadding(0, 0, 0, 0);
        }

        progressBar = view.findViewById(R.id.web_display_progress);
        reloadLayout = view.findViewById(R.id.web_display_reload_layout);

        reloadButton = view.findViewById(R.id.web_display_reload_button);
        // Puts the views back into the loading state and reloads the stored url. The web view
        // keeps its current visibility until a success path shows it.
        reloadButton.setOnClickListener((reloadView) -> {
            reloadLayout.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            webView.loadUrl(url);
        });

        webView = view.findViewById(R.id.web_display_view);
        // JavaScript must be on for the page to call the "android" bridge in jQuery mode.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewDisplayClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                if (!jQueryLoading) {
                    progressBar.setVisibility(View.GONE);
                    // Keeps the web view hidden when an error has already shown the reload panel,
                    // so a finished but failed load does not show the page over the error.
                    if (reloadLayout.getVisibility() == View.GONE) {
                        webView.setVisibility(View.VISIBLE);
                    }
                }

            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // This overload also fires for failed subresources, so only a failed main-frame
                // request shows the reload panel in non-jQuery mode.
                super.onReceivedError(view, request, error);

                Application.log().addNetwork("WebViewDisplayClient", "WebView error: " + error.getErrorCode() + " " + error.getDescription() + " request: " + request.getUrl().toString(), DebugLogLevel.WARN);

                if (!jQueryLoading && request.isForMainFrame()) {
                    progressBar.setVisibility(View.GONE);
                    reloadLayout.setVisibility(View.VISIBLE);
                }
            }
        });

        // Injects the handler into the page's JavaScript context under the name "android", so page
        // scripts can call onError and onSuccess.
        webView.addJavascriptInterface(new IJavascriptHandler(), "android");

        // Stays hidden until a success path reveals it, so a half-loaded page is never shown.
        webView.setVisibility(View.GONE);
        webView.loadUrl(url);

        return view;
    }

    final class IJavascriptHandler {
        @JavascriptInterface
        public void onError(String message) {
            Application.log().addGeneral(TAG, "webview error: " + message, DebugLogLevel.WARN);

            // JavaScript interface methods run on a WebView background thread, so the view changes
            // are posted to the main looper.
            new Handler(Looper.getMainLooper()).post(showReloadView);
        }

        @JavascriptInterface
        public void onSuccess() {
            Application.log().addGeneral(TAG, "webview loaded", DebugLogLevel.INFO);

            new Handler(Looper.getMainLooper()).post(showWebView);
        }

        /**
         * Each handler instance creates these runnables once and reuses them on every post.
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

    }

    /**
     * Both methods delegate to webView, which is assigned in onCreateView, so they need the view
     * to have been created first.
     */
    public boolean canGoBack() {
        return this.webView.canGoBack();
    }

    public void goBack() {
        this.webView.goBack();
    }

    public interface WebViewListener {
        void onClose();
    }
}
