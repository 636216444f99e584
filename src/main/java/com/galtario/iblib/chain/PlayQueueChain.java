/*
 * Connects the device to a play-queue session in stages. connectSession and reconnectSession check
 * the shared Server and HomeAudio flags and then schedule executeConnect, which fetches a play
 * queue token on a background future and passes it to connect. connect marks HomeAudio as joining,
 * stores the target session in preferences and runs a LibraryChain validation. Its onValidated
 * callback either gives the token to the listener through onReadyToConnect or falls back to the
 * device's own session. Failures other than auth failures reset the flags in handleThrowable and
 * retry through reconnectSession after five seconds, unless a started player is paused.
 */
package com.galtario.iblib.chain;

import com.galtario.iblib.Application;
import com.galtario.iblib.NetworkConnectivity;
import com.galtario.iblib.R;
import com.galtario.iblib.api.Api;
import com.galtario.iblib.api.model.Session;
import com.galtario.iblib.api.request.PlayQueueTokenRequest;
import com.galtario.iblib.api.response.PlayQueueTokenResponse;
import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.homeAudio.HomeAudio;
import com.galtario.iblib.homeAudio.socket.Server;
import com.galtario.iblib.oAuth.OAuth;
import com.galtario.iblib.sonos.Sonos;
import com.galtario.iblib.util.SystemUtil;

import java.io.IOException;
import java.util.Objects;
import java.util.StringJoiner;
import java.util.concurrent.CompletableFuture;

import okhttp3.Response;

public class PlayQueueChain extends Chain {

    public static final String TAG = "PlayQueueChain";

    /**
     * The listener is handed to Chain unchanged; the casts of listener to PlayQueueChainListener
     * later in this class rely on this parameter type.
     */
    public PlayQueueChain(PlayQueueChainListener l){
        super(l);
    }

    /**
     * Starts a connection attempt unless the server is shutting down or starting, in which case it
     * only logs the server flags. When the database is loaded, it marks the server as reconnecting
     * and connects at once; otherwise it calls executeConnect after 5000 ms without setting that
     * flag.
     */
    @SuppressWarnings("DuplicateExpressions")
    public void connectSession(String session) {
        Application.log().addGeneral(TAG, "Connecting to session: " + session, DebugLogLevel.INFO);

        if (Server.getIsShuttingDown() || Server.isIsStarting()) {
            StringJoiner stringJoiner = new StringJoiner(" | ");
            stringJoiner.add("Unable to start connection");
            stringJoiner.add("Server.getIsShuttingDown(): " + Server.getIsShuttingDown());
            stringJoiner.add("Server.isConnected()" + Server.isConnected());
            stringJoiner.add("Server.isIsStarting()" + Server.isIsStarting());

            Application.log().addGeneral(TAG, stringJoiner.toString(), DebugLogLevel.ERROR);
        } else {
            if (Application.db().getLoaded()) {
            Server.setIsReconnecting(true);

                executeConnect(session);
            } else {
                // 5 * 1000L is 5000 ms, and the delayed call goes straight to executeConnect
                // without checking the database again.
                postDelayed(()-> executeConnect(session), 5 * 1000L);
            }
        }
    }

