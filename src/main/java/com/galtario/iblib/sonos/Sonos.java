/*
 * Holds the static connection state for one speaker group controlled through the Sonos cloud API,
 * and turns app player state changes into HTTP tasks against that API. discover fetches households
 * and then each household's groups, and hands the results to HomeAudio.sessionManager. Once
 * joinedGroup, sessionId, deviceToken and accountId are set through the setters,
 * processStateChange diffs each new State against previousState and starts cloud queue load or
 * refresh, skip, play/pause, volume and play mode tasks. expectedState, isProcessingStateChange
 * and a 5-second main-looper timer mark a sent change that has not yet been echoed back, which
 * determineIfProcessingStateChange clears. disconnect and clearConnected reset the per-group
 * fields.
 */
package com.galtario.iblib.sonos;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.galtario.iblib.Application;
import com.galtario.iblib.api.endpoints.Endpoints;
import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.homeAudio.HomeAudio;
import com.galtario.iblib.homeAudio.serializable.State;
import com.galtario.iblib.ndk.SongParcelable;
import com.galtario.iblib.queue.QueueType;
import com.galtario.iblib.sonos.model.Group;
import com.galtario.iblib.sonos.model.Household;
import com.galtario.iblib.sonos.model.HttpAuthorization;
import com.galtario.iblib.sonos.model.PlayModes;
import com.galtario.iblib.sonos.model.Player;
import com.galtario.iblib.sonos.model.TrackMetadata;
import com.galtario.iblib.sonos.task.GetGroupsTask;
import com.galtario.iblib.sonos.task.GetHouseholdsTask;
import com.galtario.iblib.sonos.task.LoadCloudQueueTask;
import com.galtario.iblib.sonos.task.PlaybackPlayPauseTask;
import com.galtario.iblib.sonos.task.PlaybackSeekTask;
import com.galtario.iblib.sonos.task.RefreshAuthorizationTask;
import com.galtario.iblib.sonos.task.RefreshCloudQueueTask;
import com.galtario.iblib.sonos.task.SetPlayModeTask;
import com.galtario.iblib.sonos.task.SetVolumeTask;
import com.galtario.iblib.sonos.task.SkipToItemTask;
import com.galtario.iblib.sonos.task.SubscribeTask;
import com.galtario.iblib.types.ImageSizeType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import okhttp3.MediaType;

public class Sonos {

    public static final String TAG = "Sonos";

    /**
     * Endpoint constants are format patterns whose %1$s is replaced by the first format argument,
     * for example a household id "H1" in ENDPOINT_GROUPS gives "/households/H1/groups".
     */
    public static final String ENDPOINT_REFRESH = "/refresh?refresh_token=%1$s";
    public static final String ENDPOINT_IB_AUTH = "%1$s/control/oauth";
    public static final String ENDPOINT_HOUSEHOLDS = "/households";
    public static final String ENDPOINT_GROUPS = "/households/%1$s/groups";
    public static final String ENDPOINT_MATCH_ACCOUNT = "/households/%1$s/musicServiceAccounts/match";
    public static final String ENDPOINT_CREATE_OR_JOIN = "/groups/%1$s/playbackSession/joinOrCreate";
    public static final String ENDPOINT_LOAD_CLOUD_QUEUE = "/playbackSessions/%1$s/playbackSession/loadCloudQueue";
    public static final String ENDPOINT_REFRESH_CLOUD_QUEUE = "/playbackSessions/%1$s/playbackSession/refreshCloudQueue";
    public static final String ENDPOINT_PLAYBACK = "/groups/%1$s/playback";
    /**
     * These are built by appending to ENDPOINT_PLAYBACK, so they share its group placeholder;
     * group "G1" gives "/groups/G1/playback/pause".
     */
    public static final String ENDPOINT_PLAYBACK_PAUSE = ENDPOINT_PLAYBACK + "/pause";
    public static final String ENDPOINT_PLAYBACK_PLAY = ENDPOINT_PLAYBACK + "/play";
    public static final String ENDPOINT_PLAYBACK_PLAYMODE = ENDPOINT_PLAYBACK + "/playMode";
    public static final String ENDPOINT_PLAYBACK_SEEK = "/groups/%1$s/playback/seek";
    public static final String ENDPOINT_GROUP_VOLUME = "/groups/%1$s/groupVolume";
    public static final String ENDPOINT_SKIP_TO_ITEM = "/playbackSessions/%1$s/playbackSession/skipToItem";

