/*
 * Receives text frames from the home-audio web socket through OkHttp and parses each one into a
 * shared response envelope. It then dispatches on the envelope's command string to private
 * handlers, which decode the same payload into a more specific type, update shared state in
 * HomeAudio, Server, Sonos and preferences, and then notify the static ResponseListener. Lifecycle
 * callbacks reset the connected and joining flags and may request a reconnect after a fixed delay.
 * Each open and each text message refreshes a last-seen timestamp, which a self-rescheduling
 * main-thread runnable checks before raising a one-shot idle-playback timeout.
 */
package com.galtario.iblib.homeAudio.socket;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.galtario.iblib.Application;
import com.galtario.iblib.api.model.Preferences;
import com.galtario.iblib.api.model.Session;
import com.galtario.iblib.api.task.SendDebugLogTask;
import com.galtario.iblib.database.provider.JsonLookup;
import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.homeAudio.HomeAudio;
import com.galtario.iblib.homeAudio.serializable.Command;
import com.galtario.iblib.homeAudio.serializable.FeedbackMessage;
import com.galtario.iblib.homeAudio.serializable.State;
import com.galtario.iblib.homeAudio.serializable.StateResponse;
import com.galtario.iblib.homeAudio.serializable.UpdateBookmarks;
import com.galtario.iblib.messaging.Message;
import com.galtario.iblib.messaging.Messages;
import com.galtario.iblib.sonos.Sonos;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

public class Listener extends WebSocketListener {
    public static final String TAG = "WebSocketListener";
    /**
     * Reconnect delay in milliseconds (5000), passed to onReconnect after a token or address
     * failure and after an unplanned close.
     */
    public static final long RECONNECT_DELAY = 5 * 1000;

    /**
     * Static, so it is shared by every Listener instance. Each call site checks it for null, so
     * with no listener set, messages still update state and logs but no callback fires.
     */
    public static ResponseListener responseListener;

    /**
     * Limits the idle callback to one firing per stretch of non-playback. It is cleared only when
     * the player reports playing again.
     */
    private boolean hasShownIdleDialogSinceLastPlay = false;

