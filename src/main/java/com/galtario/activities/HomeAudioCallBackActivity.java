/*
 * Adds Google Cast, Sonos group and Home Audio socket handling on top of ActionActivity, and
 * serves as the socket's ResponseListener. Connecting to a Chromecast runs through
 * connectChromecast, AuthenticateTask, route selection, sessionManagerListener.onSessionStarted
 * and loginChromecast. Connecting to Sonos runs through a chain of four tasks that ends in
 * CreateOrJoinTask. Each attempt sets a waiting flag that updateSessions clears once the matching
 * session appears in HomeAudio.sessionManager; delayed Handler posts refresh status and then fail
 * the attempt if the flag is still set. Successful and failed paths alike end in connectHomeAudio,
 * which notifies both the superclass and MusicMediaService. onProcessState applies incoming server
 * State to the local queue, repeat mode, speed, volume and player.
 */
package com.galtario.activities;

import android.app.Dialog;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;

import androidx.fragment.app.Fragment;
import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.ApplicationMetadata;
import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.CastStateListener;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.galtario.BroadcastApplication;
import com.galtario.R;
import com.galtario.SnackbarManager;
import com.galtario.fragments.BaseFragment;
import com.galtario.fragments.ConfirmationDialogFragment;
import com.galtario.fragments.FeedbackFragment;
import com.galtario.fragments.FullscreenPlayerFragment;
import com.galtario.fragments.IdlePlayQueueFragment;
import com.galtario.fragments.MyDevicesFragment;
import com.galtario.fragments.MyDevicesSelectorFragment;
import com.galtario.fragments.PlayQueueSettingsFragment;
import com.galtario.iblib.Application;
import com.galtario.iblib.NetworkConnectivity;
import com.galtario.iblib.api.model.Preferences;
import com.galtario.iblib.api.model.Session;
import com.galtario.iblib.api.response.SimpleResponse;
import com.galtario.iblib.api.task.AuthenticateDeviceTask;
import com.galtario.iblib.api.task.AuthenticateTask;
import com.galtario.iblib.chain.ChainException;
import com.galtario.iblib.chain.StatusChain;
import com.galtario.iblib.chromecast.CastChannel;
import com.galtario.iblib.chromecast.CastChannelRequest;
import com.galtario.iblib.chromecast.CastStatus;
import com.galtario.iblib.database.provider.JsonQuery;
import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.homeAudio.HomeAudio;
import com.galtario.iblib.homeAudio.MediaRouterCallback;
import com.galtario.iblib.homeAudio.serializable.Position;
import com.galtario.iblib.homeAudio.serializable.State;
import com.galtario.iblib.homeAudio.socket.Listener;
import com.galtario.iblib.homeAudio.socket.ResponseListener;
import com.galtario.iblib.homeAudio.socket.Server;
import com.galtario.iblib.ndk.SongParcelable;
import com.galtario.iblib.queue.QueueType;
import com.galtario.iblib.queue.RepeatState;
import com.galtario.iblib.sonos.Sonos;
import com.galtario.iblib.sonos.task.CreateOrJoinTask;
import com.galtario.iblib.sonos.task.GetPlaybackTask;
import com.galtario.iblib.sonos.task.MatchAccountTask;
import com.galtario.iblib.util.SystemUtil;
import com.galtario.iblib.util.task.GetSystemVolumeTask;
import com.galtario.services.MusicMediaService;

import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.Executors;

/**
 * Activity layer that adds Chromecast, Sonos and Home Audio handling
 */
public class HomeAudioCallBackActivity extends ActionActivity implements ResponseListener {
    public static final String TAG = "HomeAudioCallBackActivity";
    /**
     * Delay before a still-pending Chromecast connection triggers a status refresh. The failure
     * timer using CHROMECAST_TIMEOUT_DELAY is only armed when this one fires, so an attempt fails
     * at the earliest 5000 + 10000 = 15000 ms after loginChromecast.
     */
    public static final long CHROMECAST_REFRESH_SESSIONS_DELAY = 5000L;
    public static final long CHROMECAST_TIMEOUT_DELAY = 10000L;
    /**
     * Same two-stage timing for Sonos, counted from CreateOrJoinTask success: a status refresh
     * after 5000 ms, then failure 10000 ms later if waitingForSonosSession is still set.
     */
    public static final long SONOS_REFRESH_SESSIONS_DELAY = 5000L;
    public static final long SONOS_TIMEOUT_DELAY = 10000L;

    /**
     * Built once in onPostResume and reused afterwards. mediaRouterCallback is added with passive
     * discovery on resume and removed on pause; triggerChromecastScan temporarily swaps it to
     * active scanning.
     */
    MediaRouter mediaRouter;
    MediaRouterCallback mediaRouterCallback;
    MediaRouteSelector mediaRouteSelector;
    /**
     * Assigned inside the asynchronous success listener in onCreate, so it stays null until the
     * shared CastContext has loaded, and stays null for good when Play Services is missing or
     * loading fails.
     */
    CastContext castContext;
    /**
     * Device matched by id against HomeAudio.sessionManager's last known media routes, in
     * connectChromecast or onSessionResumed. loginChromecast returns early while it is null, and
     * updateSessions reads its id while a Chromecast attempt is pending.
     */
    CastDevice selectedCastDevice;

    /**
     * Route whose select() call starts the Cast session once AuthenticateTask has returned a
     * token; it is matched together with selectedCastDevice from the same route.
     */
    MediaRouter.RouteInfo selectedMediaRoute;

    /**
     * True from the start of authentication in connectChromecast until updateSessions finds the
     * matching session or chromecastFailed runs. While it is set, onProcessState ignores incoming
     * state and the delayed posts from loginChromecast act.
     */
    boolean waitingForChromecastSession = false;
    /**
     * Limits onSessionStartFailed to a single automatic retry of connectChromecast for its two
     * listed error codes; chromecastFailed resets it so the next attempt again gets one retry.
     */
    boolean hasFailedConnectingCC = false;

    /**
     * Hold the pending refresh and failure posts from loginChromecast so that clearCCHandlers can
     * cancel both once the session is found or the attempt fails.
     */
    Handler chromecastWaitHandler = null;
    Handler chromecastErrorHandler = null;
    /**
     * Target of the latest connectChromecast call, kept so onSessionStartFailed can retry with the
     * same session.
     */
    Session targetCCSession = null;

    /**
     * Set when CreateOrJoinTask succeeds; cleared when updateSessions finds the Sonos session or
     * when sonosFailed runs. onProcessState skips all incoming state while it is true.
     */
    boolean waitingForSonosSession = false;

    /**
     * Pending revert from active scanning back to passive discovery. It is kept so that a new scan
     * can cancel the previous revert and clearCCHandlers can run it at once.
     */
    Handler activeScanHandler = null;
    Runnable activeScanRunnable = null;

    /**
     * Listener that does nothing, registered in onCreate and removed in onDestroy; the same
     * instance has to be used for both calls so that the removal matches.
     */
    CastStateListener castStateListener = state -> {};