    public static final String APP_ID = "com.galtario.sonos";

    /**
     * Parsed once through OkHttp's MediaType.parse; JSON_CONTENT_TYPE keeps the same text as a
     * plain string.
     */
    public static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");

    public static final int CONNECTION_TIMEOUT = 30;
    public static final int CONNECTION_COUNT = 5;
    public static final int INCREASED_TIMEOUT = 900;

    /**
     * Appended to the server's Sonos base endpoint in loadCloudQueueIfNecessary to form the
     * ibServer URL sent with the cloud queue.
     */
    public static final String CURRENT_QUEUE_VERSION = "/v2.3";

    public static final String JSON_CONTENT_TYPE = "application/json; charset=utf-8";

    public static final String ERROR_REASON_HEADER = "X-Sonos-Reason";
    public static final String NO_ERROR_PROVIDED = "Sonos API error (no reason provided)";

    /**
     * Either group being non-null makes isActive report true; processStateChange sends nothing
     * unless joinedGroup is set, and clearConnected nulls both.
     */
    private static Group joinedGroup = null;
    private static Group connectingGroup = null;
    /**
     * sessionId fills the playback session paths for cloud queue load, refresh and subscriptions;
     * deviceToken and accountId go into HttpAuthorization. isCloudQueueLoaded is set by a
     * successful LoadCloudQueueTask and cleared whenever processStateChange wants a fresh load.
     */
    private static String sessionId = null;
    private static String deviceToken = null;
    private static boolean isCloudQueueLoaded = false;
    private static String accountId = null;

    /**
     * previousState starts as an empty State rather than null so the first diff has something to
     * compare; each incoming state replaces it and clearConnected resets it. expectedState is the
     * last state sent that has not yet been matched by a response.
     */
    private static State previousState = new State();
    private static State expectedState = null;
    private static boolean isProcessingStateChange = false;

    //Used to clear out the expected state timer if the Sonos speaker does not send a response after a certain amount of time
    private static Handler expectedStateHandler = new Handler(Looper.getMainLooper());
    /**
     * Created once so that removeCallbacks in resetExpectedStateTimer finds the same Runnable
     * instance that processStateChange posts.
     */
    private static Runnable expectedStateTimer = Sonos::resetExpectedStateTimer;

    /**
     * PLAY and PAUSE are chosen in this class from the state's pause flag and passed to
     * PlaybackPlayPauseTask.
     */
    public enum PlaybackMode {
        PLAY,
        PAUSE,
        SEEK
    }

    public static Group getConnectingGroup() {
        return connectingGroup;
    }

    public static void setConnectingGroup(Group connectingGroup) {
        Sonos.connectingGroup = connectingGroup;
    }

    public static Group getJoinedGroup() {
        return joinedGroup;
    }

    public static void setJoinedGroup(Group joinedGroup) {
        Sonos.joinedGroup = joinedGroup;
    }

    public static boolean isIsCloudQueueLoaded() {
        return isCloudQueueLoaded;
    }

    public static void setIsCloudQueueLoaded(boolean isCloudQueueLoaded) {
        Sonos.isCloudQueueLoaded = isCloudQueueLoaded;
    }

    public static String getAccountId() {
        return accountId;
    }

    public static void setAccountId(String accountId) {
        Sonos.accountId = accountId;
    }

    public static String getSessionId() {
        return sessionId;
    }

    public static void setSessionId(String sessionId) {
        Sonos.sessionId = sessionId;
    }

    public static String getDeviceToken() {
        return deviceToken;
    }

    public static void setDeviceToken(String deviceToken) {
        Sonos.deviceToken = deviceToken;
    }

    /**
     * Determines if the app is currently connected to Sonos
     * @return If connected to Sonos
     */
    public static boolean isActive() {
        // A group still being connected counts as active just like a joined one.
        return getJoinedGroup() != null || getConnectingGroup() != null;
    }

