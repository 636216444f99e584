package com.galtario.iblib.homeAudio;

import android.media.AudioManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.galtario.iblib.Application;
import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.homeAudio.serializable.BooleanTypeAdapter;
import com.galtario.iblib.homeAudio.serializable.Request;
import com.galtario.iblib.homeAudio.serializable.State;
import com.galtario.iblib.homeAudio.serializable.StateData;
import com.galtario.iblib.homeAudio.socket.Server;
import com.galtario.iblib.ndk.SongParcelable;
import com.galtario.iblib.queue.QueueType;
import com.galtario.iblib.queue.RepeatState;
import com.galtario.iblib.sonos.Sonos;
import com.galtario.iblib.util.SystemUtil;

/**
 * Home audio (play queue sync) state shared by the app: the sessions, which session this device is
 * connected to and in what role, the flags of a join in progress, and the outbound socket frames.
 * Frames are serializable.Request objects written with getGson: "set_state" with a State (full or
 * partial; absent fields are left out), "get_state" with no value, and "end_session" with a
 * session uuid.
 */
public class HomeAudio {

    public static final String TAG = "HomeAudio";

    public static final String COMMAND_SET_STATE = "set_state";
    public static final String COMMAND_GET_STATE = "get_state";
    public static final String COMMAND_END_SESSION = "end_session";

    public static final SessionManager sessionManager = new SessionManager();

    /**
     * Chromecast session id kept when Wi-Fi loss ended that session, so it can be rejoined once.
     */
    public static String wifiKilledChromecastSession = null;

    /**
     * The server may send booleans as 0 or 1, which BooleanTypeAdapter reads.
     */
    private static final Gson gson = new GsonBuilder()
            .registerTypeAdapter(Boolean.class, new BooleanTypeAdapter())
            .registerTypeAdapter(boolean.class, new BooleanTypeAdapter())
            .create();

    private static volatile Server.Role role = Server.Role.PLAYER;
    private static volatile boolean isJoining = false;
    private static volatile boolean isStartingController = false;
    private static volatile boolean comingFromAnotherSession = false;
    private static volatile boolean firstGet = false;

    public static Gson getGson() {
        return gson;
    }

    /**
     * The connected session id is stored as an empty string while connected to this device's own
     * session.
     */
    public static boolean isConnectedToSelf() {
        final String connected = Application.preferences().getConnectedSessionId();
        return connected.isEmpty() || connected.equals(Application.preferences().getDeviceSessionId());
    }

    public static String getConnectedSessionId() {
        final String connected = Application.preferences().getConnectedSessionId();
        return connected.isEmpty() ? Application.preferences().getDeviceSessionId() : connected;
    }

    public static Server.Role getRole() {
        return role;
    }

    public static void setRole(Server.Role role) {
        HomeAudio.role = role;
    }

    public static boolean getIsJoining() {
        return isJoining;
    }

    public static void setIsJoining(boolean isJoining) {
        HomeAudio.isJoining = isJoining;
    }

    public static boolean isStartingController() {
        return isStartingController;
    }

    public static void setIsStartingController(boolean isStartingController) {
        HomeAudio.isStartingController = isStartingController;
    }

    public static boolean isComingFromAnotherSession() {
        return comingFromAnotherSession;
    }

    public static void setComingFromAnotherSession(boolean comingFromAnotherSession) {
        HomeAudio.comingFromAnotherSession = comingFromAnotherSession;
    }

    public static boolean hasFirstGet() {
        return firstGet;
    }

    public static void setFirstGet(boolean firstGet) {
        HomeAudio.firstGet = firstGet;
    }

    /**
     * The full state of this device's player and queue. With includePosition, start_time is now
     * (seconds, network time) and start_position the player position in seconds; without it both
     * stay null.
     */
    public static State getCurrentState(boolean includePosition) {
        final State state = new State();

        if (includePosition) {
            state.setStartTime(Application.kronos().getTimeMS() / 1000.0);
            state.setStartPosition(Application.player().getPositionMs() / 1000.0);
        }

        state.setPause(!Application.player().getPlayState());
        state.setShuffle(Application.preferences().getPlayerShuffle());

        final AudioManager audioManager = SystemUtil.getAudioManager();
        if (audioManager != null) {
            state.setVolume(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) / (float) audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        }

        // The queue's current track: callers such as the service's next() send the state while the
        // player's open of that track is still scheduled.
        final SongParcelable currentSong = Application.queue().getCurrentSong();
        state.setSongId(currentSong != null ? currentSong.getTrackId() : null);

        // The receiver compares tracks with its own list in play order, the shuffled one when
        // shuffle is on.
        if (Boolean.TRUE.equals(Application.preferences().getPlayerShuffle())) {
            state.setTracks(Application.queue().getQueueShuffled().toArray(new Long[0]));
        } else {
            state.setTracks(Application.queue().getQueue().toArray(new Long[0]));
        }
        state.setPlayNext(Application.queue().getPlayNext().toArray(new Long[0]));
        state.setOneQueue(Application.preferences().getOneQueue());
        state.setStateLastModified(Application.preferences().getLastStateChange());

        final QueueType queueType = Application.queue().getCurrentQueueType();
        state.setStateData(new StateData(
                queueType != null ? queueType.toString() : null,
                Application.queue().getCurrentPlaylistIndex(),
                getRepeatName(RepeatState.getRepeatState(Application.preferences().getPlayerRepeat())),
                Application.preferences().getPlaybackSpeed(),
                Application.preferences().getPlayerCrossfade()));

        return state;
    }

    /**
     * Sends a state to the session. A null state sends the full current state; a partial state,
     * such as a volume change, is sent with only its set fields. playbackStarted tells whether the
     * change comes from a playback control; the frame is the same either way. A joined Sonos group
     * is sent the same state through the Sonos API.
     */
    public static void setState(State state, boolean playbackStarted) {
        final State outgoing = state != null ? state : getCurrentState(true);
        Application.log().addPQ(TAG, "Sending SET_STATE: " + outgoing, DebugLogLevel.INFO);
        send(new Request(COMMAND_SET_STATE, outgoing));
        if (Sonos.getJoinedGroup() != null) {
            Sonos.processStateChange(outgoing);
        }
    }

    /**
     * Asks the server for the session's state; it answers with a "set_state" frame.
     */
    public static void getState() {
        Application.log().addPQ(TAG, "Sending GET_STATE", DebugLogLevel.INFO);
        send(new Request(COMMAND_GET_STATE, null));
    }

    /**
     * Sends a seek: start_time now and start_position the given seconds.
     */
    public static void setProgress(double seconds) {
        final State state = new State();
        state.setStartTime(Application.kronos().getTimeMS() / 1000.0);
        state.setStartPosition(seconds);
        setState(state, true);
    }

    /**
     * Asks the server to end the session with the given uuid.
     */
    public static void endSession(String sessionUuid) {
        Application.log().addPQ(TAG, "Sending END_SESSION: " + sessionUuid, DebugLogLevel.INFO);
        send(new Request(COMMAND_END_SESSION, sessionUuid));
    }

    private static void send(Request request) {
        Server.send(gson.toJson(request));
    }

    private static String getRepeatName(RepeatState repeatState) {
        switch (repeatState) {
            case ALL:
                return "queue";
            case ONE:
                return "track";
            default:
                return "none";
        }
    }
}