    /**
     * Clears the session manager's connecting session and session list, then passes a series of
     * guards. After that it resets connected and joining, marks the server as reconnecting and
     * schedules executeConnect after delay milliseconds. delay must not be null because it is
     * unboxed in the comparison below. The first guard refuses while the server is connected, so
     * callers must clear that flag first.
     */
    @SuppressWarnings("DuplicateExpressions")
    public void reconnectSession(String session, Long delay) {

        if (Server.getIsShuttingDown() || Server.isConnected() || Server.isIsStarting()) {
            StringJoiner stringJoiner = new StringJoiner(" | ");
            stringJoiner.add("Unable to reconnect session");
            if (Server.getIsShuttingDown()) {
                stringJoiner.add("Server.getIsShuttingDown()");
            }
            if (Server.isConnected()) {
                stringJoiner.add("Server.isConnected()");
            }
            if (Server.isIsStarting()) {
                stringJoiner.add("Server.isIsStarting()");
            }

            Application.log().addNetwork(TAG, stringJoiner.toString(), DebugLogLevel.ERROR);
        } else {
            HomeAudio.sessionManager.setConnectingSession(null);
            HomeAudio.sessionManager.updateSessions(new Session[0]);

            if (!NetworkConnectivity.IS_CONNECTED) {
                Application.log().addGeneral(TAG, "not reconnecting, network state is not connected", DebugLogLevel.WARN);
                return;
            }

            // A caller must clear isReconnecting before calling, as handleThrowable does;
            // otherwise the call is dropped with only a warning.
            if (Server.getIsReconnecting()) {
                Application.log().addGeneral(TAG, "not reconnecting, already reconnecting", DebugLogLevel.WARN);
                return;
            }

            if (Server.getIsShuttingDown()) {
                Application.log().addGeneral(TAG, "not reconnecting shutting down", DebugLogLevel.WARN);
                return;
            }

            if (SystemUtil.isBlockingData()) {
                Application.log().addGeneral(TAG, "not reconnecting, restricted data and metered connection", DebugLogLevel.WARN);
                return;
            }

            if (!NetworkConnectivity.IS_CONNECTED) {
                Application.log().addGeneral(TAG, "not reconnecting, network state is not connected", DebugLogLevel.WARN);
                return;
            }

            // When the device is joined to its own session, any stored Chromecast session id, auth
            // token and active flag are cleared.
            if (HomeAudio.isConnectedToSelf()) {
                if (!Application.preferences().getChromecastSessionId().isEmpty()) {
                    Application.log().addGeneral(TAG, "Found connected to self with chromecast keys - removing CC keys", DebugLogLevel.WARN);
                    Application.preferences().setChromecastAuthToken("");
                    Application.preferences().setChromecastSessionId("");
                    Application.preferences().setChromecastActive(false);
                }
            }

            // Setting reconnecting here means a second reconnectSession call that arrives before
            // the delayed connect runs is turned away by the guard above.
            Server.setConnected(false);
            Server.setIsReconnecting(true);
            HomeAudio.setIsJoining(false);

            // Mention the delay in the log when one is set.
            if(delay > 0){
                // Integer division: a delay of 5000 logs 5 seconds, and 1500 logs 1.
                Application.log().addGeneral(TAG, "Reconnecting websocket in " + delay / 1000 + " seconds", DebugLogLevel.INFO);
            }else{
                Application.log().addGeneral(TAG, "Reconnecting websocket", DebugLogLevel.INFO);
            }

            // Start the connection.
            postDelayed(() -> executeConnect(session), delay);
        }
    }

        /**
         * This connects to the provided session by fetching a token first
         *
         * @param session the session ID to connect to.
         */
        private void executeConnect(String session) {

            // Use the CompletableFuture
            CompletableFuture
                    // Start by supplying an async get of the Play Queue Token
                    // Checked exceptions are wrapped so they pass through the future
                    .supplyAsync(() -> {
                        // supplyAsync is given no executor, so this runs on the common
                        // ForkJoinPool rather than on the chain's executor.
                        try {
                            return getPlayQueueToken();
                        } catch (ChainException e) {
                            throw new RuntimeException(e);
                        }
                    })
                    // Once the token is supplied, connect to the session
                    .thenApply(resp -> {
                        try {
                            // connect always returns null; the token reaches the listener later
                            // through onReadyToConnect.
                            return connect(session, resp.getToken());
                        } catch (ChainException e) {
                            throw new RuntimeException(e);
                        }
                    })
                    // Catch any erroring exceptions and deal with it
                    .exceptionally(e -> {
                        // Check if the throwable is an auth failure.
                        ChainException potentialAuthFailure = isThrowableAuthFailure(e);

                        // If the auth failure isn't null, then we have errored with unauthorised credentials
                        if(potentialAuthFailure != null){
                            // Notify the post service of this exception.
                            postException(potentialAuthFailure);

                            // Auth failures end the attempt here. handleThrowable is not called,
                            // so the Server and HomeAudio flags keep their values and no reconnect
                            // is scheduled.
                            return null;
                        } else {

                            // Handle throwing the exception.
                            handleThrowable(e);

                            {
                                // A started player that is not playing stops the retry loop; with
                                // no player, or a player that has not started, the retry still
                                // goes ahead.
                                if (Application.player() != null) {
                                    if (Application.player().isHasStarted() && !Application.player().getPlayState()) {

                                        Application.log().addGeneral(TAG, "Player not playing - not reconnecting", DebugLogLevel.WARN);

                                        return null;
                                    }
                                }

                                // handleThrowable has just cleared connected and reconnecting,
                                // which reconnectSession's guards would otherwise reject, so this
                                // schedules a full new token fetch 5000 ms later.
                                reconnectSession(session, 5 * 1000L);
                            }
                            return null;
                        }
                    });
        }

