package com.galtario.iblib.api.network;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayDeque;

/**
 * Keeps the outcome of the last network requests (true for an answer, false for a failure) and
 * tells the listener once when the connection turns poor, that is when at least POOR_FAILURES of
 * the last WINDOW requests failed. The listener is called on the main thread, and only while the
 * app is in the foreground; it is told again only after the connection has recovered.
 */
public class NetworkQualityMonitor {

    public static final String TAG = "NetworkQualityMonitor";

    public static final int WINDOW = 10;
    public static final int POOR_FAILURES = 3;
    public static final String POOR_CONNECTION_MESSAGE = "Your network connection is poor. Some requests are failing.";

    public interface NetworkQualityListener {
        void onPoorConnection(String message);
    }

    private final ArrayDeque<Boolean> results = new ArrayDeque<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private NetworkQualityListener listener;
    private boolean poor = false;
    private boolean foreground = true;

    public void setListener(NetworkQualityListener listener) {
        this.listener = listener;
    }

    public synchronized void add(boolean success) {
        results.addLast(success);
        if (results.size() > WINDOW) {
            results.removeFirst();
        }

        int failures = 0;
        for (Boolean result : results) {
            if (!result) {
                failures++;
            }
        }

        final boolean wasPoor = poor;
        poor = failures >= POOR_FAILURES;

        if (poor && !wasPoor && foreground) {
            final NetworkQualityListener current = listener;
            if (current != null) {
                handler.post(() -> current.onPoorConnection(POOR_CONNECTION_MESSAGE));
            }
        }
    }

    public synchronized void background() {
        foreground = false;
    }

    public synchronized void foreground() {
        foreground = true;
    }
}