    /**
     * Generates generic user-agent response for use in requests to Sonos
     * @return Generated User-Agent string
     */
    public static String getUserAgent() {
        // A user id of 0 is written as "-" so the slot is never empty; id 42 gives "42" in the
        // same position.
        long userId = Application.preferences().getUserId();
        String userIdString = "-";
        if (userId != 0) {
            userIdString = String.valueOf(userId);
        }
        // Field order is client agent, SDK level, release in parentheses, user id, manufacturer,
        // model, all separated by single spaces.
        return String.format("iBroadcast Android %s %s (%s) %s %s %s", Application.getClientAgent(), Build.VERSION.SDK_INT, Build.VERSION.RELEASE, userIdString, Build.MANUFACTURER, Build.MODEL);
    }

    /**
     * Resets all variables for tracking an expected state change and any associated delay timers
     */
    private static void resetExpectedStateTimer() {
        // Runs both as the timer body after 5 seconds and when a response matches; removing the
        // callback first stops a still-pending timer from firing later, and clearing both fields
        // makes isProcessing return false.
        expectedStateHandler.removeCallbacks(expectedStateTimer);
        expectedState = null;
        isProcessingStateChange = false;
    }

    /**
     * Used to determine if a state change is being processed
     * @return If the app is processing a state change from an API response
     */
    public static boolean getIsProcessingStateChange() {
        return isProcessingStateChange;
    }

    /**
     * Function to determine if state change from an API response is being processed - resets expected state timer if the response matches expected state
     * @param newState The updated player state returned from the Sonos API
     */
    public static void determineIfProcessingStateChange(State newState) {
        // A null response is only logged; a pending expected state and its timer are left running.
        if (newState == null) {
            Application.log().addGeneral(TAG, "determineIfProcessingStateChange: null state", DebugLogLevel.ERROR);
        } else if (expectedState != null) {
            // A non-empty diff means the speaker's reported state still differs from what was
            // sent, so the flag stays raised until a matching response or the timer clears it;
            // with no expected state pending nothing changes.
            State difState = newState.diff(expectedState);
            if (difState.hasUpdate()) {
                isProcessingStateChange = true;
            } else {
                resetExpectedStateTimer();
            }
        }
    }

    /**
     * Determines if the app is currently talking to the Sonos API (or waiting for expected state confirmation)
     * @return If the app is talking to the Sonos API
     */
    public static boolean isProcessing() {
        // True from the moment processStateChange sends a change until a matching response or the
        // 5-second timeout.
        return isProcessingStateChange || expectedState != null;
    }

    /*
        Speaker discovery related
     */

    /**
     * Calls the Sonos API to get the most recent households, groups, and players of audio devices for each of those
     * Joins all households, groups, and players that are returned to the currently active HomeAudio session once all have been found
     */
    public static void discover() {
        // With no stored access token, discovery does nothing at all; a stored token is only
        // tried, not checked for expiry here.
        if (!Application.preferences().getSonosAccessToken().isEmpty()) {
            Application.log().addGeneral(TAG, "Loading Sonos households", DebugLogLevel.INFO);
            new GetHouseholdsTask(response -> {
                if (response.isSuccess()) {
                    // These lists are created per households response and filled by every group
                    // callback below, so they collect results across all households.
                    List<Household> households = new ArrayList<>();
                    List<Group> groups = new ArrayList<>();
                    List<Player> players = new ArrayList<>();

                    for (int i = 0; i < response.getHouseholds().length; i++) {
                        Household household = response.getHouseholds()[i];
                        // All group requests run at once and add to the same lists. Sessions are
                        // published once every household's request has answered, whatever the
                        // order. An empty household list starts no requests and leaves earlier
                        // sessions in place.
                        new GetGroupsTask(response.getHouseholds()[i].getId(), response1 -> {
                            // A failed group request still adds its household, without groups or
                            // players, so the count can reach the total; with 3 households and one
                            // failure, the third answer publishes the groups and players of the
                            // other two.
                            if (response1.isSuccess()) {
                                groups.addAll(Arrays.asList(response1.getGroups()));
                                players.addAll(Arrays.asList(response1.getPlayers()));
                                household.setGroups(response1.getGroups());
                                household.setPlayers(response1.getPlayers());
                            }
                            households.add(household);
                            // Completion is counted by answers, not by order; for 2 households the
                            // second callback to arrive, whichever it is, publishes the sessions.
                            if (households.size() == response.getHouseholds().length) {
                                HomeAudio.sessionManager.setSonosSessions(households.toArray(new Household[0]), groups.toArray(new Group[0]), players.toArray(new Player[0]));
                            }
                        }).execute();
                    }
                } else if (response.getCode() == 401) {
                    //401 error - try refreshing tokens
                    Application.log().addGeneral(TAG, "Error finding households - refreshing token", DebugLogLevel.WARN);
                    // The new tokens are stored in preferences but discovery is not retried here;
                    // a later discover call uses the refreshed access token.
                    new RefreshAuthorizationTask(response1 -> {
                        if (response1.isSuccess()) {
                            Application.log().addGeneral(TAG, "Got fresh sonos tokens", DebugLogLevel.INFO);
                            Application.preferences().setSonosRefreshToken(response1.getRefreshToken());
                            Application.preferences().setSonosAccessToken(response1.getAccessToken());
                            Application.preferences().setSonosExpiration(response1.getExpiresIn());
                        } else {
                            Application.log().addGeneral(TAG, "Error getting fresh sonos tokens: " + response1.getMessage(), DebugLogLevel.ERROR);
                        }
                    }).execute();
                } else {
                    // Any other failure is only logged and leaves earlier sessions untouched.
                    Application.log().addGeneral(TAG, "Error finding households", DebugLogLevel.ERROR);
                }
            }).execute();
        }
    }