    /**
     * Each run resets the guard while playing. Otherwise it fires onPlaybackTimeout once, but only
     * if all of these hold: not connected to self, no open or text message for over 60 s, and the
     * idle-dialog preference is on.
     */
    Runnable sessionMonitorRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                if (Application.player().getPlayState()) {
                    hasShownIdleDialogSinceLastPlay = false;
                } else if (!hasShownIdleDialogSinceLastPlay && !HomeAudio.isConnectedToSelf() && !Application.player().getPlayState() && !hasBeenSeen() && Application.preferences().getShowIdleDialog()) {
                    hasShownIdleDialogSinceLastPlay = true;
                    if (responseListener != null) {
                        responseListener.onPlaybackTimeout();
                    }
                }
            } finally {
                // Rescheduling sits in finally, so a throwing player or preferences call does not
                // end the loop. Each run queues the next one 5 s later on the main looper.
                handler.postDelayed(sessionMonitorRunnable, MONITOR_INTERVAL);
            }
        }
    };

    /**
     * Window in milliseconds (60000) that hasBeenSeen allows since the last open or text message.
     */
    private static final long LAST_SEEN_TIMEOUT = 60 * 1000;
    private static final int MONITOR_INTERVAL = 5 * 1000;
    /**
     * Bound to the main looper, so the monitor runnable runs on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Set at construction, so hasBeenSeen returns true for the first minute even before any frame
     * arrives.
     */
    private long lastSeen = System.currentTimeMillis();

    /**
     * The payload is decoded twice: first into FeedbackMessage, then its value string into a
     * Message. That Message is added to Messages before the listener is told.
     */
    private void messageProcessed(String responseString) {
        Application.log().addNetwork(TAG, "(onMessage) Received MESSAGE from server", DebugLogLevel.INFO);
        FeedbackMessage feedbackMessage = Application.api().getGson().fromJson(responseString, FeedbackMessage.class);

        Messages.add(Application.api().getGson().fromJson(feedbackMessage.getValue(), Message.class));

        if (responseListener != null) {
            responseListener.messageProcessed();
        }
    }

    /**
     * Handles set_state. It either pushes newer local state back to the server or passes the diff
     * between local and incoming state to the listener.
     */
    private void getCommand(String responseString) {
        State state = HomeAudio.getGson().fromJson(responseString, State.class);
        state.setSongId(state.getTrackFromData());

        Application.log().addNetwork(TAG, "(onMessage) Received SET_STATE from server: " + state, DebugLogLevel.INFO);
        // A missing timestamp is treated as 0, so any non-negative local last-change time counts
        // as newer in the one-queue check below.
        double stateLastModified = 0;

        if (state.getStateLastModified() != null) {
            stateLastModified = state.getStateLastModified();
        }

        //Check to ensure that local preferences state is not newer
        State localState = HomeAudio.getCurrentState(true);
        // The diff is computed before branching because both the Sonos gate and onProcessState use
        // it.
        State diff = localState.diff(state);

        // In one-queue mode, a player whose local last change is at or after the incoming one
        // keeps its state and sends it with setState(null, false) instead of applying it. For
        // example, local 120.5 vs incoming 120.5 means local wins, because ties favour local.
        if (Application.preferences().getOneQueue() && HomeAudio.getRole().equals(Server.Role.PLAYER) && Application.preferences().getLastStateChange() >= stateLastModified) {
            Application.log().addPlayer(TAG, "Local state last modified (time: " + Application.preferences().getLastStateChange() + ") is newer than incoming (time: " + stateLastModified + ") - Sending State", DebugLogLevel.INFO);
            HomeAudio.setState(null, false);
        } else {
            diff.log();

            if (Sonos.isActive()) {
                // Null or zero-length tracks and playNext together mean the queue is empty.
                if ((state.getTracks() == null || state.getTracks().length == 0) && (state.getPlayNext() == null || state.getPlayNext().length == 0)) {
                    //There are no tracks - stop the Sonos playback
                    Application.log().addGeneral(TAG, "Resending state due to ended Sonos session playing", DebugLogLevel.INFO);
                    Sonos.stopPlayback();
                    Sonos.setIsCloudQueueLoaded(false);
                    Sonos.determineIfProcessingStateChange(state);
                } else {
                    if (diff.hasUpdate()) {
                        // Only a diff with updates asks Sonos to evaluate the state. While Sonos
                        // reports it is still processing, the method returns, and this state never
                        // reaches onProcessState.
                        Sonos.determineIfProcessingStateChange(state);
                        // Sonos is still processing earlier commands
                        if (Sonos.getIsProcessingStateChange()) {
                            Application.log().addNetwork(TAG, "Sonos is processing commands - skipping", DebugLogLevel.DEBUG);
                            return;
                        }
                    }
                }
            }

            // Reached when Sonos is inactive, after the empty-queue stop, or when Sonos is not
            // busy.
            if (responseListener != null) {
                responseListener.onProcessState(diff, localState);
            }
        }
    }

    private void updateSessions(String responseString) {
        Application.log().addNetwork(TAG, "(onMessage) Received UPDATE_SESSIONS from server", DebugLogLevel.INFO);
        Command command = HomeAudio.getGson().fromJson(responseString, Command.class);
        // The command value is turned back into a string with toString before the session manager
        // receives it.
        HomeAudio.sessionManager.updateSessions(command.getValue().toString());

        if (responseListener != null) {
            responseListener.updateSessions();
        }
    }

    private void updateLibrary(String responseString) {
        Application.log().addNetwork(TAG, "(onMessage) Received UPDATE_LIBRARY from server: " + responseString, DebugLogLevel.INFO);
        JsonObject mainObject = JsonParser.parseString(responseString).getAsJsonObject();
        // The lastmodified field is read before the try, so only parsing and the steps after it
        // are covered by the catch below.
        String lastUpdatedString = mainObject.get("lastmodified").getAsString();

        try {
            // The timestamp text is read as UTC, so the millisecond value compared below does not
            // depend on the device time zone.
            DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            sdf.setTimeZone(TimeZone.getTimeZone("Etc/UTC"));
            Date parsedLastUpdated = sdf.parse(lastUpdatedString);

            if (parsedLastUpdated != null) {
                final long lastModified = parsedLastUpdated.getTime();

                //Only operate when the library is actually different
                if (lastModified != Application.preferences().getLibraryLastUpdated()) {

                    // to account for extremely large libraries only auto update if
                    // track count is not more than 250000
                    if (JsonLookup.getLibraryTrackCount() > 250_000) {
                        Application.log().addGeneral(TAG, "Library is too large to be auto-updated", DebugLogLevel.INFO);
                        if (responseListener != null) {
                            responseListener.showUpdateLibrary(lastModified);
                        }
                    } else { // regular sized libraries
                        if (responseListener != null) {
                            responseListener.updateLibrary();
                        }
                    }
                } else {
                    Application.log().addGeneral(TAG, "updated library not newer - skipping update", DebugLogLevel.INFO);
                }
            }
        } catch (Exception ex) {
            Application.log().addGeneral(TAG, "Unable to parse last update time " + ex.getMessage(), DebugLogLevel.ERROR);
        }
    }

    private void updateHome() {
        Application.log().addNetwork(TAG, "(onMessage) Received UPDATE_HOME from server", DebugLogLevel.INFO);
        if (responseListener != null) {
            responseListener.updateHome();
        }
    }

    private void reAuthenticateSession() {
        Application.log().addNetwork(TAG, "(onMessage) Received END_SESSION from server", DebugLogLevel.INFO);
        if (responseListener != null) {
            responseListener.reAuthenticateSession();
        }
    }

    private void updatePreferences(Preferences preferences) {
        Application.log().addNetwork(TAG, "(onMessage) Received PREFERENCES from server", DebugLogLevel.INFO);
        if (responseListener != null) {
            responseListener.updatePreferences(preferences);
        }
    }

    /**
     * The issue history, preferences and device info are written to the log before
     * SendDebugLogTask runs, so they are part of the uploaded log.
     */
    private void sendBlackBox() {
        Application.log().addNetwork(TAG, "(onMessage) Received BLACKBOX from server", DebugLogLevel.INFO);

        Application.log().addIssueHistory();
        Application.log().addPreferences();
        Application.log().addDevice(TAG, Application.log().getDeviceInfo(), DebugLogLevel.INFO);
        new SendDebugLogTask("queue_command").execute();
    }

    private void getBookmarks(String responseString) {
        UpdateBookmarks updateBookmarks = HomeAudio.getGson().fromJson(responseString, UpdateBookmarks.class);

        // Bookmarks are synced with the server's last-modified value only when the result flag is
        // true.
        if (updateBookmarks.getResult()) {
            Application.smartPause().sync(updateBookmarks.getLastModified());
        }
    }

    //region WebSocketListener

    public void open(WebSocket webSocket) {
        // Refreshes lastSeen and marks the server connected before deciding whether to push or
        // pull state.
        start();
        Server.setConnected(true);

        //Chromecast, Chromecast session or Sonos group sessions request the state from the server
        boolean isLocalCast = false;
        Session session = HomeAudio.sessionManager.findSession(Application.preferences().getConnectedSessionId());

        if (session != null) {
            if (session.isChromecast() || session.isChromecastSession() || session.getSonosGroup() != null) {
                isLocalCast = true;
            }
        }

        // The starting flag is read before it is cleared, so only this open acts on it.
        boolean isStarting = HomeAudio.isStartingController();
        HomeAudio.setIsStartingController(false);
        Server.setIsReconnecting(false);
        HomeAudio.setIsJoining(false);

        // Order matters: a starting controller pushes its state, a local cast session pulls, a
        // device without one queue pushes, and one-queue mode pulls.
        if (isStarting) {
            HomeAudio.setState(null,false);
        } else if (isLocalCast) {
            HomeAudio.getState();
        } else if (!Application.preferences().getOneQueue()) {
            HomeAudio.setState(null, false);
        } else {
            HomeAudio.getState();
        }

        setLastSeen();
        if (responseListener != null) {
            responseListener.onConnected();
        }
    }

    @Override
    public void onOpen(WebSocket webSocket, Response response) {
        setLastSeen();
        open(webSocket);
    }

    @Override
    public void onMessage(WebSocket webSocket, String responseString) {
        setLastSeen();
        com.galtario.iblib.homeAudio.serializable.Response mainResponse;
        boolean mainSuccess;
        String mainCommand = null;

        try {
            mainResponse = HomeAudio.getGson().fromJson(responseString, com.galtario.iblib.homeAudio.serializable.Response.class);
            // A null result is treated as a failure.
            mainSuccess = mainResponse.getResult() != null ? mainResponse.getResult() : false;

            // The command is read whenever the response carries one.
            if (mainResponse.getCommand() != null) {
                mainCommand = mainResponse.getCommand();
            } else {
                mainCommand = null;
            }
        } catch (Exception ex) {
            // Unparseable frames are logged and dropped. The joining flag is left unchanged on
            // this path.
            Application.log().addPQ(TAG, "(onMessage) unable to parse response: " + ex.getMessage(), DebugLogLevel.ERROR);
            return;
        }

        // A failure without one of the two messages below does not stop processing; a present
        // command is still dispatched.
        if (!mainSuccess) {
            if (mainResponse.getMessage() != null) {
                Application.log().addPQ(TAG, "(onMessage) unsuccessful: " + mainResponse.getMessage(), DebugLogLevel.WARN);

                // A token-validation or local_addr failure drops the connection state, clears the
                // reconnecting and joining flags, and asks for a reconnect after 5 s, skipping any
                // command.
                if (mainResponse.getMessage().equals("Unable to validate token") || mainResponse.getMessage().contains("local_addr")) {
                    Server.setConnected(false);
                    Server.setIsReconnecting(false);
                    HomeAudio.setIsJoining(false);
                    if (responseListener != null) {
                        responseListener.onReconnect(RECONNECT_DELAY);
                    }
                    return;
                }
            } else {
                Application.log().addPQ(TAG, "(onMessage) unsuccessful - no message", DebugLogLevel.WARN);
            }
        }

        if (mainCommand != null) {
            try {
                //The role from the response overrides the default role
                Server.Role role = HomeAudio.isConnectedToSelf() ? Server.Role.PLAYER : Server.Role.CONTROLLER;

                if (mainResponse.getRole() != null) {
                    role = Server.Role.fromString(mainResponse.getRole());
                }

                HomeAudio.setRole(role);

                // A device connected to its own server but told to act as controller reports this
                // through updateStatus.
                if (role == Server.Role.CONTROLLER && HomeAudio.isConnectedToSelf() && Server.isConnected()) {
                    if (responseListener != null) {
                        responseListener.updateStatus();
                    }
                }

                if (!mainCommand.equals("none")) {
                    Application.log().addPQ(TAG, "(onMessage) processing: " + mainCommand, DebugLogLevel.INFO);
                } else {
                    Application.log().addPQ(TAG, "(onMessage) response: " + responseString, DebugLogLevel.INFO);
                }

                com.galtario.iblib.homeAudio.serializable.Response finalMainResponse = mainResponse;
                switch (mainCommand) {
                    case "none":
                        // For "none", only the server's state timestamp is stored. getCommand
                        // later compares the incoming state timestamp against this stored value.
                        StateResponse stateResponse = HomeAudio.getGson().fromJson(responseString, StateResponse.class);
                        if (stateResponse != null) {
                            if (stateResponse.getStateLastModified() != null) {
                                Application.preferences().setLastStateChange(stateResponse.getStateLastModified());
                            }
                        }
                        break;
                    case "set_state":
                        getCommand(responseString);
                        break;
                    case "update_home":
                        updateHome();
                        break;
                    case "update_library":
                        updateLibrary(responseString);
                        break;
                    case "sessions":
                        updateSessions(responseString);
                        break;
                    case "end_session":
                        reAuthenticateSession();
                        break;
                    case "preferences":
                        updatePreferences(finalMainResponse.getPreferences());
                        break;
                    case "blackbox":
                        sendBlackBox();
                        break;
                    case "update_bookmarks":
                        getBookmarks(responseString);
                        break;
                    case "message":
                        messageProcessed(responseString);
                        break;
                    default:
                        Application.log().addPQ(TAG, "(onMessage) PQ command not recognized: " + mainCommand, DebugLogLevel.INFO);
                        break;
                }
            } catch (Exception ex) {
                Application.log().silentFail(ex);
                Application.log().addGeneral(TAG, "Error processing PQ command: " + ex.getMessage(), DebugLogLevel.ERROR);
            }

            // Reached only when the response carried a command.
            HomeAudio.setIsJoining(false);
        }
    }

    @Override
    public void onMessage(WebSocket webSocket, ByteString bytes) {
        //Binary messages are not supported
        Application.log().addPQ(TAG, "Listener (onMessage [bytes]): doing nothing", DebugLogLevel.WARN);
    }

    @Override
    public void onClosing(WebSocket webSocket, int code, String reason) {
        HomeAudio.setIsJoining(false);
        // Replying with code 1000 (normal closure) completes the close handshake. stop then clears
        // the joining flag again.
        webSocket.close(1000, null);
        Application.log().addPQ(TAG, "(onClosing) Closing web socket " + code, DebugLogLevel.INFO);
        stop();
    }

    @Override
    public void onFailure(WebSocket webSocket, Throwable t, Response response) {
        // The log level is ERROR when the server sent an HTTP response and INFO when there was
        // none.
        Application.log().addPQ(TAG, "(onFailure) Web socket error: " + t.getMessage() + " " + (response != null ? response.message() : "null"), response != null ? DebugLogLevel.ERROR : DebugLogLevel.INFO);
        HomeAudio.setIsJoining(false);
        Server.setConnected(false);
        Server.setIsStarting(false);

        //Record the time of the last state change while playing
        if (Application.player().getPlayState()) {
            // Stores the failure time in seconds, for example 1234567 ms becomes 1234.567, so a
            // later one-queue comparison in getCommand treats local state as changed at that
            // moment.
            Application.preferences().setLastStateChange((double) Application.kronos().getTimeMS() / 1000.0);
        }

        // A failure does not request a reconnect itself; that is left to the listener's onFailure.
        if (responseListener != null) {
            responseListener.onFailure();
        }
    }

    @Override
    public void onClosed(WebSocket webSocket, int code, String reason) {
        Application.log().addPQ(TAG, "Web socket was closed: " + reason + " " + code, DebugLogLevel.INFO);
        Server.setConnected(false);
        HomeAudio.setIsJoining(false);

        // No reconnect is requested while one is already in progress or the server is shutting
        // down.
        if (!Server.getIsReconnecting() && !Server.getIsShuttingDown()) {
            if (responseListener != null) {
                responseListener.onReconnect(RECONNECT_DELAY);
            }
        }
    }

    //endregion

    public void start() {
        setLastSeen();
    }

    public void stop() {
        HomeAudio.setIsJoining(false);
    }

    public void setLastSeen() {
        lastSeen = System.currentTimeMillis();
    }

    /**
     * Returns true up to and including 60000 ms after the last setLastSeen.
     */
    public boolean hasBeenSeen() {
        return System.currentTimeMillis() - lastSeen <= LAST_SEEN_TIMEOUT;
    }
}