        /**
         * Prepares HomeAudio and preferences for joining sessionId and then validates the library;
         * whether pqToken reaches the listener is decided in onValidated. While another join is in
         * progress it returns at once with nothing changed. When data is restricted it clears the
         * reconnecting flag, so a later reconnect is not blocked.
         */
        private Void connect(String sessionId, String pqToken) throws ChainException {
            // Check if we are already joining something, exit early.
            if(HomeAudio.getIsJoining()){
                Application.log().addNetwork(TAG, "Home Audio is already joining - skipping", DebugLogLevel.INFO);
                return null;
            } else if (SystemUtil.isBlockingData()) {

                Application.log().addGeneral(TAG, "not connecting, restricted data and metered connection", DebugLogLevel.WARN);

                Server.setIsReconnecting(false);

                return null;
            }

            // Set up the config variables for joining
            HomeAudio.setIsJoining(true);
            HomeAudio.setRole(Server.Role.PLAYER);

            // For example, with connected session A and target B this is true, while reconnecting
            // to A gives false.
            HomeAudio.setComingFromAnotherSession(!sessionId.equals(HomeAudio.getConnectedSessionId()));

            // The device's own session id is stored as an empty string, so joining self leaves no
            // connected-session id in preferences.
            String sessionToStore = sessionId.equals(Application.preferences().getDeviceSessionId()) ? "" : sessionId;
            Application.preferences().setConnectedSessionId(sessionToStore);

            HomeAudio.setFirstGet(false);

            // Validate the library before connecting.
            Application.log().addNetwork(TAG, "Validating library for PQ connection: " + sessionId, DebugLogLevel.INFO);

            // Use the new Library Chain to validate the library in the same way
            new LibraryChain(new LibraryChain.LibraryChainListener() {
                /**
                 * Forward library progress to the listener.
                 *
                 * @param progress The progress value.
                 */
                @Override
                public void onUpdated(int progress) {
                    // Progress is forwarded through post, like every listener call in this class.
                    post(() -> ((PlayQueueChainListener) listener).onUpdated(progress));
                }

                @Override
                public void onValidated() {
                    // isJoining is cleared before the fallback so that the recursive
                    // executeConnect for the device's own session is not skipped by the joining
                    // guard in connect.
                    if(!HomeAudio.sessionManager.validateConnectedSession()){

                        // Session not found, connect to self.
                        Application.log().addGeneral(TAG, "Update Status complete - Unable to find session, connecting to self", DebugLogLevel.ERROR);
                        HomeAudio.setIsJoining(false);
                        executeConnect(Application.preferences().getDeviceSessionId());
                        return;
                    }

                    // Search for the session
                    Session connectingSession = HomeAudio.sessionManager.findSession(sessionId);

                    if (connectingSession != null)
                    {
                        // A Chromecast session is only handed over when Google Play services are
                        // present; without them it falls through to the Sonos check and the
                        // general path.
                        if(SystemUtil.hasGooglePlayServices()) {
                            if (connectingSession.isChromecastSession()) {
                                Application.log().addNetwork(TAG, "Reconnecting Chromecast session: " + Application.preferences().getDeviceSessionId(), DebugLogLevel.INFO);
                                post(() -> ((PlayQueueChainListener) listener).onReadyToConnect(pqToken));

                                return;
                            }
                        }

                        if(connectingSession.getClient() != null)
                        {
                            // A client name containing sonos in any letter case counts as Sonos.
                            // If no Sonos group is connecting or joined, the chain connects to the
                            // device's own session instead.
                            if (connectingSession.getClient().toLowerCase().contains("sonos")) {
                                if (Sonos.getConnectingGroup() == null && Sonos.getJoinedGroup() == null) {
                                    Application.log().addNetwork(TAG, "Reconnecting Sonos session", DebugLogLevel.INFO);
                                    HomeAudio.setIsJoining(false);
                                    executeConnect(Application.preferences().getDeviceSessionId());

                                    return;
                                }
                            }
                        }
                    }

                    Application.log().addNetwork(TAG, "Connecting session: " + sessionId, DebugLogLevel.INFO);

                    // Reached for any found session that is neither a handed-over Chromecast
                    // session nor a redirected Sonos one, and also when findSession returns null.
                    post(()-> ((PlayQueueChainListener) listener).onReadyToConnect(pqToken));
                }

                /**
                 * Exception injector for Library Chain.
                 *
                 * @param e The resulting exception.
                 */
                @Override
                public void onException(ChainException e) {
                    // The exception is rethrown unchecked instead of being passed to this chain's
                    // listener.
                    throw new RuntimeException(e);
                }
            }).validate();

            return null;
        }