    /**
     * Uses group ID to return corresponding household ID of said group
     * @param groupId ID of a group
     * @return Household ID corresponding to the provided group ID
     */
    public static String getHouseholdId(String groupId) {
        // Scans every household's groups and returns the first household containing a group whose
        // id equals groupId; no match, an empty household list or a null groupId all give null.
        for (int i = 0; i < HomeAudio.sessionManager.getSonosHouseholds().length; i++) {
            for (int j = 0; j < HomeAudio.sessionManager.getSonosHouseholds()[i].getGroups().length; j++) {
                if (HomeAudio.sessionManager.getSonosHouseholds()[i].getGroups()[j].getId().equals(groupId)) {
                    return HomeAudio.sessionManager.getSonosHouseholds()[i].getId();
                }
            }
        }
        return null;
    }

    /**
     * Loads new cloud queue if necessary - for use when Sonos playback is started on the app
     * @param newState Updated player state
     */
    public static void loadCloudQueueIfNecessary(State newState) {
        // Does nothing when a queue is already loaded or no song is current; reading the joined
        // group's name below needs joinedGroup to be set.
        if (!isCloudQueueLoaded && Application.player().getCurrentSong() != null) {
            TrackMetadata trackMetadata = Sonos.generateTrackMetadata();
            // The position is converted through Double to long, dropping any fraction, so 12345.9
            // ms becomes 12345.
            Long positionMillis = Double.valueOf(Application.player().getPositionMs()).longValue();
            String ibServer = Application.api().getEndpointManager().getEndpoints().getSonosIBEndpoint() + CURRENT_QUEUE_VERSION;
            // The user id is formatted with Locale.US so the digits stay ASCII whatever the device
            // locale.
            HttpAuthorization httpAuthorization = new HttpAuthorization(String.format(Locale.US, "%d", Application.preferences().getUserId()), Sonos.getDeviceToken(), Sonos.getJoinedGroup().getName(), Sonos.getAccountId());
            // The speaker starts playing on load only when the new state is not paused.
            Boolean playOnLoad = !newState.getPause();
            Long selectedApplicationTime = System.currentTimeMillis();

            new LoadCloudQueueTask(
                    Sonos.getSessionId(),
                    trackMetadata,
                    Sonos.constructTrackId(newState),
                    positionMillis,
                    ibServer,
                    httpAuthorization,
                    playOnLoad,
                    selectedApplicationTime,
                    response-> {
                        // On success three independent subscriptions start: session, group
                        // playback and group volume; isCloudQueueLoaded is set right after they
                        // are started, not after they answer, and their failures are not logged.
                        if (response.isSuccess()) {

                            // Only %s placeholders are used, so the locale does not change these
                            // paths.
                            new SubscribeTask(String.format(Locale.getDefault(), "/playbackSessions/%s/playbackSession/subscription", Sonos.getSessionId()), response1 -> {
                                if (response1.isSuccess()) {
                                    Application.log().addGeneral(TAG, "playbackSession/subscription success", DebugLogLevel.INFO);
                                }
                            }).execute();

                            new SubscribeTask(String.format(Locale.getDefault(), "/groups/%s/playback/subscription", joinedGroup.getId()), response1 -> {
                                if (response1.isSuccess()) {
                                    Application.log().addGeneral(TAG, "playback/subscription success", DebugLogLevel.INFO);
                                }
                            }).execute();

                            new SubscribeTask(String.format(Locale.getDefault(), "/groups/%s/groupVolume/subscription", joinedGroup.getId()), response1 -> {
                                if (response1.isSuccess()) {
                                    Application.log().addGeneral(TAG, "groupVolume/subscription success", DebugLogLevel.INFO);
                                }
                            }).execute();

                            isCloudQueueLoaded = true;
                            Application.log().addGeneral(TAG, "LoadCloudQueueTask success", DebugLogLevel.INFO);
                        } else {
                            // Leaving the flag false makes the next processStateChange with a
                            // non-empty queue take the reload path again.
                            isCloudQueueLoaded = false;
                            Application.log().addGeneral(TAG, "LoadCloudQueueTask failed", DebugLogLevel.WARN);
                        }
                    }
            ).execute();
        }
    }