    /**
     * Attached to the current CastSession in loginChromecast and detached in chromecastFailed and
     * releaseObjects. Only onVolumeChanged adds behaviour; every other callback just defers to
     * Cast.Listener.
     */
    Cast.Listener castListener = new Cast.Listener() {
        @Override
        public void onActiveInputStateChanged(int i) {
            super.onActiveInputStateChanged(i);
        }

        @Override
        public void onApplicationDisconnected(int i) {
            super.onApplicationDisconnected(i);
        }

        @Override
        public void onApplicationMetadataChanged(ApplicationMetadata applicationMetadata) {
            super.onApplicationMetadataChanged(applicationMetadata);
        }

        @Override
        public void onApplicationStatusChanged() {
            super.onApplicationStatusChanged();
        }

        @Override
        public void onStandbyStateChanged(int i) {
            super.onStandbyStateChanged(i);
        }

        @Override
        public void onVolumeChanged() {
            super.onVolumeChanged();

            // Mirrors the receiver volume onto the phone's music stream only when it differs from
            // the last stored value, so repeated callbacks with the same volume change nothing.
            // Cast volume control must also be enabled in preferences.
            if (selectedCastSession != null) {
                Application.log().addGeneral(HomeAudioCallBackActivity.TAG, "castListener - onVolumeChanged: " + selectedCastSession.getVolume(), DebugLogLevel.INFO);

                if (!Application.preferences().getChromecastLastVolume().equals(selectedCastSession.getVolume())) {
                    Application.preferences().setChromecastLastVolume(selectedCastSession.getVolume());
                    if (Application.preferences().getCCVolumeControl()) {
                        // Cast volume runs from 0.0 to 1.0, so it is scaled by the stream maximum
                        // that the task reports: 0.4 with a maximum of 15 gives (int) (0.4 * 15) =
                        // 6.
                        new GetSystemVolumeTask((volume, maxVolume) -> {
                            AudioManager audioManager = SystemUtil.getAudioManager();
                            // Checked again because the task result arrives later, and the Cast
                            // session may have ended in between.
                            if (audioManager != null && selectedCastSession != null) {
                                chromecastSentVolume = true;
                                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int) (selectedCastSession.getVolume() * maxVolume), 0);
                            }
                        }).execute();
                    }
                }
            }
        }
    };

    SessionManagerListener<CastSession> sessionManagerListener = new SessionManagerListener<CastSession>() {
        @Override
        public void onSessionStarting(CastSession castSession) {
            Application.log().addGeneral(HomeAudioCallBackActivity.TAG, "onSessionStarting", DebugLogLevel.DEBUG);
        }

        @Override
        public void onSessionStarted(final CastSession session, String sessionId) {
            Application.log().addGeneral(HomeAudioCallBackActivity.TAG, "onSessionStarted: (cast session id): " + sessionId + " (cast device id): " + (session.getCastDevice() != null ? session.getCastDevice().getDeviceId() : "null device"), DebugLogLevel.DEBUG);
            // Stores the session and its Cast session id and marks casting active. loginChromecast
            // then opens the custom channel and sends the stored auth token, user id and device
            // details.
            selectedCastSession = session;
            Application.preferences().setChromecastCastSessionId(sessionId);
            Application.preferences().setChromecastActive(true);

            HomeAudioCallBackActivity.this.loginChromecast();

            // With Cast volume control on, a receiver below full volume sets the phone stream to
            // match and mutes the local player; at exactly 1.0 nothing is changed. For example,
            // 0.5 with a stream maximum of 15 gives changeVolume(7, false).
            if (Application.preferences().getCCVolumeControl()) {
                final double ccCastSessionVolume = selectedCastSession.getVolume();
                if (ccCastSessionVolume < 1.0) {

                    Application.log().addGeneral(HomeAudioCallBackActivity.TAG, "Setting volume from CC cast session: " + ccCastSessionVolume, DebugLogLevel.INFO);
                    Application.preferences().setChromecastLastVolume(ccCastSessionVolume);
                    Application.player().setMuted(true);

                    new GetSystemVolumeTask((volume, maxVolume) -> {
                        HomeAudioCallBackActivity.this.changeVolume((int) (ccCastSessionVolume * maxVolume), false);
                    }).execute();
                }
            }
        }

        @Override
        public void onSessionStartFailed(CastSession castSession, int errorCode) {
            Application.log().addGeneral(HomeAudioCallBackActivity.TAG, "onSessionStartFailed: " + CastStatus.getStatusDescription(castContext, errorCode), DebugLogLevel.ERROR);
            // For either of these two codes, the first failure retries connectChromecast with
            // targetCCSession. A second failure of that kind, or any other code, goes to
            // chromecastFailed(true), which also shows the "Unable to connect" snackbar.
            if (errorCode == 3100 || errorCode == 2150) {
                if (!hasFailedConnectingCC) {
                    HomeAudioCallBackActivity.this.connectChromecast(targetCCSession);
                    hasFailedConnectingCC = true;
                } else {
                    HomeAudioCallBackActivity.this.chromecastFailed(true);
                }
            } else {
                HomeAudioCallBackActivity.this.chromecastFailed(true);
            }
        }

        @Override
        public void onSessionEnding(CastSession castSession) {

        }

        @Override
        public void onSessionEnded(CastSession castSession, int errorCode) {
            Application.log().addGeneral(HomeAudioCallBackActivity.TAG, "onSessionEnded: " + CastStatus.getStatusDescription(castContext, errorCode), DebugLogLevel.INFO);

            // The snackbar appears only while preferences still mark casting as active.
            // disconnectChromecast and cleanChromecast clear that flag first, so an end they cause
            // shows no message.
            if (Application.preferences().getChromecastActive()) {
                SnackbarManager.show(getResources().getString(R.string.ib_connected_chromecast_disconnected), null, false);
            }
            Application.player().pause(false);
            // Without Wi-Fi or a connection, the stored Chromecast session id is copied to
            // HomeAudio.wifiKilledChromecastSession. This has to happen before cleanChromecast
            // below blanks that preference.
            if (!NetworkConnectivity.HAS_WIFI || !NetworkConnectivity.IS_CONNECTED) {
                if (!Application.preferences().getChromecastSessionId().isEmpty()) {
                    HomeAudio.wifiKilledChromecastSession = Application.preferences().getChromecastSessionId();
                    Application.log().addGeneral(HomeAudioCallBackActivity.TAG, "Chromecast ENDED without network or WIFI... will attempt to reconnect when WIFI is available", DebugLogLevel.WARN);
                }
            }

            // cleanChromecast comes first: it clears the Chromecast preferences and, when the
            // connected session is a Chromecast one, starts the switch back to the device session.
            // chromecastFailed(false) then resets the flags without the failure snackbar.
            HomeAudioCallBackActivity.this.cleanChromecast();
            HomeAudioCallBackActivity.this.chromecastFailed(false);
            HomeAudioCallBackActivity.this.pause();
            HomeAudioCallBackActivity.this.updateSessions();
            // Always unmute the device when the chromecast session ends
            HomeAudioCallBackActivity.this.setMute(false);
        }

        @Override
        public void onSessionResuming(CastSession castSession, String sessionId) {
            Application.log().addGeneral(HomeAudioCallBackActivity.TAG, "onSessionResuming (cast session id): " + sessionId + " connected: " + castSession.isConnected(), DebugLogLevel.DEBUG);

        }

        @Override
        public void onSessionResumed(CastSession castSession, boolean wasSuspended) {
            Application.log().addGeneral(HomeAudioCallBackActivity.TAG, "onSessionResumed (was suspended): " + wasSuspended, DebugLogLevel.DEBUG);

            // When no Cast session is held locally, the device and route are recovered by matching
            // the resumed session's device id against the last known media routes.
            // selectedCastSession itself is not set here.
            if (selectedCastSession == null && castSession.getCastDevice() != null) {
                selectedMediaRoute = null;
                for (MediaRouter.RouteInfo route : HomeAudio.sessionManager.getLastKnownMediaRoutes()) {
                    CastDevice device = CastDevice.getFromBundle(route.getExtras());
                    if (device != null && device.getDeviceId().equals(castSession.getCastDevice().getDeviceId())) {

                        selectedCastDevice = device;
                        selectedMediaRoute = route;
                        break;
                    }
                }
            }

            // A stored Chromecast session id that the session manager still knows is rejoined:
            // reconnecting is switched on and joining off before connectHomeAudio. An unknown id
            // is only logged.
            if (!Application.preferences().getChromecastSessionId().isEmpty()) {
                Session session = HomeAudio.sessionManager.findSession(Application.preferences().getChromecastSessionId());
                if (session != null) {
                    Application.log().addGeneral(HomeAudioCallBackActivity.TAG, "Reconnecting Chromecast for iB session (iB session)" + session.getSessionUuid(), DebugLogLevel.INFO);
                    Server.setIsReconnecting(true);
                    HomeAudio.setIsJoining(false);
                    HomeAudioCallBackActivity.this.connectHomeAudio(session.getSessionUuid(), null);
                } else {
                    Application.log().addGeneral(HomeAudioCallBackActivity.TAG, "Chromecast unable to find iB session: (cast session id)" + Application.preferences().getChromecastSessionId(), DebugLogLevel.INFO);
                }
            }
        }

        @Override
        public void onSessionResumeFailed(CastSession castSession, int errorCode) {
            Application.log().addGeneral(HomeAudioCallBackActivity.TAG, "onSessionResumeFailed: " + CastStatus.getStatusDescription(castContext, errorCode) + " connected: " + castSession.isConnected(), DebugLogLevel.ERROR);
            // A failed resume gets the same cleanup as an ended session, but without the pause,
            // the session refresh or the unmute.
            HomeAudioCallBackActivity.this.cleanChromecast();
            HomeAudioCallBackActivity.this.chromecastFailed(false);
        }

        @Override
        public void onSessionSuspended(CastSession castSession, int errorCode) {
            Application.log().addGeneral(HomeAudioCallBackActivity.TAG, "onSessionSuspended: " + CastStatus.getStatusDescription(castContext, errorCode), DebugLogLevel.DEBUG);
        }
    };

    /**
     * Clean up all Chromecast Preferences and return to the device session if casting was active
     */
    private void cleanChromecast() {
        // Blanks the Cast session and the three stored Chromecast values. The empty auth token is
        // what loginChromecast would send until connectChromecast stores a new one.
        selectedCastSession = null;
        Application.preferences().setChromecastActive(false);
        Application.preferences().setChromecastSessionId("");
        Application.preferences().setChromecastAuthToken("");

        try {
            // Returns to the device session only when the connected session is a Chromecast one
            // and is not already the device session. The try block keeps any lookup exception
            // inside this method, which runs from Cast callbacks.
            if (HomeAudio.sessionManager.getConnectedSession() != null &&
                    (HomeAudio.sessionManager.getConnectedSession().isChromecastSession() || HomeAudio.sessionManager.getConnectedSession().isChromecast())
                    && !HomeAudio.getConnectedSessionId().equals(Application.preferences().getDeviceSessionId())) {
                Application.log().addGeneral(HomeAudioCallBackActivity.TAG, "Chromecast STOP CASTING detected, returning to device session", DebugLogLevel.INFO);
                connectHomeAudio(Application.preferences().getDeviceSessionId(), null);
            }
        } catch (Exception e) {
            Application.log().addGeneral(HomeAudioCallBackActivity.TAG, "Exception " + e.getMessage(), DebugLogLevel.ERROR);
        }
    }

    /**
     * Initialize iBroadcast Cast Player
     */
    private void loginChromecast() {
        Application.log().addGeneral(HomeAudioCallBackActivity.TAG, "Logging in Chromecast device", DebugLogLevel.INFO);

        if (selectedCastDevice == null) {
            Application.log().addGeneral(HomeAudioCallBackActivity.TAG, "Previously selected cast device unavailable", DebugLogLevel.WARN);
            return;
        }

        // Locale.US keeps the digits ASCII whatever the device locale; a user id of 42 becomes
        // "42".
        final String userIdSend = String.format(Locale.US, "%d", Application.preferences().getUserId());
        final CastChannelRequest castRequest = new CastChannelRequest(
                Application.preferences().getChromecastAuthToken(),
                userIdSend,
                selectedCastDevice.getFriendlyName(),
                selectedCastDevice.getDeviceId());
        // The request JSON combines the token stored by connectChromecast with the device's
        // friendly name and id, and is serialized with the shared Gson instance from HomeAudio.
        final String castRequestJSON = HomeAudio.getGson().toJson(castRequest);

        // Reads the framework's current session rather than selectedCastSession. With no current
        // session, neither the listener, the channel nor the timers below are set up.
        final CastSession castSession = castContext.getSessionManager().getCurrentCastSession();
        if (castSession == null) {
            return;
        }

        castSession.addCastListener(castListener);

        try {
            // Messages on the app's namespace are matched as whole strings, including the outer
            // quotes and escaped inner quotes. A payload with other spacing or key order falls to
            // the default branch and is only logged.
            castSession.setMessageReceivedCallbacks("urn:x-cast:com.galtario.cast.player.message", new CastChannel() {
                @Override
                public void onMessageReceived(CastDevice castDevice, String namespace, String message) {
                    switch (message) {
                        case "\"{\\\"command\\\":\\\"stop_casting\\\"}\"":
                            Application.log().addNetwork("CastChannel", "STOP_CASTING", DebugLogLevel.INFO);
                            // A stop from the receiver side switches the socket back to the device
                            // session.
                            HomeAudioCallBackActivity.this.connectHomeAudio(Application.preferences().getDeviceSessionId(), null);
                            break;
                        case "\"{\\\"command\\\":\\\"started\\\"}\"":
                            Application.log().addNetwork("CastChannel", "STARTED", DebugLogLevel.INFO);
                            // Refreshes status and then calls updateSessions, which clears
                            // waitingForChromecastSession and cancels the timers once the
                            // Chromecast session shows up.
                            new StatusChain(new StatusChain.StatusChainListener() {
                                @Override
                                public void onException(ChainException e) {
                                    onHandleChainException(e);
                                }

                                @Override
                                public void onReceivedStatus(SimpleResponse result) {
                                    HomeAudioCallBackActivity.this.updateSessions();
                                    onStatusUpdated();
                                }
                            }).get(null);
                            break;
                        case "\"{\\\"command\\\":\\\"load_start\\\"}\"":
                            Application.log().addNetwork("CastChannel", "LOAD_START", DebugLogLevel.INFO);
                            // load_start and load_stop toggle the flag that makes onProcessState
                            // ignore incoming state while a Chromecast session is loading a track.
                            Application.preferences().setChromecastTrackLoading(true);
                            break;
                        case "\"{\\\"command\\\":\\\"load_stop\\\"}\"":
                            Application.log().addNetwork("CastChannel", "LOAD_STOP", DebugLogLevel.INFO);
                            Application.preferences().setChromecastTrackLoading(false);
                            break;
                        default:
                            Application.log().addNetwork("CastChannel", "onMessageReceived " + message, DebugLogLevel.INFO);
                            break;
                    }
                }
            });
        } catch (IOException e) {
            // A failed channel registration is only logged, and the request on the next line is
            // still sent.
            Application.log().silentFail(e);
        }

        // Sent after the message callbacks are registered, so the receiver's replies to this
        // request have a handler.
        castSession.sendMessage("urn:x-cast:com.galtario.cast.player.message", castRequestJSON);

        chromecastWaitHandler = new Handler();
        // The refresh runs only if the attempt is still pending; the failure post is created here
        // rather than up front, so it counts from the refresh and not from login.
        chromecastWaitHandler.postDelayed(() -> {
            if (waitingForChromecastSession) {
                Application.log().addGeneral(TAG, "Chromecast still waiting, refreshing status", DebugLogLevel.INFO);

                new StatusChain(new StatusChain.StatusChainListener() {
                    @Override
                    public void onException(ChainException e) {
                        onHandleChainException(e);
                    }

                    @Override
                    public void onReceivedStatus(SimpleResponse result) {
                        HomeAudioCallBackActivity.this.updateSessions();
                        onStatusUpdated();
                    }
                }).get(null);

                chromecastErrorHandler = new Handler();
                chromecastErrorHandler.postDelayed(() -> {
                    if (waitingForChromecastSession) {
                        Application.log().addGeneral(HomeAudioCallBackActivity.TAG, "Chromecast still waiting, failing", DebugLogLevel.ERROR);
                        HomeAudioCallBackActivity.this.chromecastFailed(true);
                    }
                }, CHROMECAST_TIMEOUT_DELAY);
            }
        }, CHROMECAST_REFRESH_SESSIONS_DELAY);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (SystemUtil.hasGooglePlayServices()) {
            // The shared CastContext loads on a single-thread executor. Listeners are attached
            // only in the success callback, so nothing Cast-related is registered before it
            // completes.
            CastContext.getSharedInstance(this, Executors.newSingleThreadExecutor()).addOnSuccessListener(castContext -> {

                this.castContext = castContext;
                try {
                    // Fetched again synchronously inside the try, so an exception at this point or
                    // while adding listeners is logged instead of being thrown.
                    this.castContext = CastContext.getSharedInstance(this);
                    this.castContext.addCastStateListener(castStateListener);
                    this.castContext.getSessionManager().addSessionManagerListener(sessionManagerListener, CastSession.class);
                } catch (final Exception e) {
                    Application.log().addGeneral(HomeAudioCallBackActivity.TAG, "Unable to CC instance " + e.getMessage(), DebugLogLevel.ERROR);
                }
            }).addOnFailureListener(e -> Application.log().addGeneral(HomeAudioCallBackActivity.TAG, "Unable to load CC, wrong version? " + e.getMessage(), DebugLogLevel.ERROR));
        } else {
            Application.log().addGeneral(HomeAudioCallBackActivity.TAG, "Google Play Services not available", DebugLogLevel.WARN);
        }

        // Clears the shutting-down flag so that onFailure handles socket failures again.
        Server.setIsShuttingDown(false);
    }

    @Override
    public void onDestroy() {
        if (SystemUtil.hasGooglePlayServices()) {
            // The null check covers a CastContext that never loaded; the same listener instances
            // registered in onCreate are removed here.
            if (castContext != null) {
                castContext.getSessionManager().removeSessionManagerListener(sessionManagerListener, CastSession.class);
                castContext.removeCastStateListener(castStateListener);
            }
        }
        super.onDestroy();
    }

    @Override
    public void onPostResume() {
        super.onPostResume();

        if (SystemUtil.hasGooglePlayServices()) {
            // The selector matches only routes for the receiver id supplied by the API endpoints.
            // On later resumes the existing callback is added again with passive discovery,
            // undoing the removal in onPause.
            if (mediaRouter == null) {
                Application.log().addGeneral(HomeAudioCallBackActivity.TAG, "Creating Media Router", DebugLogLevel.INFO);

                mediaRouter = MediaRouter.getInstance(this);
                mediaRouteSelector = new MediaRouteSelector.Builder().addControlCategory(CastMediaControlIntent.categoryForCast(Application.api().getEndpointManager().getEndpoints().getChromecastReceiverId())).build();
                mediaRouterCallback = new MediaRouterCallback(mediaRouter, mediaRouteSelector);
                mediaRouter.addCallback(mediaRouteSelector, mediaRouterCallback, MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY);
            } else if (mediaRouterCallback != null) {
                mediaRouter.addCallback(mediaRouteSelector, mediaRouterCallback, MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY);
            }
        }

        Application.log().addNetwork(HomeAudioCallBackActivity.TAG, "Activity setting ResponseListener", DebugLogLevel.INFO);
        // Set on every resume, so socket callbacks go to the activity resumed most recently.
        Listener.responseListener = this;

        // Reconnects only when the server is neither connected nor already reconnecting.
        if (!Server.isConnected() && !Server.getIsReconnecting()) {
            Application.log().addGeneral(HomeAudioCallBackActivity.TAG, "PQ not connected, reconnecting", DebugLogLevel.INFO);

            // This device counts as controlling another session when a connected id is stored,
            // differs from the device's own session id, and the local player is not muted. The
            // user is then asked whether to keep controlling or to switch back.
            if (!Application.preferences().getConnectedSessionId().isEmpty() && !Application.preferences().getDeviceSessionId().equals(Application.preferences().getConnectedSessionId()) && !Application.player().isMuted()) {
                Application.log().addGeneral(HomeAudioCallBackActivity.TAG, "Player controller detected", DebugLogLevel.WARN);
                // Connected to another session
                Session session = HomeAudio.sessionManager.findSession(Application.preferences().getConnectedSessionId());
                if (session != null) {
                    final ConfirmationDialogFragment confirmationDialogFragment = ConfirmationDialogFragment.newInstance(getString(R.string.ib_connected_play_queue), getString(R.string.ib_connected_device, session.getDevice_name()), getString(R.string.ib_connected_keep_listening), getString(R.string.ib_connected_switch_device));
                    confirmationDialogFragment.setListener(new ConfirmationDialogFragment.ConfirmationListener() {
                        @Override
                        public void onOk() {
                            BroadcastApplication.log().addUI(HomeAudioCallBackActivity.TAG, getString(R.string.ib_connected_listen_as_controller), DebugLogLevel.INFO);
                            // Keep listening as a controller: reconnect to the currently connected
                            // session.
                            connectHomeAudio(HomeAudio.getConnectedSessionId(), null);
                        }

                        @Override
                        public void onCancel() {
                            // Switching device stores the device session as the connected one
                            // before reconnecting to it; dismissing the dialog does the same.
                            BroadcastApplication.log().addUI(HomeAudioCallBackActivity.TAG, getString(R.string.ib_connected_switch_device), DebugLogLevel.INFO);
                            Application.preferences().setConnectedSessionId(Application.preferences().getDeviceSessionId());
                            connectHomeAudio(Application.preferences().getDeviceSessionId(), null);
                        }

                        @Override
                        public void onDismiss() {
                            BroadcastApplication.log().addUI(HomeAudioCallBackActivity.TAG, "Player controller confirmation - Dismissed", DebugLogLevel.INFO);
                            BroadcastApplication.log().addGeneral(HomeAudioCallBackActivity.TAG, getString(R.string.ib_connected_switch_device), DebugLogLevel.INFO);
                            Application.preferences().setConnectedSessionId(Application.preferences().getDeviceSessionId());
                            connectHomeAudio(Application.preferences().getDeviceSessionId(), null);
                        }
                    });

                    confirmationDialogFragment.show(getSupportFragmentManager(), "ConfirmationDialogFragment");
                } else {
                    // The stored session is no longer known, so the device falls back to its own
                    // session without asking.
                    Application.log().addGeneral(HomeAudioCallBackActivity.TAG, "Connected session not found, connecting to self", DebugLogLevel.INFO);
                    Application.preferences().setConnectedSessionId(Application.preferences().getDeviceSessionId());
                    connectHomeAudio(Application.preferences().getDeviceSessionId(), null);
                }
            } else {
                // Otherwise the current session is reconnected with a delay of 0, unless a join is
                // already under way.
                if (!HomeAudio.getIsJoining()) {
                    connectHomeAudio(HomeAudio.getConnectedSessionId(), 0L);
                } else {
                    BroadcastApplication.log().addGeneral(HomeAudioCallBackActivity.TAG, "Device already joining during resume, not attempting to reconnect", DebugLogLevel.WARN);
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (SystemUtil.hasGooglePlayServices()) {
            // Removing the callback stops route discovery while paused; onPostResume adds it back.
            if (mediaRouterCallback != null) {
                mediaRouter.removeCallback(mediaRouterCallback);
            }
        }
    }

    @Override
    public void triggerChromecastScan() {
        // No scan while data use is restricted.
        if (SystemUtil.isBlockingData()) {
            Application.log().addGeneral(HomeAudioCallBackActivity.TAG, "skipping chromecast scan (data restricted)", DebugLogLevel.INFO);
            return;
        }
        Application.log().addGeneral(HomeAudioCallBackActivity.TAG, "triggerChromecastScan(start)", DebugLogLevel.DEBUG);

        if (SystemUtil.hasGooglePlayServices()) {
            SessionManager sessionManager;

            try {
                // Uses the application context's shared instance directly, independent of the
                // castContext field, and gives up if it cannot be loaded.
                final CastContext castContext = CastContext.getSharedInstance(getApplicationContext());
                sessionManager = castContext.getSessionManager();
            } catch (final Exception e) {
                Application.log().addGeneral(HomeAudioCallBackActivity.TAG, "Unable to load cast context session manager", DebugLogLevel.ERROR);
                return;
            }

            // Active scanning is only started when nothing is casting. Any pending revert is
            // cancelled first, so only one 120000 ms window runs, restarted from now.
            if (sessionManager.getCurrentCastSession() == null) {
                if (activeScanHandler != null) {
                    activeScanHandler.removeCallbacks(activeScanRunnable);
                    activeScanHandler = null;
                    activeScanRunnable = null;
                }

                if (mediaRouter != null && mediaRouterCallback != null) {
                    // Removing before adding again makes the registration carry only the new flag,
                    // here active scanning.
                    mediaRouter.removeCallback(mediaRouterCallback);
                    mediaRouter.addCallback(mediaRouteSelector, mediaRouterCallback, MediaRouter.CALLBACK_FLAG_PERFORM_ACTIVE_SCAN);
                }
                activeScanHandler = new Handler();
                // Stop trying to scan after 2 minutes
                activeScanRunnable = () -> {
                    // The revert swaps the registration back to passive discovery; the null checks
                    // cover a router that was never created.
                    if (mediaRouter != null && mediaRouterCallback != null) {
                        mediaRouter.removeCallback(mediaRouterCallback);
                        mediaRouter.addCallback(mediaRouteSelector, mediaRouterCallback, MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY);
                        Application.log().addGeneral(HomeAudioCallBackActivity.TAG, "triggerChromecastScan(stop)", DebugLogLevel.DEBUG);
                    }
                };
                activeScanHandler.postDelayed(activeScanRunnable, 120000L);
            }
        }
    }

    @Override
    public void connectHomeAudio(String sessionId, Long connectDelay) {
        // Every connection request in this class passes through here, so the superclass and
        // MusicMediaService receive the same id and delay; a null delay is passed on unchanged.
        super.connectHomeAudio(sessionId, connectDelay);
        MusicMediaService.connectHomeAudio(sessionId, connectDelay);
    }

    @Override
    public void connectChromecast(Session targetSession) {

        // Marks the server listener as seen before the Cast attempt starts.
        if (Server.getListener() != null) {
            Server.getListener().setLastSeen();
        }

        if (isGooglePlayServicesAvailable()) {
            targetCCSession = targetSession;

            // Clearing first-get makes onProcessState treat the next state as the first from this
            // session, which can trigger a resend of the local queue.
            HomeAudio.setFirstGet(false);
            super.connectChromecast(targetSession);

            selectedCastDevice = null;
            selectedMediaRoute = null;
            // Picks the route whose Cast device id equals the target session's Chromecast device
            // id. Targets that are not Chromecast sessions never match and end in the "Unable to
            // find" branch.
            for (MediaRouter.RouteInfo route : HomeAudio.sessionManager.getLastKnownMediaRoutes()) {
                CastDevice device = CastDevice.getFromBundle(route.getExtras());
                if (targetSession.isChromecast() && device != null && device.getDeviceId().equals(targetSession.getChromecastDeviceId())) {
                    selectedCastDevice = device;
                    selectedMediaRoute = route;
                    break;
                }
            }

            if (selectedCastDevice != null && selectedMediaRoute != null) {
                Application.log().addGeneral(HomeAudioCallBackActivity.TAG, "Authenticating Chromecast device " + selectedCastDevice.getFriendlyName() + " (cast device id): " + selectedCastDevice.getDeviceId(), DebugLogLevel.INFO);
                // Raised before the task starts, so the timers and updateSessions treat this
                // attempt as pending.
                waitingForChromecastSession = true;
                // The task result is moved to the UI thread. On success the token is stored for
                // loginChromecast and selecting the route starts the Cast session, which leads to
                // onSessionStarted. On failure the device session is reconnected.
                new AuthenticateTask("chromecast", selectedCastDevice.getFriendlyName(), (success, message, response) -> runOnUiThread(() -> {
                    if (success) {
                        Application.preferences().setChromecastAuthToken(response.getAuthToken());
                        // Only a target with a UUID is recorded as the connecting session and
                        // stored as the Chromecast session id; the device lists are refreshed to
                        // show it.
                        if (targetSession.getSessionUuid() != null) {
                            HomeAudio.sessionManager.setConnectingSession(targetSession);
                            Application.preferences().setChromecastSessionId(targetSession.getSessionUuid());
                            notifyFragmentDataRefreshed(MyDevicesFragment.class);
                            notifyFragmentDataRefreshed(MyDevicesSelectorFragment.class);
                        }

                        Application.log().addGeneral(HomeAudioCallBackActivity.TAG, "Got Chromecast device token " + response.getAuthToken(), DebugLogLevel.INFO);
                        if (selectedMediaRoute != null) {
                            Application.log().addGeneral(HomeAudioCallBackActivity.TAG, "Starting CC Session (route id): " + selectedMediaRoute.getId() + " (route name): " + selectedMediaRoute.getName() + " (route description): " + selectedMediaRoute.getDescription() + " (cast device id): " + selectedCastDevice.getDeviceId(), DebugLogLevel.INFO);

                            selectedMediaRoute.select();
                        } else {
                            Application.log().addGeneral(HomeAudioCallBackActivity.TAG, "Select Media route is null, unable to connect", DebugLogLevel.INFO);
                        }
                    } else {
                        SnackbarManager.show(R.string.ib_home_audio_unable_to_connect_to_device, null, false);
                        chromecastFailed(false);
                        connectHomeAudio(Application.preferences().getDeviceSessionId(), null);
                    }
                })).execute();
            } else {
                // No matching route: the message depends on Wi-Fi, and chromecastFailed(false)
                // resets state without its own snackbar.
                if (!NetworkConnectivity.HAS_WIFI) {
                    SnackbarManager.show("Wifi required to connect to Chromecast", null, false);
                } else {
                    SnackbarManager.show("Unable to find selected device", null, false);
                }
                chromecastFailed(false);
            }
        } else {
            // isGooglePlayServicesAvailable has already shown the resolution dialog when one
            // exists; this snackbar covers every unavailable case.
            SnackbarManager.show("Unable to start Chromecast, please update Google Play Services.", null, false);
        }
    }

    /**
     * Resets all Chromecast progress. fullDisconnect only adds the "Unable to connect" snackbar.
     * The listener is detached before the session reference is dropped, because afterwards it
     * could no longer be reached.
     */
    public void chromecastFailed(boolean fullDisconnect) {
        if (selectedCastSession != null) {
            selectedCastSession.removeCastListener(castListener);
        }

        waitingForChromecastSession = false;
        // Cancels the pending refresh and failure posts, so a failed attempt cannot fail a second
        // time.
        clearCCHandlers();

        selectedCastSession = null;

        Application.preferences().setChromecastTrackLoading(false);

        HomeAudio.setIsStartingController(false);

        HomeAudio.setIsJoining(false);

        hasFailedConnectingCC = false;

        // Falls back to the device session only when not already connected to it, which avoids
        // reconnecting the socket needlessly.
        if (!HomeAudio.isConnectedToSelf()) {
            resetSessionAfterFail();
        }

        updatePlayback();
        updateMediaService();
        notifyFragmentDataRefreshed(MyDevicesFragment.class);
        notifyFragmentDataRefreshed(MyDevicesSelectorFragment.class);
        if (fullDisconnect) {
            SnackbarManager.show("Unable to connect to Chromecast", null, false);
        }

        hideProgressDialog();
    }

    /**
     * Unlike chromecastFailed, it always resets to the device session and then refreshes through
     * updateSessions. The message is appended to the snackbar text, for example "Unable to launch
     * Sonos: Timeout waiting for Sonos connection".
     */
    public void sonosFailed(String message) {
        SnackbarManager.show("Unable to launch Sonos: " + message, null, false);

        waitingForSonosSession = false;

        HomeAudio.setIsJoining(false);

        resetSessionAfterFail();

        updateSessions();
    }

    private void resetSessionAfterFail() {
        // Reset to device session since we have failed to connect to cc or sonos
        HomeAudio.sessionManager.setConnectingSession(null);

        // The connecting marker is cleared and the device session id stored before connecting, so
        // the device lists and the next resume both see the device session.
        Application.preferences().setConnectedSessionId(Application.preferences().getDeviceSessionId());

        connectHomeAudio(Application.preferences().getDeviceSessionId(), null);
    }

    @Override
    public void disconnectChromecast() {
        // Clears tokens and flags before ending the session, so the onSessionEnded that follows
        // finds casting inactive and shows no disconnect snackbar. endCurrentSession(false) ends
        // the session without asking the receiver to stop casting.
        Application.log().addGeneral(HomeAudioCallBackActivity.TAG, "(disconnectChromecast) Ending current CC session", DebugLogLevel.INFO);
        Application.preferences().setChromecastAuthToken("");
        Application.preferences().setChromecastSessionId("");
        Application.preferences().setChromecastCastSessionId("");

        selectedCastSession = null;

        HomeAudio.setIsStartingController(false);

        HomeAudio.setIsJoining(false);

        Application.preferences().setChromecastActive(false);
        Application.preferences().setChromecastTrackLoading(false);

        castContext.getSessionManager().endCurrentSession(false);
    }


    @Override
    public void connectSonos(final Session targetSession) {
        // Starts the Sonos chain: sonosAuthenticate, sonosAuthenticateDevice, sonosMatchAccount,
        // then sonosCreateOrJoin. A session without a Sonos group is rejected at once and the
        // device session is reconnected.
        Application.log().addGeneral(HomeAudioCallBackActivity.TAG, "Authenticate sonos", DebugLogLevel.INFO);

        if (targetSession.getSonosGroup() == null) {
            Application.log().addGeneral(HomeAudioCallBackActivity.TAG, "Invalid sonos session: " + targetSession.getDevice_name() + " " + targetSession.getData(), DebugLogLevel.ERROR);
            SnackbarManager.show(R.string.ib_home_audio_unable_to_connect_to_device, null, false);
            hideProgressDialog();
            Sonos.setConnectingGroup(null);
            connectHomeAudio(Application.preferences().getDeviceSessionId(), null);
        } else {
            // The connecting group stored here is what updateSessions later uses to find the Sonos
            // session.
            Sonos.setConnectingGroup(targetSession.getSonosGroup());
            sonosAuthenticate(targetSession);
        }
    }

    @Override
    public void disconnectSonos() {
        Application.log().addGeneral(HomeAudioCallBackActivity.TAG, "Disconnect sonos", DebugLogLevel.INFO);
        Sonos.disconnect(false);
    }

    private void sonosAuthenticate(final Session targetSession) {
        // The first step runs on the UI thread; on failure it clears the connecting group and
        // returns to the device session, just as an invalid session does in connectSonos.
        new AuthenticateTask("Sonos", targetSession.getSonosGroup().getName(), (success, message, response) -> runOnUiThread(() -> {
            if (success) {
                if (targetSession.getSessionUuid() != null) {
                    // Only a session with a UUID is recorded as connecting, which makes the device
                    // lists show it as in progress.
                    HomeAudio.sessionManager.setConnectingSession(targetSession);
                    notifyFragmentDataRefreshed(MyDevicesFragment.class);
                    notifyFragmentDataRefreshed(MyDevicesSelectorFragment.class);
                }

                Application.log().addGeneral(HomeAudioCallBackActivity.TAG, "Got Sonos auth token " + response.getAuthToken(), DebugLogLevel.INFO);
                sonosAuthenticateDevice(targetSession, response.getAuthToken(), targetSession.getSonosGroup().getName());
            } else {
                SnackbarManager.show(R.string.ib_home_audio_unable_to_connect_to_device, null, false);
                hideProgressDialog();
                Sonos.setConnectingGroup(null);
                connectHomeAudio(Application.preferences().getDeviceSessionId(), null);
            }
        })).execute();
    }

    private void sonosAuthenticateDevice(final Session session, String code, String group) {
        // Turns the auth code into a device token and passes it on. On failure the chain stops
        // with a log entry; waitingForSonosSession has not been set at this point.
        new AuthenticateDeviceTask("account", code, session.getSonosGroup().getName(), "Sonos", session.getSonosGroup().getId(), response -> {
            if (response.isSuccess()) {
                Application.log().addGeneral(HomeAudioCallBackActivity.TAG, "Got Sonos device token " + response.getDeviceToken(), DebugLogLevel.INFO);
                Sonos.setDeviceToken(response.getDeviceToken());
                sonosMatchAccount(session, response.getDeviceToken(), group);
            } else {
                Application.log().addGeneral(HomeAudioCallBackActivity.TAG, "Unable to get Sonos device token: " + response.getMessage(), DebugLogLevel.ERROR);
            }
        }).execute();
    }

    private void sonosMatchAccount(final Session session, String accountId, String deviceToken) {
        // The household is looked up from the group id; without one the chain stops with a
        // warning.
        String householdId = Sonos.getHouseholdId(session.getSonosGroup().getId());
        if (householdId == null) {
            Application.log().addGeneral(HomeAudioCallBackActivity.TAG, "Got null household id", DebugLogLevel.WARN);
            return;
        }

        // On success the returned id is stored on Sonos and passed on to CreateOrJoinTask; on
        // failure the message and code are logged and the chain stops.
        new MatchAccountTask(householdId, accountId, deviceToken, response -> {
            if (response.isSuccess()) {
                Application.log().addGeneral(HomeAudioCallBackActivity.TAG, "Got accountId: " + response.getId(), DebugLogLevel.INFO);
                Sonos.setAccountId(response.getId());
                sonosCreateOrJoin(session, response.getId(), accountId);
            } else {
                Application.log().addGeneral(HomeAudioCallBackActivity.TAG, "Unable to get Sonos account id: " + response.getMessage() + " (" + response.getCode() + ")", DebugLogLevel.ERROR);
            }
        }).execute();
    }

    private void sonosCreateOrJoin(Session session, String accountId, String deviceToken) {
        // On success the Sonos session id is stored and the waiting flag raised, which arms the
        // two-stage refresh and failure timers below.
        new CreateOrJoinTask(session.getSonosGroup().getId(), accountId, response -> {
            if (response.isSuccess()) {
                Application.log().addGeneral(HomeAudioCallBackActivity.TAG, "Got Sonos session id: " + response.getSessionId(), DebugLogLevel.INFO);
                Sonos.setSessionId(response.getSessionId());
                waitingForSonosSession = true;

                // These Handlers are not kept in fields. Each delayed step checks
                // waitingForSonosSession itself, so clearing that flag in updateSessions or
                // sonosFailed is what turns them into no-ops.
                new Handler().postDelayed(() -> {
                    if (waitingForSonosSession) {
                        Application.log().addGeneral(HomeAudioCallBackActivity.TAG, "Sonos still waiting, refreshing status", DebugLogLevel.WARN);

                        new StatusChain(new StatusChain.StatusChainListener() {
                            @Override
                            public void onException(ChainException e) {
                                onHandleChainException(e);
                            }

                            @Override
                            public void onReceivedStatus(SimpleResponse result) {
                                HomeAudioCallBackActivity.this.updateSessions();
                                onStatusUpdated();
                            }
                        }).get(null);

                        new Handler().postDelayed(() -> {
                            if (waitingForSonosSession) {
                                Application.log().addGeneral(TAG, "Sonos still waiting, failing", DebugLogLevel.ERROR);
                                sonosFailed("Timeout waiting for Sonos connection");
                            }
                        }, SONOS_TIMEOUT_DELAY);
                    }
                }, SONOS_REFRESH_SESSIONS_DELAY);
            } else {
                Application.log().addGeneral(HomeAudioCallBackActivity.TAG, "Unable to get sonos session id: " + response.getMessage() + " (" + response.getCode() + ")", DebugLogLevel.ERROR);
                // Code 499 is reported as the group already playing another session; any other
                // failure shows its message and code, for example "Busy (503)".
                if (response.getCode() == 499) {
                    sonosFailed("Sonos is already playing another session");
                } else {
                    sonosFailed(response.getMessage() + " (" + response.getCode() + ")");
                }
            }
        }).execute();
    }

    // Check if user has Google Play Services installed, with correct version
    private boolean isGooglePlayServicesAvailable() {
        // Returns true only for ConnectionResult.SUCCESS; in any other case it shows the library's
        // resolution dialog when one exists for the code and returns false.
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(this.getApplicationContext());
        if (result != ConnectionResult.SUCCESS) {
            Dialog errorDialog = googleAPI.getErrorDialog(this, result, 0);
            if (errorDialog != null) {
                errorDialog.show();
            }
            return false;
        }
        return true;
    }

    @Override
    public void setState(State state, boolean playbackStarted) {
        // Cancels any delayed state post on the superclass's handler, since this call supersedes
        // it; removeCallbacksAndMessages(null) removes every pending post on that handler.
        super.setState(state, playbackStarted);

        if (delayedSetStateRunnable != null) {
            delayedSetStateHandler.removeCallbacksAndMessages(null);
            delayedSetStateRunnable = null;
        }

        // Stores the change time in seconds: a clock reading of 1234567 ms becomes 1234.567.
        Application.preferences().setLastStateChange((Application.kronos().getTimeMS() / 1000.0));
        // While the socket is down and not reconnecting, the state is not sent and a reconnect
        // starts instead. While a reconnect is under way the state is dropped.
        if (!Server.isConnected() && !Server.getIsReconnecting()) {
            connectHomeAudio(HomeAudio.getConnectedSessionId(), null);
        } else {
            if (Server.isConnected()) {
                HomeAudio.setState(state, playbackStarted);
            }
        }
    }

    /**
     * Cancels the Chromecast wait and timeout timers. For the scan handler, its pending revert to
     * passive discovery is posted at once while the screen is resumed (onPostResume adds passive
     * discovery otherwise); the handler field itself is kept.
     */
    private void clearCCHandlers() {
        if (chromecastWaitHandler != null) {
            chromecastWaitHandler.removeCallbacksAndMessages(null);
            chromecastWaitHandler = null;
        }

        if (chromecastErrorHandler != null) {
            chromecastErrorHandler.removeCallbacksAndMessages(null);
            chromecastErrorHandler = null;
        }

        if (activeScanHandler != null) {
            activeScanHandler.removeCallbacksAndMessages(null);
            if (activeScanRunnable != null && isActivityResumed) {
                activeScanHandler.post(activeScanRunnable);
            }
            activeScanRunnable = null;
        }
    }

    @Override
    public void releaseObjects() {
        // Timers are cleared first so that none fires during teardown. castListener is detached
        // from the framework's current session, only when SystemUtil.isAmazonDevice() is false.
        clearCCHandlers();

        if (!SystemUtil.isAmazonDevice()) {
            if (castContext != null && castContext.getSessionManager().getCurrentCastSession() != null) {
                castContext.getSessionManager().getCurrentCastSession().removeCastListener(castListener);
            }
        }

        // Removing the router callback stops discovery before the superclass releases its own
        // objects.
        if (mediaRouter != null && mediaRouterCallback != null) {
            mediaRouter.removeCallback(mediaRouterCallback);
        }

        super.releaseObjects();
    }

    @Override
    public void onProcessState(State state, State oldState) {
        Application.log().addNetwork(HomeAudioCallBackActivity.TAG, "onProcessState", DebugLogLevel.INFO);

        // State is skipped while a Chromecast session is loading a track, and while either
        // connection attempt is pending. It is applied in all other cases.
        if (HomeAudio.sessionManager.getConnectedSession() == null || !HomeAudio.sessionManager.getConnectedSession().isChromecast() || !HomeAudio.sessionManager.getConnectedSession().isChromecastSession() || !Application.preferences().getChromecastTrackLoading()) {
            if (!waitingForChromecastSession && !waitingForSonosSession) {

                // The one-queue setting from the server overrides the local preference before the
                // rest of the state is read, since the crossfade and resend steps below depend on
                // it.
                if (state.getOneQueue() != null) {
                    Application.log().addPQ(HomeAudioCallBackActivity.TAG, "onProcessState - onequeue:" + state.getOneQueue(), DebugLogLevel.DEBUG);
                    Application.preferences().setOneQueue(state.getOneQueue());
                }

                boolean resendTask = false;

                final boolean isServerShuffled;
                boolean fromQueue = false;
                // isServerShuffled is true when the server track list equals the local queue for
                // the current shuffle mode; server [3,1,2] with shuffle on matches only a shuffled
                // queue of [3,1,2]. A null track list counts as matching.
                if (state.getTracks() != null) {
                    if (Application.preferences().getPlayerShuffle()) {
                        isServerShuffled = Arrays.equals(state.getTracks(), Application.queue().getQueueShuffled().toArray(new Long[0]));
                    } else {
                        isServerShuffled = Arrays.equals(state.getTracks(), Application.queue().getQueue().toArray(new Long[0]));
                    }

                    if (state.getTracks().length == 0) {
                        // An empty server queue on the first state from another session, with no
                        // play-next tracks, makes this device send its own queue back instead.
                        // Otherwise, unless arriving from another session, the local queue is
                        // cleared and the song id dropped.
                        if (!HomeAudio.hasFirstGet() && !HomeAudio.isConnectedToSelf() && (state.getPlayNext() == null || (state.getPlayNext() != null && state.getPlayNext().length == 0))) {
                            Application.log().addPQ(HomeAudioCallBackActivity.TAG, "onProcessState - resend state", DebugLogLevel.DEBUG);
                            resendTask = true;
                        } else {
                            if (!HomeAudio.isComingFromAnotherSession() && (state.getPlayNext() == null || state.getPlayNext().length == 0) && state.getTracks().length == 0) {
                                Application.log().addPQ(HomeAudioCallBackActivity.TAG, "onProcessState - clear Jukebox", DebugLogLevel.DEBUG);
                                this.clearJukebox(false, true, true);
                                state.setSongId(null);
                            }
                        }
                    } else {
                        // fromQueue is true when the local playlist was empty before the replace;
                        // it forces the track reload below even if the same song is current.
                        fromQueue = Application.queue().getPlaylist().isEmpty();

                        // The queue is replaced and the playlist rebuilt only when the lists
                        // differ, so an unchanged queue is not rebuilt.
                        if (!isServerShuffled) {
                            Application.log().addPQ(HomeAudioCallBackActivity.TAG, "onProcessState - replace Jukebox " + state.getTracks().length + " tracks", DebugLogLevel.DEBUG);
                            Application.queue().replace(state.getTracks(), QueueType.QUEUE);
                            Application.queue().updatePlaylist(true);
                        }
                    }
                } else {
                    isServerShuffled = true;
                    // A null track list in both the old and the new state, before the first state
                    // and with Sonos inactive, also triggers a resend.
                    if (oldState.getTracks() == null && !HomeAudio.hasFirstGet() && !Sonos.isActive()) {
                        Application.log().addPQ(HomeAudioCallBackActivity.TAG, "onProcessState - resend state (null tracks)", DebugLogLevel.DEBUG);
                        resendTask = true;
                    }
                }

                // An empty play-next array clears the local play-next list, a non-empty one
                // replaces it, and null leaves it untouched.
                if (state.getPlayNext() != null && state.getPlayNext().length == 0) {
                    Application.queue().clearPlayNext();
                } else if (state.getPlayNext() != null) {
                    Application.queue().setPlayNext(state.getPlayNext());
                }

                if (state.getShuffle() != null) {
                    BroadcastApplication.preferences().setPlayerShuffle(state.getShuffle());
                    Application.log().addPQ(HomeAudioCallBackActivity.TAG, "onProcessState - set shuffle " + state.getShuffle(), DebugLogLevel.DEBUG);
                }

                // Server repeat strings map as "none" to NONE, "queue" to ALL and "track" to ONE,
                // and are applied only when they differ from the stored value; any other string is
                // ignored.
                if (state.getStateData() != null && state.getStateData().getRepeat() != null) {
                    if (state.getStateData().getRepeat().equals("none") && Application.preferences().getPlayerRepeat() != RepeatState.NONE.getId()) {
                        setRepeat(RepeatState.NONE, false);
                    } else if (state.getStateData().getRepeat().equals("queue") && Application.preferences().getPlayerRepeat() != RepeatState.ALL.getId()) {
                        setRepeat(RepeatState.ALL, false);
                    } else if (state.getStateData().getRepeat().equals("track") && Application.preferences().getPlayerRepeat() != RepeatState.ONE.getId()) {
                        setRepeat(RepeatState.ONE, false);
                    }
                }

                // The rate is applied only when present and different from the stored playback
                // speed.
                if (state.getStateData() != null && state.getStateData().getPlaybackRate() != null && !state.getStateData().getPlaybackRate().equals(Application.preferences().getPlaybackSpeed())) {
                    Application.log().addPQ(HomeAudioCallBackActivity.TAG, "onProcessState - set playback rate " + state.getStateData().getPlaybackRate(), DebugLogLevel.DEBUG);
                    setPlaybackRate(state.getStateData().getPlaybackRate(), false);
                }

                // Crossfade is applied only in one-queue mode on the device's own session: true
                // turns crossfade on, with !Sonos.isActive() as its first argument, and false
                // switches to gapless unless it is already on.
                if (Application.preferences().getOneQueue() && HomeAudio.isConnectedToSelf() && state.getStateData() != null && state.getStateData().getCrossfade() != null) {
                    if (state.getStateData().getCrossfade()) {
                        this.setCrossfade(!Sonos.isActive(), null);
                    } else if (!Application.preferences().getGapless()) {
                        this.setGapless();
                    }
                }

                // Paused unless the state asks to play and the server is not starting
                boolean stateIsPaused = !Application.player().getPlayState();

                // With getPause() null the local play state is kept as it was.
                if (state.getPause() != null) {
                    if (state.getPause() || Server.isIsStarting()) {
                        stateIsPaused = true;
                    } else {
                        stateIsPaused = false;
                    }
                }

                boolean volumeWasSet = false;
                // Volume is applied only when not resending, not joining, and while the local
                // player is playing. With a Cast session it is only logged; otherwise it is scaled
                // to the music stream, so 0.6 with a maximum of 15 gives 9.
                if (state.getVolume() != null) {
                    if (!resendTask && !HomeAudio.getIsJoining()) {
                        if (Application.player().getPlayState()) {
                            final AudioManager audioManager = SystemUtil.getAudioManager();

                            if (selectedCastSession != null) {
                                Application.log().addPQ(HomeAudioCallBackActivity.TAG, "onProcessState - set volume (player - cast session) " + state.getVolume(), DebugLogLevel.DEBUG);
                            } else {
                                final int val = (int) (state.getVolume() * audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
                                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, val, 0);

                                onVolumeChanged(val);
                                Application.log().addPQ(HomeAudioCallBackActivity.TAG, "onProcessState - set volume (player) " + state.getVolume(), DebugLogLevel.DEBUG);
                            }
                            volumeWasSet = true;
                        }
                    }
                }

                if (!resendTask) {
                    boolean playTrackInQueue = false;
                    Double startPosition = null;
                    // A start position needs both a start position and a track in the data; the
                    // Position value is multiplied by 1000.0, so 12.5 becomes 12500.0.
                    if (state.getStartPosition() != null && state.getTrackFromData() != null) {
                        Position pos = new Position(state.getStartTime(), state.getStartPosition());
                        startPosition = pos.getPosition() * 1000.0D;
                    }

                    Long trackToReload = state.getTrackFromData();
                    // A non-zero track id reloads that track when the local playlist was empty or
                    // a different song is current. A paused state only opens it; otherwise it
                    // opens and plays. Both seek to startPosition.
                    if (trackToReload != null && trackToReload != 0L) {
                        SongParcelable parcelable = JsonQuery.getSongParcelable(trackToReload);

                        boolean needsSkip = true;

                        if (Application.player().getCurrentSong() != null) {
                            if (parcelable.getTrackId().equals(Application.player().getCurrentSong().getTrackId())) {
                                needsSkip = false;
                            }
                        }

                        if (fromQueue || needsSkip) {
                            Application.queue().setCurrentTrack(parcelable, null);

                            if (stateIsPaused) {
                                Application.log().addGeneral(HomeAudioCallBackActivity.TAG, "process state: open (reloadTrack): " + parcelable.getTrackTitle() + " " + parcelable.getTrackId(), DebugLogLevel.DEBUG);

                                Application.player().open(parcelable, true, true, startPosition);
                            } else {
                                Application.log().addGeneral(HomeAudioCallBackActivity.TAG, "process state: open and play (reloadTrack): " + parcelable.getTrackTitle() + " " + parcelable.getTrackId(), DebugLogLevel.DEBUG);
                                Application.player().openAndPlay(parcelable, true, startPosition);
                            }

                            playTrackInQueue = true;
                        }
                    } else if (((Server.getIsReconnecting() || Server.isIsStarting()) && !Application.queue().getPlaylist().isEmpty()) && HomeAudio.isConnectedToSelf()) {
                        final SongParcelable parcelable = JsonQuery.getSongParcelable(Application.queue().requestNextTrack());
                        Application.log().addPQ(HomeAudioCallBackActivity.TAG, "onProcessState - open track (no song id provided) " + parcelable.getTrackTitle() + " " + parcelable.getTrackId(), DebugLogLevel.DEBUG);
                        Application.queue().setCurrentTrack(parcelable, null);
                        Application.log().addGeneral(HomeAudioCallBackActivity.TAG, "process state: open", DebugLogLevel.DEBUG);
                        Application.player().open(parcelable, true, true, startPosition);
                        playTrackInQueue = true;
                    }

                    if (state.getStateData() != null) {
                        // A different play index moves the local index and reloads the song: a
                        // controller of another session plays it, while the device's own session
                        // only opens it.
                        if (!state.getStateData().getPlayIndex().equals(Application.queue().getCurrentPlaylistIndex())) {
                            Application.queue().setCurrentPlaylistIndex(state.getStateData().getPlayIndex());
                            Application.queue().updatePlaylist(true);
                            if (!HomeAudio.isConnectedToSelf()) {
                                Application.player().openAndPlay(Application.queue().getCurrentSong(), true, startPosition);
                            } else {
                                Application.player().open(Application.queue().getCurrentSong(), true, true, startPosition);
                            }
                            playTrackInQueue = true;
                        }
                    }

                    if (state.getPause() != null) {
                        // Equality here means the local and requested states disagree, for example
                        // pause requested while playing or play requested while paused; only then
                        // is the player toggled.
                        if (stateIsPaused == Application.player().getPlayState()) {
                            if (state.getPause()) {
                                Application.log().addPQ(HomeAudioCallBackActivity.TAG, "onProcessState - pause from state", DebugLogLevel.DEBUG);
                                Application.player().pause(true);
                            } else {
                                // Play is skipped when a track was just opened above, and when
                                // arriving from another session onto the device's own session.
                                if (!playTrackInQueue && (!HomeAudio.isComingFromAnotherSession() || !HomeAudio.isConnectedToSelf())) {
                                    Application.log().addPQ(HomeAudioCallBackActivity.TAG, "onProcessState - play from state", DebugLogLevel.DEBUG);
                                    Application.player().play();
                                }
                            }
                        }
                    }

                    // A plain seek happens only when nothing was reopened, the queue matched and
                    // no volume was set in this pass.
                    if (!playTrackInQueue && isServerShuffled && !volumeWasSet && startPosition != null) {
                        Application.log().addPQ(HomeAudioCallBackActivity.TAG, "onProcessState - set position " + startPosition, DebugLogLevel.DEBUG);
                        BroadcastApplication.player().setPosition(startPosition);
                    }
                }

                // Marks the first state as received and clears the arrival flag, so later states
                // take the ordinary branches above.
                HomeAudio.setFirstGet(true);
                HomeAudio.setComingFromAnotherSession(false);

                // Resend path outside one-queue mode: a current track is chosen from the playing
                // song or the next queued track, then setState(null, false) sends the local state
                // through the usual path.
                if (!Application.preferences().getOneQueue() && resendTask) {
                    if (!Application.queue().getPlaylist().isEmpty()) {
                        SongParcelable parcelable;
                        if (Application.player().getCurrentSong() != null) {
                            parcelable = JsonQuery.getSongParcelable(Application.player().getCurrentSong().getTrackId());
                        } else {
                            parcelable = JsonQuery.getSongParcelable(Application.queue().requestNextTrack());
                        }
                        Application.queue().setCurrentTrack(parcelable, null);
                    }
                    this.setState(null, false);
                }

                // Playback controls and position are refreshed on the UI thread after the state
                // has been applied.
                runOnUiThread(() -> {
                    updatePlayback();
                    updatePlaybackPosition();
                });
            }
        }
    }

    @Override
    public void updateSessions() {
        // Besides refreshing both device lists, this completes whichever connection is pending,
        // checking Chromecast first; it runs after the status refreshes in this class.
        runOnUiThread(() -> {
            notifyFragmentDataRefreshed(MyDevicesFragment.class);
            notifyFragmentDataRefreshed(MyDevicesSelectorFragment.class);
        });

        if (waitingForChromecastSession) {
            // Finds the Home Audio session holding the selected Cast device. If it is not there
            // yet, only a warning is logged and the timers keep waiting.
            final Session session = HomeAudio.sessionManager.findChromecastSession(selectedCastDevice.getDeviceId());

            if (session != null) {
                Application.log().addGeneral(TAG, "Found chromecast device in session (cast device id) " + selectedCastDevice.getDeviceId(), DebugLogLevel.INFO);
                waitingForChromecastSession = false;
                clearCCHandlers();

                runOnUiThread(() -> {
                    Application.log().addGeneral(HomeAudioCallBackActivity.TAG, "Looking for cast session (CC cast session id): " + Application.preferences().getChromecastCastSessionId(), DebugLogLevel.INFO);

                    final SessionManager sessionManager = CastContext.getSharedInstance(getApplicationContext()).getSessionManager();

                    // A new Chromecast session id is taken when there is no current Cast session,
                    // its id differs from the stored Cast session id, or no Chromecast session id
                    // is stored. An empty stored id adopts this session's UUID and starts as
                    // controller.
                    if (sessionManager.getCurrentCastSession() == null || !Application.preferences().getChromecastCastSessionId().equals(sessionManager.getCurrentCastSession().getSessionId()) || Application.preferences().getChromecastSessionId().isEmpty()) {
                        if (Application.preferences().getChromecastSessionId().isEmpty()) {
                            Application.log().addGeneral(TAG, "Existing Chromecast session not found in preferences, starting a new Chromecast session", DebugLogLevel.INFO);
                            Application.preferences().setChromecastSessionId(session.getSessionUuid());
                            HomeAudio.setIsStartingController(true);
                        } else {
                            Application.log().addGeneral(TAG, "Existing Chromecast session found in preferences, reconnecting Chromecast session PQ", DebugLogLevel.INFO);
                        }
                        connectHomeAudio(Application.preferences().getChromecastSessionId(), null);
                    } else {
                        Application.log().addGeneral(TAG, "Found existing iB session (CC session id): " + Application.preferences().getChromecastSessionId(), DebugLogLevel.INFO);

                        // With one queue the existing session is rejoined at once. Otherwise the
                        // user chooses, but only while the activity is resumed; when it is not,
                        // nothing is connected.
                        if (Application.preferences().getOneQueue()) {
                            Application.log().addGeneral(TAG, "Existing Chromecast session found, one queue active, reconnecting Chromecast...", DebugLogLevel.INFO);
                            Server.setIsReconnecting(true);
                            Application.preferences().setChromecastSessionId(session.getSessionUuid());
                            connectHomeAudio(session.getSessionUuid(), null);
                        } else {
                            if (isActivityResumed) {

                                final ConfirmationDialogFragment confirmationDialogFragment = ConfirmationDialogFragment.newInstance(
                                        getString(R.string.ib_connected_chromecast),
                                        getString(R.string.ib_connected_chromecast_ask_replace),
                                        getString(R.string.ib_connected_chromecast_keep),
                                        getString(R.string.ib_connected_chromecast_replace));

                                confirmationDialogFragment.setListener(new ConfirmationDialogFragment.ConfirmationListener() {
                                    @Override
                                    public void onOk() {
                                        // Option 1 reconnect iB queue
                                        Application.log().addUI(HomeAudioCallBackActivity.TAG, "Chromecast reconnect confirmation OK - reconnecting Chromecast PQ", DebugLogLevel.INFO);
                                        // Keeping the queue rejoins with the arrival flag set, so
                                        // onProcessState neither clears the local queue nor starts
                                        // playback on an empty state.
                                        Server.setIsReconnecting(true);
                                        HomeAudio.setComingFromAnotherSession(true);
                                        Application.preferences().setChromecastSessionId(session.getSessionUuid());
                                        connectHomeAudio(session.getSessionUuid(), null);
                                    }

                                    @Override
                                    public void onCancel() {
                                        // Option 2 - begin new queue
                                        Application.log().addUI(HomeAudioCallBackActivity.TAG, "Chromecast reconnect confirmation cancelled - using device PQ", DebugLogLevel.INFO);
                                        // Replacing starts this device as controller of the same
                                        // session, beginning a new queue.
                                        HomeAudio.setIsStartingController(true);
                                        connectHomeAudio(session.getSessionUuid(), null);
                                    }

                                    @Override
                                    public void onDismiss() {
                                        // Option 3 - reconnect iB queue
                                        Application.log().addUI(HomeAudioCallBackActivity.TAG, "Chromecast reconnect confirmation dismissed - reconnecting Chromecast PQ", DebugLogLevel.INFO);

                                        // Dismissing rejoins like keeping, but without the arrival
                                        // flag.
                                        Server.setIsReconnecting(true);
                                        Application.preferences().setChromecastSessionId(session.getSessionUuid());
                                        connectHomeAudio(session.getSessionUuid(), null);
                                    }
                                });
                                confirmationDialogFragment.show(getSupportFragmentManager(), "ConfirmationDialogFragment");
                            }
                        }
                    }
                });
            } else {
                Application.log().addGeneral(TAG, "Expected chromecast device in session but not found (cast device id): " + selectedCastDevice.getDeviceId(), DebugLogLevel.WARN);
            }
        } else if (waitingForSonosSession) {
            // Finds the session for the connecting group; if it is missing, the timers from
            // sonosCreateOrJoin keep waiting.
            final Session session = HomeAudio.sessionManager.findSonosSession(Sonos.getConnectingGroup());
            if (session != null) {
                Application.log().addGeneral(TAG, "Found sonos device in session " + Sonos.getConnectingGroup().getId(), DebugLogLevel.INFO);
                waitingForSonosSession = false;

                new GetPlaybackTask(Sonos.getConnectingGroup().getId(), response -> {
                    Application.log().addGeneral(HomeAudioCallBackActivity.TAG, "Got sonos playback state: " + response.getPlaybackState(), DebugLogLevel.INFO);
                    runOnUiThread(() -> {
                        Application.log().addGeneral(HomeAudioCallBackActivity.TAG, "Connecting Home Audio for Sonos session: " + session.getSessionUuid(), DebugLogLevel.INFO);
                        if (response.isSuccess()) {
                            Sonos.setJoinedGroup(Sonos.getConnectingGroup());
                            Sonos.setConnectingGroup(null);
                            // A group already playing joins its loaded cloud queue; otherwise this
                            // device starts as controller of that session. The comparison is
                            // against the exact string "PLAYBACK_STATE_PLAYING".
                            if (response.getPlaybackState().equals("PLAYBACK_STATE_PLAYING")) {
                                Sonos.setIsCloudQueueLoaded(true);
                                connectHomeAudio(session.getSessionUuid(), null);
                            } else {
                                Sonos.setIsCloudQueueLoaded(false);
                                HomeAudio.setIsStartingController(true);
                                connectHomeAudio(session.getSessionUuid(), null);
                            }
                        } else {
                            Application.log().addGeneral(HomeAudioCallBackActivity.TAG, "Unable to get sonos playback state" + response.getMessage() + " (" + response.getCode() + ")", DebugLogLevel.WARN);
                        }

                        // On success the connecting group was just cleared, so this runs only on
                        // failure, where it also drops the joined group and the cloud-queue flag.
                        if (Sonos.getConnectingGroup() != null) {
                            Sonos.setConnectingGroup(null);
                            Sonos.setJoinedGroup(null);
                            Sonos.setIsCloudQueueLoaded(false);
                        }
                    });
                }).execute();
            } else {
                Application.log().addGeneral(TAG, "Expected sonos device in session but not found", DebugLogLevel.WARN);
            }
        }
    }

    @Override
    public void updateLibrary() {
        refreshLibrary(false);
    }


    @Override
    public void onReconnect(long ms) {
        // The delay supplied by the server is passed straight on to the reconnect.
        connectHomeAudio(HomeAudio.getConnectedSessionId(), ms);
    }

    @Override
    public void onConnected() {
        Application.stats().sendStatsUpdate();
        // Clears the connecting marker and the server's starting flag. The local player is then
        // muted unless the device is connected to its own session.
        HomeAudio.sessionManager.setConnectingSession(null);
        hideProgressDialog();

        if (Server.isIsStarting()) {
            Server.setIsStarting(false);
        }

        runOnUiThread(() -> {
            setMute(!HomeAudio.isConnectedToSelf());
            notifyFragmentDataRefreshed(MyDevicesFragment.class);
            notifyFragmentDataRefreshed(MyDevicesSelectorFragment.class);
            notifyFragmentDataRefreshed(FullscreenPlayerFragment.class);
            miniPlayer.update();
            updateMenuValues();
            updateMediaService();
        });
    }

    @Override
    public void onFailure() {
        // Failures during shutdown are ignored; in every other case the server is marked
        // disconnected and not reconnecting before a new attempt is chosen.
        if (Server.getIsShuttingDown()) {
            return;
        }
        Server.setConnected(false);
        Server.setIsReconnecting(false);
        runOnUiThread(() -> {
            //Make sure the user is playing something
            if ((!Application.preferences().getOneQueue() && !Application.preferences().getChromecastActive()) && !isActivityResumed && Application.player() != null && Application.player().isHasStarted() && !Application.player().getPlayState()) {
                HomeAudio.setIsJoining(false);
                Application.log().addGeneral(TAG, "not reconnecting, activity not resumed or not playing", DebugLogLevel.INFO);
            } else {
                if (Application.preferences().getChromecastActive()) {
                    Application.log().addGeneral(TAG, "Chromecast ENDED without network or WIFI... will attempt to reconnect when WIFI is available", DebugLogLevel.WARN);
                    // While casting, the stored Chromecast session is reconnected directly and the
                    // parked id is cleared straight after the request.
                    HomeAudio.wifiKilledChromecastSession = Application.preferences().getChromecastSessionId();
                    connectHomeAudio(HomeAudio.wifiKilledChromecastSession, null);
                    HomeAudio.wifiKilledChromecastSession = null;

                } else {
                    // When controlling another session, the stored connected id is blanked and
                    // local playback paused and unmuted before reconnecting.
                    if (!HomeAudio.isConnectedToSelf()) {
                        Application.log().addGeneral(TAG, "Not connected, resetting PQ to primary device session", DebugLogLevel.WARN);
                        notifyFragmentDataRefreshed(MyDevicesFragment.class);
                        notifyFragmentDataRefreshed(MyDevicesSelectorFragment.class);
                        Application.preferences().setConnectedSessionId("");

                        Application.player().pause(false);
                        setMute(false);
                    }
                    connectHomeAudio(HomeAudio.getConnectedSessionId(), null);
                    HomeAudio.sessionManager.setConnectingSession(null);
                    hideProgressDialog();
                    updateMenuValues();
                }
            }
        });
    }

    @Override
    public void onPlaybackTimeout() {
        // The tag lookup keeps a second idle dialog from stacking; an exception from show is
        // logged instead of thrown.
        if (getSupportFragmentManager().findFragmentByTag("IdlePlayQueueFragment") == null) {
            final IdlePlayQueueFragment idlePlayQueueFragment = new IdlePlayQueueFragment();
            try {
                Application.log().addUI(HomeAudioCallBackActivity.TAG, "Showing idle play queue dialog", DebugLogLevel.INFO);
                idlePlayQueueFragment.show(getSupportFragmentManager(), "IdlePlayQueueFragment");
            } catch (Exception e) {
                Application.log().addUI(HomeAudioCallBackActivity.TAG, "Unable to display idle window " + e.getMessage(), DebugLogLevel.INFO);
            }
        }
    }

    @Override
    public void messageProcessed() {
        // FeedbackFragment instances are refreshed only while the back stack has entries; the menu
        // values are refreshed in every case.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            for (final Fragment fragment : getSupportFragmentManager().getFragments()) {
                if (fragment.getClass().equals(FeedbackFragment.class)) {
                    runOnUiThread(() -> ((BaseFragment) fragment).notifyDataRefreshed(false));
                }
            }
        }
        runOnUiThread(this::updateMenuValues);
    }

    @Override
    public void showUpdateLibrary(long status) {
        // The library dialog is suppressed while the database is loading.
        if (!isLoadingDB) {
            this.showUpdateLibraryDialog(status);
        }
    }

    @Override
    public void updateHome() {
        // Home is refreshed only when a tab other than the one at position 0 is selected.
        if (tabLayout.getSelectedTabPosition() != 0) {
            refreshHome(false);
        }
    }

    @Override
    public void updateStatus() {
        // A status refresh followed by a reconnect to the device session, then the onStatusUpdated
        // hook.
        new StatusChain(new StatusChain.StatusChainListener() {
            @Override
            public void onException(ChainException e) {
                onHandleChainException(e);
            }

            @Override
            public void onReceivedStatus(SimpleResponse result) {
                HomeAudioCallBackActivity.this.connectHomeAudio(Application.preferences().getDeviceSessionId(), null);
                onStatusUpdated();
            }
        }).get(null);
    }

    @Override
    public void updatePreferences(Preferences preferences) {
        // A null payload is ignored; otherwise only the radio and one-queue settings are copied,
        // and the three affected screens are refreshed.
        if (preferences == null) {
            Application.log().addGeneral(TAG, "Got preference request but preferences is null", DebugLogLevel.WARN);
            return;
        }
        Application.log().addGeneral(HomeAudioCallBackActivity.TAG, "Updating Preferences", DebugLogLevel.INFO);
        Application.preferences().setUseRadio(preferences.useRadio());
        Application.preferences().setOneQueue(preferences.isOneQueue());

        runOnUiThread(() -> {
                    notifyFragmentDataRefreshed(PlayQueueSettingsFragment.class);
                    notifyFragmentDataRefreshed(MyDevicesFragment.class);
                    notifyFragmentDataRefreshed(MyDevicesSelectorFragment.class);
                }
        );
    }

    /**
     * Hook called after each status refresh in this class; it does nothing here and can be
     * overridden by subclasses.
     */
    protected void onStatusUpdated() {

    }
}