    /**
     * Get a play queue token.
     *
     * @return The returned response containing the token.
     * @throws ChainException Any issues as detailed by the exception.
     */
    public PlayQueueTokenResponse getPlayQueueToken() throws ChainException {

        // Restricted data fails fast with the localized message, before any token refresh or
        // network call.
        if (SystemUtil.isBlockingData()) {
            throw new ChainException(TAG, Application.getContext().getResources().getString(R.string.ib_restrict_data_toast));
        }

        OAuth.validateTokenOrRefresh();

        PlayQueueTokenRequest request = new PlayQueueTokenRequest();
        PlayQueueTokenResponse response;

        // try-with-resources closes the okhttp Response on every path. A null body raises
        // NullPointerException, which is not turned into a ChainException.
        try (Response raw = Application.api().postFast(Application.api().createBody(request), request.getMode())) {

             response = Application.api().getGson().fromJson(Objects.requireNonNull(raw.body()).string(), PlayQueueTokenResponse.class);

            // getApiException turns an invalid response into a ChainException, which is thrown;
            // the catch below wraps only IOException.
            if (!Api.isValidResponse(response)) {
                throw getApiException(response);
            }
        } catch (IOException e) {
            throw new ChainException(TAG, e);
        }

        return response;
    }

    /**
     * Handles throwables as the parent does and also resets the connection state.
     *
     * @param throwable The thrown object
     */
    @Override
    protected void handleThrowable(Throwable throwable) {
        // Use the parent class version first.
        super.handleThrowable(throwable);

        // Reset the connection state.
        Server.setConnected(false);
        // Clearing these flags lets a later reconnectSession pass its connected and reconnecting
        // guards.
        Server.setIsReconnecting(false);
        HomeAudio.setIsJoining(false);
    }

    /**
     * Interface for a Listener in Play Queue chain
     */
    public interface PlayQueueChainListener extends LibraryChain.LibraryChainListener{

        /**
         * Notifies when the UI can connect to the session.
         *
         * @param pqToken The token to use to connect to the session
         */
        void onReadyToConnect(String pqToken);
    }

}