    /*
        Playback related
     */

    /**
     * Processes a new state update - determines what API calls to load based on what was changed
     * @param newState Updated state received from HA to be broadcasted to Sonos speakers
     */
    public static void processStateChange(State newState) {
        Application.log().addGeneral(TAG, "processStateChange (previousState): " + previousState.toString(), DebugLogLevel.DEBUG);
        Application.log().addGeneral(TAG, "processStateChange (newState): " + newState.toString(), DebugLogLevel.DEBUG);
        // With no joined group previousState is not updated, so the first change after joining
        // diffs against the older state.
        if (Sonos.getJoinedGroup() == null) {
            Application.log().addGeneral(TAG, "Setting Sonos state but not joined to a group", DebugLogLevel.ERROR);
        } else {
            // tempPreviousState keeps the old state because previousState is replaced before any
            // request is built; since the replacement happens first, a failed request is not
            // resent by the next diff.
            State difState = previousState.diff(newState);
            State tempPreviousState = previousState;

            previousState = newState;

            Application.log().addGeneral(TAG, "processStateChange (difState): " + difState.toString(), DebugLogLevel.DEBUG);

            // Nothing is sent when no field changed. Otherwise the new state becomes the expected
            // one, removeCallbacksAndMessages(null) drops everything pending on this handler, and
            // a fresh 5000 ms timeout is posted.
            if (difState.hasUpdate()) {
                expectedState = newState;
                expectedStateHandler.removeCallbacksAndMessages(null);
                expectedStateHandler.postDelayed(expectedStateTimer, 5000);

                //Only the volume changed
                if (newState.hasOnlyVolume()) {
                    // Volume-only changes send just SetVolumeTask; the return skips the queue,
                    // play/pause and play mode steps.
                    sendVolumeChangeRequest(tempPreviousState, newState);
                    return;
                }

                // Both states must carry state data before their play indexes are compared further
                // down.
                boolean stateDataExists = newState.getStateData() != null && tempPreviousState != null && tempPreviousState.getStateData() != null;
                // queueChanged is true only when both playNext arrays are non-empty and differ:
                // [5,6] against [5,7] gives true, while [] against [5] gives false because empty
                // arrays are excluded.
                boolean queueChanged = newState.getPlayNext() != null &&
                        tempPreviousState != null &&
                        tempPreviousState.getPlayNext() != null &&
                        newState.getPlayNext().length > 0 &&
                        tempPreviousState.getPlayNext().length > 0 &&
                        (!newState.getPlayNext()[0].equals(tempPreviousState.getPlayNext()[0]) ||
                        !Arrays.equals(newState.getPlayNext(), tempPreviousState.getPlayNext()));
                // A cleared queue means both tracks and playNext are null or empty.
                boolean songClearedQueue = (newState.getTracks() == null || newState.getTracks().length == 0) &&
                        (newState.getPlayNext() == null || newState.getPlayNext().length == 0);

                //Tracks and playNext are both empty
                if (songClearedQueue && isCloudQueueLoaded) {
                    isCloudQueueLoaded = false;
                    // Pausing and clearing the flag means the next non-empty queue triggers a full
                    // load; the return skips the later steps. A cleared queue with no loaded cloud
                    // queue instead falls through to the index, volume and play mode steps.
                    new PlaybackPlayPauseTask(PlaybackMode.PAUSE, joinedGroup.getId(), constructTrackId(newState), response -> {
                        if (response.isSuccess()) {
                            Application.log().addGeneral(TAG, "PlaybackPauseTask success", DebugLogLevel.INFO);
                        } else {
                            Application.log().addGeneral(TAG, "PlaybackPauseTask failed", DebugLogLevel.WARN);
                        }
                    }).execute();
                    return;
                } else if (!songClearedQueue &&
                        tempPreviousState != null &&
                        (!Arrays.equals(newState.getTracks(), tempPreviousState.getTracks()) ||
                                queueChanged ||
                        !isCloudQueueLoaded)) {

                    // Reached with a non-empty queue when the tracks differ, playNext changed, or
                    // no cloud queue is loaded.
                    int previousTracksLength = tempPreviousState.getTracks() == null ? 0 : tempPreviousState.getTracks().length;
                    int newTracksLength = newState.getTracks() == null ? 0 : newState.getTracks().length;
                    long previousTrackTrackId = 0;
                    long newTrackTrackId = 0;
                    // The current track is the one at playIndex, falling back to the first track
                    // when the index is past the end: tracks [10,20,30] with index 1 give 20, with
                    // index 5 give 10; an empty list leaves 0. A non-empty list needs state data
                    // to be present.
                    if (previousTracksLength > 0) {
                        previousTrackTrackId = tempPreviousState.getStateData().getPlayIndex() >= previousTracksLength ? tempPreviousState.getTracks()[0] : tempPreviousState.getTracks()[tempPreviousState.getStateData().getPlayIndex()];
                    }
                    if (newTracksLength > 0) {
                        newTrackTrackId = newState.getStateData().getPlayIndex() >= newTracksLength ? newState.getTracks()[0] : newState.getTracks()[newState.getStateData().getPlayIndex()];
                    }
                    // A different current track, for example 20 before and 30 now, or no loaded
                    // queue, triggers a full reload carrying position and play flag; the return
                    // means skip, play/pause, volume and play mode are not sent this round.
                    if (!isCloudQueueLoaded || previousTrackTrackId != newTrackTrackId) {
                        //Queue and track don't match
                        isCloudQueueLoaded = false;
                        loadCloudQueueIfNecessary(newState);
                        return;
                    } else {
                        // Same current track but a changed list only refreshes the existing
                        // session, then continues to the steps below.
                        new RefreshCloudQueueTask(Sonos.getSessionId(), response-> {
                            if (response.isSuccess()) {
                                Application.log().addGeneral(TAG, "RefreshCloudQueueTask success", DebugLogLevel.INFO);
                            } else {
                                Application.log().addGeneral(TAG, "RefreshCloudQueueTask failed", DebugLogLevel.WARN);
                            }
                        }).execute();
                    }
                }

                //Queue or track index changed
                boolean queueOrTrackIndexChanged = stateDataExists &&
                        !newState.getStateData().getPlayIndex().equals(tempPreviousState.getStateData().getPlayIndex());
                // Play indexes are compared with equals, so boxed values compare by value. A skip
                // goes to the current track at offset 0 and carries the play flag itself, which is
                // why a pause change is sent separately only when no skip was needed and a song is
                // loaded.
                if (queueOrTrackIndexChanged || queueChanged) {
                    TrackMetadata trackMetadata = Sonos.generateTrackMetadata();
                    if (trackMetadata == null) {
                        Application.log().addGeneral(TAG, "Track metadata is null -- unable to skip to item", DebugLogLevel.ERROR);
                    } else {
                        new SkipToItemTask(Sonos.constructTrackId(newState), 0L, trackMetadata, !newState.getPause(), response -> {
                            if (response.isSuccess()) {
                                Application.log().addGeneral(TAG, "SkipToItemTask success", DebugLogLevel.INFO);
                            } else {
                                Application.log().addGeneral(TAG, "SkipToItemTask failed", DebugLogLevel.WARN);
                            }
                        }).execute();
                    }
                } else if (Application.player().getCurrentSong() != null && difState.getPause() != null) {
                    //Pause state changed while a song is loaded
                    new PlaybackPlayPauseTask(newState.getPause() ? PlaybackMode.PAUSE : PlaybackMode.PLAY, joinedGroup.getId(), Sonos.constructTrackId(newState), response -> {
                        if (response.isSuccess()) {
                            Application.log().addGeneral(TAG, "PlaybackPlayPauseTask success", DebugLogLevel.INFO);
                        } else {
                            Application.log().addGeneral(TAG, "PlaybackPlayPauseTask failed", DebugLogLevel.WARN);
                        }
                    }).execute();
                }

                // Volume is also sent after full state changes, but only when it moved by more
                // than 0.01.
                sendVolumeChangeRequest(tempPreviousState, newState);

                //Repeat mode changed
                if (newState.getStateData() != null && tempPreviousState != null && (tempPreviousState.getStateData() == null || !newState.getStateData().equals(tempPreviousState.getStateData()))) {
                    // The condition holds when any state data field differs, so play modes are
                    // resent on index changes too. The first PlayModes argument is true for any
                    // repeat value other than "none" and "track", and the second is true only for
                    // "track"; "none" gives both false.
                    PlayModes playModes = new PlayModes(!(newState.getStateData().getRepeat().equals("none") || newState.getStateData().getRepeat().equals("track")), newState.getStateData().getRepeat().equals("track"));
                    new SetPlayModeTask(Sonos.getJoinedGroup().getId(), playModes, response-> {
                        if (response.isSuccess()) {
                            Application.log().addGeneral(TAG, "SetPlayModeTask success", DebugLogLevel.INFO);
                        } else {
                            Application.log().addGeneral(TAG, "SetPlayModeTask failed", DebugLogLevel.WARN);
                        }
                    }).execute();
                }
            }
        }
    }

