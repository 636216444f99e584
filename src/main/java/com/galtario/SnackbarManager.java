/*
 * Static relay that forwards snackbar requests to a single registered listener. Nothing is queued:
 * while no listener is set, show and showLast calls are dropped.
 */
package com.galtario;

import com.galtario.iblib.notificationHistory.Undoable;

public class SnackbarManager {
    public static final String TAG = SnackbarManager.class.getSimpleName();

    private static SnackbarManagerListener listener;

    /**
     * Replaces any earlier listener. Passing null detaches it, so later calls do nothing.
     */
    public static void setListener(SnackbarManagerListener listener) {
        SnackbarManager.listener = listener;
    }

    public static void show(String message, Undoable undoable, boolean dismissOnTimeout) {
        updateSnackbar(message, undoable, dismissOnTimeout);
    }

    public static void show(int messageId, Undoable undoable, boolean dismissOnTimeout) {
        // Resolves the string resource through the application context before forwarding.
        updateSnackbar(BroadcastApplication.getContext().getResources().getString(messageId), undoable, dismissOnTimeout);
    }

    private static void updateSnackbar(String message, Undoable undoable, boolean dismissOnTimeout) {
        if (listener != null) {
            listener.updateSnackbar(message, undoable, dismissOnTimeout);
        }
    }

    public static void showLast() {
        if (listener != null) {
            listener.showLast();
        }
    }

    /**
     * The listener to be notified about events
     */
    public interface SnackbarManagerListener {
        void updateSnackbar(String message, Undoable undoable, boolean dismissOnTimeout);

        void showLast();
    }
}