    /**
     * Sets progress of currently playing song
     * @param newState Updated player state
     * @param seconds Seconds to seek to
     */
    public static void setProgress(State newState, Double seconds) {
        // Seconds are truncated before scaling, so 12.7 becomes 12000 ms; a joined group is
        // required.
        new PlaybackSeekTask(Sonos.getJoinedGroup().getId(), Sonos.constructTrackId(newState), seconds.longValue() * 1000L, response-> {
            if (response.isSuccess()) {
                Application.log().addGeneral(TAG, "PlaybackSeekTask success", DebugLogLevel.INFO);
            } else {
                Application.log().addGeneral(TAG, "PlaybackSeekTask failed", DebugLogLevel.WARN);
            }
        }).execute();
    }

    /**
     * Forces the endpoint to pause Sonos speakers
     */
    public static void stopPlayback() {
        // constructTrackId builds its id from the current song and queue held by the app player.
        new PlaybackPlayPauseTask(PlaybackMode.PAUSE, joinedGroup.getId(), constructTrackId(previousState), response -> {
            if (response.isSuccess()) {
                Application.log().addGeneral(TAG, "Sonos playback paused", DebugLogLevel.INFO);
            } else {
                Application.log().addGeneral(TAG, "Sonos pause playback failed", DebugLogLevel.WARN);
            }
        }).execute();
    }

    /**
     * Function used to pause playback (if specified) when disconnecting from Sonos & clearing old state related to last group connected
     * @param pausePlayback Whether to tell current endpoint to stop playback
     */
    public static void disconnect(boolean pausePlayback) {
        // With pausing requested, the fields are cleared in the callback whether or not the pause
        // succeeded, so the group stays set until the response arrives; otherwise they are cleared
        // at once.
        if (pausePlayback && Sonos.getJoinedGroup() != null) {
            new PlaybackPlayPauseTask(PlaybackMode.PAUSE, joinedGroup.getId(), constructTrackId(previousState), response -> {
                if (response.isSuccess()) {
                    Application.log().addGeneral(TAG, "Sonos playback paused for disconnection", DebugLogLevel.INFO);
                }
                Sonos.clearConnected();
            }).execute();
        } else {
            Sonos.clearConnected();
        }
    }

    /**
     * Clear any relevant state variables related to the connected group on Sonos
     */
    private static void clearConnected() {
        // expectedState and its timer are not touched here, so isProcessing can stay true until
        // the 5-second timer fires.
        Sonos.setJoinedGroup(null);
        Sonos.setConnectingGroup(null);
        Sonos.setSessionId(null);
        Sonos.setDeviceToken(null);
        Sonos.setIsCloudQueueLoaded(false);
        Sonos.setAccountId(null);
        Sonos.previousState = new State();
    }

    /**
     * Removes all currently saved Sonos households, players, groups from the HomeAudio session
     */
    public static void removeDiscoveredSessions() {
        // Empty arrays rather than null are stored, so the loops in getHouseholdId simply find
        // nothing.
        HomeAudio.sessionManager.setSonosSessions(new Household[0], new Group[0], new Player[0]);
    }

    /*
        Utility functions
     */

    /**
     * Generates a specific string format for use in Sonos requests to reference which song is currently playing
     * @return String used to reference currently playing song in API endpoints
     */
    private static String constructTrackId(State newState) {
        // The result is "queue:<trackId>:<playlistIdx>:<queue type text>"; with no song trackId is
        // 0, and the playlist index is used only for the QUEUE type with a non-null index,
        // otherwise 0. Track 1234 at queue index 3 gives "queue:1234:3:" followed by the type's
        // toString.
        SongParcelable song = Application.player().getCurrentSong();
        long trackId = song != null ? song.getTrackId() : 0;
        int playlistIdx = Application.queue().getCurrentQueueType().equals(QueueType.QUEUE) && Application.queue().getCurrentPlaylistIndex() != null ? Application.queue().getCurrentPlaylistIndex() : 0;
        return String.format(Locale.US, "queue:%d:%d:%s", trackId, playlistIdx, Application.queue().getCurrentQueueType().toString());
    }

    /**
     * Generates TrackMetadata for Sonos cloud queue requests
     * @return TrackMetadata generated from currently playing song - null if no song is currently playing
     */
    private static TrackMetadata generateTrackMetadata() {
        // Artwork URL is the artwork base, the artwork ids and the HUGE size suffix joined;
        // duration is cut to whole seconds before scaling, so 215.6 s becomes 215000 ms.
        SongParcelable newTrack = Application.player().getCurrentSong();
        if (newTrack == null) {
            return null;
        } else {
            return new TrackMetadata(
                    newTrack.getAlbumName(),
                    newTrack.getArtistName(),
                    newTrack.getTrackTitle(),
                    Application.api().getEndpointManager().getEndpoints().getArtwork() + newTrack.getArtworkIds() + ImageSizeType.HUGE.getSuffix(),
                    Endpoints.generateTrackUrl(newTrack.getUrl(), newTrack.getTrackId(), false, false, true),
                    newTrack.getDurationSeconds().intValue() * 1000L);
        }
    }

    /**
     * Sends only when the new state has a volume and the previous one is present and either lacks
     * a volume or differs by more than 0.01; the 0 to 1 fraction is scaled to a whole percent with
     * the fraction dropped, so 0.5 becomes 50.
     */
    private static void sendVolumeChangeRequest(State cachedPreviousState, State cachedNewState) {
        //check if either volume values are null
        if (cachedPreviousState != null && cachedNewState.getVolume() != null && (cachedPreviousState.getVolume() == null || Math.abs(cachedNewState.getVolume() - cachedPreviousState.getVolume()) > 0.01)) {
            new SetVolumeTask(Sonos.getJoinedGroup().getId(), Sonos.constructTrackId(cachedNewState), Float.valueOf(cachedNewState.getVolume() * 100).intValue(), response-> {
                if (response.isSuccess()) {
                    Application.log().addGeneral(TAG, "SetVolumeTask success", DebugLogLevel.INFO);
                } else {
                    Application.log().addGeneral(TAG, "SetVolumeTask failed", DebugLogLevel.WARN);
                }
            }).execute();
        }
    }
}
