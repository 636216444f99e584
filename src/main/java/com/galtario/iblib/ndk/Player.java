/*
 * Drives the native audio engine inherited from NativePlayer and turns its polled state into
 * app-level events. startPlayer configures the engine from preferences and starts a main-looper
 * loop that every 250 ms passes UpdateStatus() to updatePlaybackStatus. That method tracks
 * opening, errors, downloads and transitions, preloads gapless or crossfade tracks, runs a stall
 * watchdog, saves the position and reports plays. Public commands such as open, play, pause, seek
 * and debounced skips change shared fields like currentSongParcelable, targetSeekPosition and
 * playState, which the loop reads on its next tick. Results go out as local media command
 * broadcasts and as cache, queue and preference updates; startPlayer must run before the loop
 * exists.
 */
package com.galtario.iblib.ndk;

import static com.galtario.iblib.debug.DebugLogLevel.ERROR;
import static com.galtario.iblib.debug.DebugLogLevel.INFO;
import static com.galtario.iblib.debug.DebugLogLevel.WARN;

import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.galtario.iblib.Application;
import com.galtario.iblib.api.endpoints.Endpoints;
import com.galtario.iblib.api.task.ValidateDownloadTask;
import com.galtario.iblib.cache.CacheItem;
import com.galtario.iblib.cache.CacheState;
import com.galtario.iblib.cache.MediaStoreManager;
import com.galtario.iblib.database.provider.JsonLookup;
import com.galtario.iblib.database.provider.JsonQuery;
import com.galtario.iblib.database.provider.JsonUpdate;
import com.galtario.iblib.database.task.SaveJsonTask;
import com.galtario.iblib.downloader.Downloader;
import com.galtario.iblib.equalizer.Preset;
import com.galtario.iblib.equalizer.PresetBase;
import com.galtario.iblib.homeAudio.HomeAudio;
import com.galtario.iblib.homeAudio.socket.Server;
import com.galtario.iblib.queue.RepeatState;
import com.galtario.iblib.streamingBuffer.ProxyServer;
import com.galtario.iblib.types.ContainerData;
import com.galtario.iblib.types.ContainerType;
import com.galtario.iblib.types.MediaCommandType;
import com.galtario.iblib.types.SortType;
import com.galtario.iblib.util.FileUtil;
import com.galtario.iblib.util.IssueUtil;
import com.galtario.iblib.util.LogTimer;
import com.galtario.iblib.util.PreferenceUtil;
import com.galtario.iblib.util.SystemUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

//----------------------------------------------------------------------------------------------
public class Player extends NativePlayer {

    public static final String TAG = "Player";
    /**
     * Not a constant despite its casing: updateReportThreshold recomputes it for each track, and
     * the play-count check at the end of updatePlaybackStatus compares listened seconds against
     * it.
     */
    private float PLAY_REPORT_THRESHOLD_SECONDS = 10;
    /**
     * Wall-clock milliseconds taken when the current track finishes opening or a transition track
     * is opened; the play-report check measures elapsed time from here.
     */
    private long currentSongStart;

    /**
     * Subfolder under the temp path given to the native engine; setTempFolder deletes it and its
     * files before handing the path over, and clearBufferFiles only empties it.
     */
    public static final String SUPERPOWERED_DIRECTORY = "/SuperpoweredAAP";
    /**
     * Matched against the lowercased track path: any path containing it is opened with the
     * streaming flag set.
     */
    public static final String IBROADCAST_STREAM_IDENTIFIER = "http";
    public static final int BUFFER_ERROR_DELAY = 60 * 1000;
    public static final Long MIN_REOPEN_TIME = 500L;
    public static final Long MAX_REOPEN_WAIT_TIME = 5000L;
    /**
     * Throttle for pushing stream buffer progress to the cache and flagging buffer changes in
     * UPDATE broadcasts, at most about once per second.
     */
    public static final long MIN_BUFFER_UPDATE_DELAY_MS = 1000;
    /**
     * Preload window: the gapless and crossfade checks only act once fewer than this many seconds
     * remain in the current track, e.g. at 215 s of a 240 s track (25 s left).
     */
    public static final long TRANSITION_PRELOAD_TIME_SEC = 30;

    /**
     * Set when an open is requested and cleared when the native state reports opened or open
     * failed; while set, the position and buffer getters report 0 or the pending seek instead of
     * stale native values.
     */
    private boolean player_isOpening = false;
    /**
     * Refreshed on every tick whose state reports opening; the slow-open check compares the
     * current time with this value.
     */
    private Long lastIsOpeningMS = System.currentTimeMillis();

    /**
     * Time of the last watchdog-driven engine rebuild, so two rebuilds are at least
     * ENGINE_REBUILD_DEBOUNCE_MS apart.
     */
    private long lastEngineRebuildMs = 0;
    /**
     * Position seen by the watchdog on the previous tick; -1 makes the first tick count as
     * movement.
     */
    private long watchdogLastPositionMs = -1;
    /**
     * Last time the watchdog saw the position move or reset its baseline; a stall is measured from
     * here.
     */
    private long watchdogLastAdvanceMs = 0;

    /**
     * Set while the transition track is opening; a transition that fires while this is still set
     * sends EOF instead of taking over the next track.
     */
    private boolean transition_isOpening = false;
    /**
     * State from the previous tick, starting as an empty object so getters work before the first
     * tick; the preload, EOF and position getters read this previous state rather than the current
     * one.
     */
    private NativeAudioState lastNativeAudioState = new NativeAudioState();

    /**
     * Kept so a newer open can cancel an older one still in progress; the task callback resets it
     * to null when done.
     */
    OpenSuperPoweredTask openSuperPoweredTask = null;
    /**
     * Same pattern for the transition track; only the open methods replace it.
     */
    OpenSuperPoweredTask openSuperPoweredTransitionTask = null;
    private long lastBufferUpdateTime = System.currentTimeMillis();
    /**
     * Track the player is currently working on; set through setCurrentSongParcelable.
     */
    private SongParcelable currentSongParcelable;
    /**
     * Track being opened as the gapless or crossfade transition; null when none is pending, which
     * the preload checks require before starting another.
     */
    private SongParcelable transitionSongParcelable = null;
    /**
     * Track expected to play next, set by cacheNextTrack and the preload checks; isTransitioned
     * uses it to decide if the transition can be accepted.
     */
    private SongParcelable nextTrackSongParcelable = null;

    /**
     * True when the current track opened from a finished cache file or the media store; it selects
     * duration validation over live-transcode detection and stops buffer progress pushes.
     */
    private boolean currentSongCached = false;

    /**
     * Id of the track whose play has already been counted; null means the current track may still
     * be counted once.
     */
    private Long lastTrackReported = null;

    /**
     * Set by startPlayer; foreground, background and the engine rebuild paths do nothing until it
     * is true.
     */
    private boolean hasStarted = false;

    /**
     * Set by cleanup and consumed once by restartAudioEngineIfNeeded on the next play or
     * openAndPlay.
     */
    private boolean needsAudioEngineRestart = false;

    /**
     * Error state for the current track: set on open failure, slow open or blocked data, cleared
     * when the track opens; while set, UPDATE broadcasts carry lastErrorCode.
     */
    private boolean hasError = false;
    private int lastErrorCode = 0;
    private String lastErrorMessage = "";

    /**
     * Error state for the transition track; reported in UPDATE broadcasts only when hasError is
     * false, and turned into hadPlaybackError when the transition is taken.
     */
    private boolean transitionHasError = false;
    private int lastTransitionErrorCode = 0;

    private boolean hasNEON;

    private LogTimer logTimer;

    /**
     * Track id last announced in an UPDATE broadcast; comparing the current track with it decides
     * when to flag a track change, and it drives the last-track and play-report checks.
     */
    private Long lastTrackId = null;

    /**
     * One-shot flag: set when a seek happens or a transition is taken, sent as the didseek extra
     * on the next UPDATE, then cleared on that tick.
     */
    private boolean didSeek = false;

    /**
     * Seek target in milliseconds that could not be applied yet because the track was opening or
     * not buffered that far; applied when the track opens or its download finishes.
     */
    private Double targetSeekPosition = null;

    /**
     * Never started as a thread: it is posted to the main looper handler, and Thread.run() calls
     * the wrapped runnable, so ensureUpdateLoopRunning can restart the loop with it.
     */
    private Thread updateThread;
    private Handler updateHandler;

    public static final long STATUS_REFRESH_DELAY = 250L;

    /**
     * A stream error or a waiting-buffer time older than this makes hasBeenWaiting return true.
     */
    public static final long HAS_BEEN_WAITING_TIME = STATUS_REFRESH_DELAY;

    private LocalBroadcastManager localBroadcastManager;

    public static final long ENGINE_REBUILD_DEBOUNCE_MS = 3000L;
    public static final long FROZEN_RENDER_TIMEOUT_MS = 3000L;

    /**
     * Replay gain of the most recently opened current track, passed to the open task.
     */
    private Float replayGain = 0f;

    /**
     * Play or pause as requested by the user, separate from the native isPlaying(); the slow-open
     * check, the watchdog and the play report use this requested state.
     */
    private boolean playState = false;

    private static final long STOP_AUDIO_IO_DELAY_MS = 500L;
    private final Handler stopAudioIOHandler = new Handler(Looper.getMainLooper());
    /**
     * Runs 500 ms after a pause; the playState check keeps the audio IO alive if play was
     * requested in between.
     */
    private final Runnable stopAudioIORunnable = () -> {
        if (!playState) {
            Application.log().addPlayer(TAG, "Stopping audio IO (paused)", INFO);
            StopAudioIO();
        }
    };

    /**
     * Window in which repeated skip requests are merged so only the last one opens a track.
     */
    private static final long SKIP_OPEN_DEBOUNCE_MS = 350L;
    private final Handler skipOpenHandler = new Handler(Looper.getMainLooper());
    /**
     * Pending debounced open, or null; cleared by cancelPendingSkipOpen and by itself just before
     * it runs.
     */
    private Runnable pendingSkipOpen;

    /**
     * playState seen on the previous tick, so a play or pause change is flagged in exactly one
     * UPDATE broadcast.
     */
    private boolean lastPlayState = false;

    /**
     * Last time the position was saved to preferences, limiting writes to about one per second.
     */
    private Long lastTrackPositionSaveTime = System.currentTimeMillis();

    /**
     * Reset to null on each open; hasBeenWaiting compares it with HAS_BEEN_WAITING_TIME.
     */
    private Long lastWaitingBufferTime = null;

    // Need to keep a reference to the OnAudioFocusChangeListener until we're done with the AudioFocusRequest
    private boolean wasDucking;
    /**
     * Set when a transient focus loss paused playback, so the next focus gain resumes it.
     */
    private boolean wasPausing;
    /**
     * The no-argument Handler binds to the looper of the thread that builds the Player; focus
     * callbacks are delivered there.
     */
    Handler audioFocusHandler = new Handler();
    AudioFocusRequest focusRequest;
    AudioAttributes playbackAttributes;
    /**
     * Updated by requestAudioFocus, abandonAudioFocus and the focus listener; requestAudioFocus
     * skips the request while it is true.
     */
    Boolean hasAudioFocus = false;

    /**
     * Volume step for the post-duck fade-in: from 0.15 it climbs 0.30, 0.45, 0.60, 0.75, 0.90 and
     * is then capped at 1.0, six steps of 250 ms, about 1.5 s.
     */
    private static final float FADE_IN_AMOUNT = 0.15f;
    private static final int FADE_IN_DELAY = 250;
    private float fadeInValue = FADE_IN_AMOUNT;
    /**
     * Set by a lost connection or a failed transition; the next play() reopens the current track
     * instead of only resuming it.
     */
    private boolean hadPlaybackError = false;

    /**
     * Tolerance in seconds between the expected and reported duration; e.g. expected 240 s and
     * reported 180 s differ by 60 s, which counts as a mismatch.
     */
    public static final int MAX_DURATION_DELTA = 10;

    /**
     * A failed native library load leaves hasNEON false, so most public commands return early;
     * logTimer is then never created, and those early returns keep pause and play from using it. A
     * false HasNEON() result is only logged and then overridden to true.
     */
    public Player() {
        super();
        try {
            System.loadLibrary("NativeAudio");
        } catch (UnsatisfiedLinkError e) {
            Application.log().addPlayer(TAG, "Unable to start Native Audio", ERROR);
            hasNEON = false;
            return;
        }
        hasNEON = HasNEON();

        if (!hasNEON) {
            Application.log().addPlayer(TAG, "NEON not found - proceeding anyway", ERROR);
            hasNEON = true;
        }

        logTimer = new LogTimer(TAG, new String[]{"play", "pause", "open"});
    }

    /**
     * @return Sample Rate
     */
    public int getSampleRate() {
        return sampleRate;
    }

    /**
     * Check if device supports NEON
     *
     * @return boolean
     */
    public boolean hasNEON() {
        return hasNEON;
    }

    public boolean isHasStarted() {
        return hasStarted;
    }

    public boolean isTransitioning() {
        // Reads the previous tick's native state, so it can lag the engine by up to one refresh.
        return lastNativeAudioState.isTransitioning();
    }

    public SongParcelable getCurrentSong() {
        return currentSongParcelable;
    }

    public boolean isOpening() {
        return player_isOpening;
    }

    public Boolean hasAudioFocus() {
        return hasAudioFocus;
    }

    public boolean isWaitingForBuffering() {
        // lastNativeAudioState is never set to null in the shown code, so the null guard only
        // protects against a null UpdateStatus result being stored.
        if (lastNativeAudioState != null) {
            return lastNativeAudioState.isWaitingForBuffering();
        } else {
            return false;
        }
    }

    /**
     * Start the audio player
     * ( Called from UI thread )
     */
    public void startPlayer() {

        // Set before the NEON check, so foreground, background and the rebuild paths treat the
        // player as started even when the engine was never built.
        hasStarted = true;

        if (!hasNEON) {
            Application.log().addPlayer(TAG, "NEON not supported on this device hardware - not starting player", WARN);
            return;
        }

        // Uses the first mounted directory as the temp folder base; the array is assumed
        // non-empty, and a null first entry skips the temp folder setup.
        if (Downloader.getMountedDirectories()[0] != null) {
            Application.log().addPlayer(TAG, "setting temp directory " + Downloader.getMountedDirectories()[0].getAbsolutePath(), INFO);
            setTempFolder(Downloader.getMountedDirectories()[0].getAbsolutePath());
        }

        PlayerParameters parameters = new PlayerParameters();

        // Stored so getSampleRate and later rebuilds use the rate the engine was created with.
        sampleRate = parameters.getSampleRate();

        Application.log().addPlayer(TAG, "starting audio " + parameters.getBufferSize() + " " + sampleRate + "Hz", INFO);
        // The engine must exist before the settings calls below, which push crossfade, gapless,
        // trimming, mono and equalizer preferences into it.
        NativeAudio(sampleRate, parameters.getBufferSize(), Application.preferences().getReplayGain(), Application.preferences().getForceSLES());

        Mute(false);

        setCrossfade(Application.preferences().getPlayerCrossfade());
        setGapless(Application.preferences().getGapless());
        setTrimGapless(Application.preferences().getTrimGapless());
        setMono(Application.preferences().getPlayMono());

        // A preset whose id matches the CUSTOM preset is replaced by the saved custom curve before
        // its bands are sent to setEqualizer.
        PresetBase presetBase = Preset.getPreset(Application.preferences().getEQCurrent());
        if (presetBase.getId() == Preset.getPreset(Preset.CUSTOM).getId()) {
            presetBase = Preset.loadCustom();
        }
        setEqualizer(presetBase.getChannelFrequencies(), presetBase.getDbs());
        setEqualizerEnabled(Application.preferences().getEQEnabled());

        // Must be set before the first status tick because updatePlaybackStatus sends every
        // broadcast through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(Application.getContext());

        Runnable updateRunnable = new Runnable() {
            @Override
            public void run() {
                // Each run polls the native state and then reposts this runnable through the
                // updateHandler field, so setting that field to null in cleanup (after removing
                // callbacks) ends the loop.
                updatePlaybackStatus(UpdateStatus());
                updateHandler.postDelayed(this, STATUS_REFRESH_DELAY);
            }
        };
        updateThread = new Thread(updateRunnable);
        updateHandler = new Handler(Looper.getMainLooper());
        // Posts the Thread object rather than the runnable; its run() calls the runnable, which
        // from then on reposts itself.
        updateHandler.postDelayed(updateThread, STATUS_REFRESH_DELAY);

        // The playback speed preference is applied after the engine exists, then foreground()
        // reports the app as foregrounded.
        SetPlaybackRate(Application.preferences().getPlaybackSpeed());
        foreground();
    }

    /**
     * Called once per tick, and once more from inside the crossfade check. Each event flag in the
     * native state is handled in order: opened, opening, open failed, download finished,
     * connection lost, then the transition events. After the flags come the slow-open check, the
     * watchdog, EOF or the UPDATE broadcast, the gapless and crossfade preloads, and the position
     * save and play report. Two early returns skip everything after them, including saving the
     * state as lastNativeAudioState.
     */
    private void updatePlaybackStatus( NativeAudioState state ) {
        if(state == null) return;

        // Status code is reset when the track opened or finished downloading
        boolean clearStatus = false;
        // Playback state changed (opened, download finished, transition opened)
        boolean playbackChanged = false;

        // A track that finished opening clears the opening and error flags, and its UPDATE carries
        // status 0 plus the playback flag.
        if (state.isOpened()) {
            player_isOpening = false;
            hasError = false;

            Application.log().addPlayer(TAG, "Track Opened:" + getTrackDebug(currentSongParcelable), INFO);


            // Validates cached file and handles in case of broken downloads. Is skipped in live transcode case.
            if (currentSongParcelable != null && currentSongCached) {

                try {
                    long durationDelta = Math.abs(state.getDurationSeconds() - currentSongParcelable.getDurationSeconds());
                    if (durationDelta > Player.MAX_DURATION_DELTA && Application.cache().getKbps(currentSongParcelable.getTrackId()) != 0) {
                        Application.log().addPlayer(TAG, "Incomplete download detected. Expected: " + currentSongParcelable.getDurationSeconds() + " actual: " + state.getDurationSeconds() + " " + currentSongParcelable.getTrackId(), ERROR);

                        Intent mediaCommand = new Intent("com.galtario.iblib.media.command");
                        mediaCommand.putExtra("com.galtario.iblib.media.command.type", MediaCommandType.INCOMPLETE_DOWNLOAD);
                        mediaCommand.putExtra("com.galtario.track.id", currentSongParcelable.getTrackId());

                        localBroadcastManager.sendBroadcast(mediaCommand);
                    }
                } catch (Exception e){
                    Application.log().addPlayer(TAG, "Unable to handle incomplete download: " + e.getMessage(), ERROR);
                }

            } else if (currentSongParcelable != null) {
                // Detect if the stream is being transcoded live
                long playbackDuration = state.getDurationSeconds();

                if (Math.abs(playbackDuration - currentSongParcelable.getDurationSeconds()) > Player.MAX_DURATION_DELTA) {
                    Application.log().addPlayer(TAG, "Opened state - Live transcoding", INFO);
                    currentSongParcelable.setLiveTranscode(true);
                } else {
                    Application.log().addPlayer(TAG, "Opened state - Streaming", INFO);
                }
            }

            // With gapless on, a track already fully cached is scanned for leading and trailing
            // silence right away; otherwise the scan waits for the download-finished event.
            if (Application.preferences().getGapless() && currentSongParcelable != null) {
                if (Application.cache().containsTrackFinished(currentSongParcelable.getTrackId())) {
                    String path = getTrackUri(currentSongParcelable, false);
                    if (path != null) {
                        Application.log().addPlayer(TAG, "player detectSilence (opened) path: " + currentSongParcelable.getTrackTitle() + " " + path, INFO);
                        detectSilence(currentSongParcelable, path);
                    } else {
                        Application.log().addPlayer(TAG, "player detectSilence (opened) unable to open path: " + currentSongParcelable.getTrackTitle() + " " + path, ERROR);
                    }
                }
            }

            // A seek stored while opening is applied now; the field is cleared before SetPosition
            // so the getters stop reporting the pending target.
            if (targetSeekPosition != null) {
                Application.log().addPlayer(TAG, "Setting position for available buffer (isOpened): " + targetSeekPosition, INFO);

                Application.preferences().setLastTrackPosition(targetSeekPosition);
                Double lastTrackPosition = targetSeekPosition;
                targetSeekPosition = null;
                SetPosition(lastTrackPosition);

                didSeek = true;
            }

            // Once the current track has opened, the next queued track is pre-cached if
            // downloading is allowed.
            if (Application.cache().validateDownloadAbility(false)) {
                cacheNextTrack();
            }

            clearStatus = true;
            playbackChanged = true;
        }

        // lastIsOpeningMS is refreshed here; status codes are copied only while no error is held,
        // so a real error is not overwritten by progress codes.
        if (state.isOpening()) {
            player_isOpening = true;
            lastIsOpeningMS = System.currentTimeMillis();

            if(!hasError) {
                lastErrorCode = state.getStatusCode();
                lastErrorMessage = state.getStatusCodeMessage();
            }

            Application.log().addPlayer(TAG, "Track Opening:" + getTrackDebug(currentSongParcelable), INFO);
        }

        // A failed open stops the opening state, holds the error and records its code and message
        // for UPDATE broadcasts.
        if (state.isOpenFailed() ) {

            player_isOpening = false;
            hasError = true;

            lastErrorCode = state.getStatusCode();
            lastErrorMessage = state.getStatusCodeMessage();

            Application.log().addPlayer(TAG, "Track failed to open: (" + lastErrorCode + ") " + lastErrorMessage + getTrackDebug(currentSongParcelable), ERROR);

            // An unrecognised format with playback requested is reported as unsupported when the
            // track URL rate is 0 and as corrupt otherwise, and a fatal stoppage is flagged; in
            // every case playback pauses and the cache entry is marked -1.
            if( lastErrorCode == Status.SP_DECODE_FILE_FORMAT_NOT_RECOGNIZED ) {
                if(playState) {
                    if( currentSongParcelable.getIntRateFromTrackUrl() == 0 ) {
                        IssueUtil.unsupportedFormat(currentSongParcelable.getTrackId());
                    } else {
                        IssueUtil.corruptFile(currentSongParcelable.getTrackId());
                    }
                    Application.preferences().setFatalStoppage(true);
                }

                pause(false);
                Application.cache().updateFromStreamer(currentSongParcelable,-1);
            } else {
                Application.log().addPlayer(TAG, "PLAYBACK ERROR! (isOpenFailed)", ERROR);
                // Any other failure on a null current track ends the tick here, skipping the
                // checks below and the save of lastNativeAudioState.
                if( currentSongParcelable == null ) return;
            }
        }

        // When the stream download completes, the cache gets the final buffer percentage and the
        // buffer file is copied into the cache; gapless silence is scanned on that file.
        if (state.isDownloadFinished()) {
            Application.log().addPlayer(TAG, "Download finished:" + getTrackDebug(currentSongParcelable), INFO);
            if (currentSongParcelable != null) {
                Application.cache().updateFromStreamer(currentSongParcelable, state.getBufferEndPercent() );

                copyBufferedTrack(currentSongParcelable, state.getFilePath(),currentSongParcelable.isLiveTranscode());

                if (Application.preferences().getGapless() && currentSongParcelable != null) {
                    String path = state.getFilePath();
                    Application.log().addPlayer(TAG, "player detectSilence (downloaded) path: " + currentSongParcelable.getTrackTitle() + " " + path, INFO);
                    detectSilence(currentSongParcelable, path);
                }

                // A seek waiting for buffered data is applied now that the whole file is
                // available.
                if (targetSeekPosition != null) {
                    Application.log().addPlayer(TAG, "Setting position for available buffer (download finished) " + targetSeekPosition, INFO);

                    SetPosition(targetSeekPosition);
                    Application.preferences().setLastTrackPosition(targetSeekPosition);

                    didSeek = true;
                    targetSeekPosition = null;
                }
            }

            clearStatus = true;
            playbackChanged = true;
        }

        // A lost connection moves the engine to the last known position and sets hadPlaybackError,
        // so the next play() reopens the track there.
        if (state.isConnectionLost()) {
            long position = state.getPositionMilliseconds();

            Application.log().addPlayer(TAG, "Network connection lost - position: " + position, ERROR);

            if( position > 0 ) setPosition((double) position);

            hadPlaybackError = true;
            Application.log().addPlayer(TAG, "PLAYBACK ERROR! (isConnectionLost)", ERROR);
        }

        if (state.isTransitionConnectionLost()) {
            Application.log().addPlayer(TAG, "Network connection lost (transition)", ERROR);
        }

        // When the transition track opens, gapless silence is scanned for a fully cached file; a
        // rate 1 track instead gets a silence range of 0 to 0 with the proxy's duration.
        if (state.isTransitionOpened() ) {
            transition_isOpening = false;

            transitionHasError = false;

            Application.log().addPlayer(TAG, "Transition Opened:" + getTrackDebug(transitionSongParcelable), INFO);

            if (transitionSongParcelable != null && Application.preferences().getGapless()) {

                if (Application.cache().containsTrackFinished(transitionSongParcelable.getTrackId())) {
                    String path = getTrackUri(transitionSongParcelable, false);
                    if(path != null) {
                        Application.log().addPlayer(TAG, "transition detectSilence (opened) path: " + transitionSongParcelable.getTrackTitle() + " " + path, INFO);
                        detectSilence(transitionSongParcelable, path);
                    } else {
                        Application.log().addPlayer(TAG, "transition detectSilence (opened) unable to open path: " + transitionSongParcelable.getTrackTitle() + " " + path, ERROR);
                    }
                }

                if (transitionSongParcelable.getIntRateFromTrackUrl() == 1) {
                    Long duration = ProxyServer.getDuration(transitionSongParcelable);
                    if (duration != null) {
                        setSilence(true, 0, 0, duration);
                    }
                }
            }

            // With crossfade enabled, the transition starts playing as soon as it is opened.
            if (transitionSongParcelable != null && Application.preferences().getPlayerCrossfade()) {
                PlayTransition();
            }

            playbackChanged = true;
        }

        if( state.isTransitionOpening() ) {
            transition_isOpening = true;

            transitionHasError = false;

            Application.log().addPlayer(TAG, "Transition Opening:" + getTrackDebug(transitionSongParcelable), INFO);
        }

        if( state.isTransitionOpenFailed() ) {
            transition_isOpening = false;

            transitionHasError = true;

            lastTransitionErrorCode = state.getTransitionStatusCode();

            Application.log().addGeneral(TAG, "Transition open failed: " + getTrackDebug(transitionSongParcelable), ERROR);
        }

        if (state.isTransitionDownloadFinished()) {
            if (Application.preferences().getGapless() && transitionSongParcelable != null ) {
                String path = state.getTransitionFilePath();
                Application.log().addPlayer(TAG, "transition detectSilence (downloaded) path: " + transitionSongParcelable.getTrackTitle() + " " + path, INFO);
                detectSilence(transitionSongParcelable, path);
            }

            // The transition's buffer is copied to the cache unless the app is streaming-only,
            // though a rate 1 track is copied even then; downloading must also be allowed.
            if (transitionSongParcelable != null && (!PreferenceUtil.isStreamingOnly() || transitionSongParcelable.getIntRateFromTrackUrl().equals(1))) {
                if (Application.cache().validateDownloadAbility(false)) {
                    Application.cache().updateFromStreamer(transitionSongParcelable,1);
                    copyBufferedTrack(transitionSongParcelable, state.getTransitionFilePath(), transitionSongParcelable.isLiveTranscode() );
                }
            }
            Application.log().addPlayer(TAG, "Transition Download Finished:" + getTrackDebug(transitionSongParcelable), INFO);
        }

        // The engine has moved to the transition track. It is taken as the new current track when
        // the next track is cached or the transition is no longer opening; if still opening, EOF
        // is sent so the queue advances instead.
        if (state.isTransitioned()) {

            Application.log().addPlayer(TAG, "Transition to next track", INFO);
            didSeek = true;

            // Grouping is (next set and cached) OR (next set and transition not opening).
            if (nextTrackSongParcelable != null && Application.cache().getState(new Object[]{nextTrackSongParcelable.getTrackId()}).equals(CacheState.CACHED) || nextTrackSongParcelable != null && !transition_isOpening) {
                // transition completed (we assume anyway). don't have to worry about it anymore:
                Application.log().addPlayer(TAG, "isTransitioned - Next track cached and ready", INFO);

                // requestNextTrack advances the queue; a null result leaves the player state as it
                // was.
                Long nextTrackId = Application.queue().requestNextTrack();
                if (nextTrackId != null) {

                    transitionSongParcelable = null;
                    lastTrackReported = null;
                    Long starRating = JsonLookup.getStarRating(nextTrackId, ContainerType.TRACK);
                    // A one-star next track with skip-low-rated on is skipped by a NEXT broadcast
                    // marked as EOF, and the tick ends here; only the PLAYER role does this.
                    if (Application.preferences().getSkipLowRatedTracks() && starRating != null && starRating == 1 && HomeAudio.getRole() == Server.Role.PLAYER) {
                        Application.log().addGeneral(TAG, "Skipping transitioned track due to low rating - Sending EOF:  trackId: " + nextTrackId, INFO);

                        Intent mediaCommand = new Intent("com.galtario.iblib.media.command");
                        mediaCommand.putExtra("com.galtario.iblib.media.command.type", MediaCommandType.NEXT);
                        mediaCommand.putExtra("com.galtario.iblib.media.command.was.eof", true);

                        localBroadcastManager.sendBroadcast(mediaCommand);

                        return;
                    }

                    currentSongStart = System.currentTimeMillis();

                    // The new current track is loaded from the database by id rather than reusing
                    // transitionSongParcelable.
                    setCurrentSongParcelable(JsonQuery.getSongParcelable(nextTrackId));
                    List<Long> trackIds = new ArrayList<>();
                    if (currentSongParcelable != null)
                        trackIds.add(currentSongParcelable.getTrackId());
                    if (nextTrackSongParcelable != null)
                        trackIds.add(nextTrackSongParcelable.getTrackId());
                    // Tells the cache which tracks must be kept preloaded: the new current one
                    // and, if known, the next.
                    Application.cache().checkStreamingPreLoad(trackIds);

                    updateReportThreshold();

                    if (Application.cache().validateDownloadAbility(false)) {
                        cacheNextTrack();
                    }

                    // A transition that failed to open is reported now, and hadPlaybackError makes
                    // the next play() reopen the track.
                    if( transitionHasError ) {
                        Application.log().addPlayer(TAG, "PLAYBACK ERROR! (isTransitioned)", ERROR);

                        transitionHasError = false;
                        hadPlaybackError = true;
                    }

                    HomeAudio.setState(null, false);

                    // Relies on the lookup above returning a track; it is stored so
                    // restorePreviousTrack can reopen it after a restart.
                    Application.preferences().setLastTrackId(currentSongParcelable.getTrackId());
                }
            } else if(transition_isOpening){
                transitionSongParcelable = null;
                lastTrackReported = null;

                Application.log().addPlayer(TAG, "isTransitioned - Track not ready - Sending EOF transition_isOpening " + transition_isOpening, WARN);

                if (HomeAudio.getRole() == Server.Role.PLAYER) {
                    Application.log().addGeneral(TAG, "Sending EOF - transtion track not ready", INFO);

                    Intent mediaCommand = new Intent("com.galtario.iblib.media.command");
                    mediaCommand.putExtra("com.galtario.iblib.media.command.type", MediaCommandType.NEXT);
                    mediaCommand.putExtra("com.galtario.iblib.media.command.was.eof", true);

                    localBroadcastManager.sendBroadcast(mediaCommand);
                }
            }
        }

        // Flags a slow open once playback is requested and opening has lasted over 250 ms since
        // the last opening report, unless an error is already held; the UPDATE then carries
        // SLOW_OPENING_ERROR_CODE.
        if (getPlayState() && (System.currentTimeMillis() - lastIsOpeningMS > 250) && (player_isOpening) && !hasError) {
            hasError = true;
            lastErrorCode = Status.SLOW_OPENING_ERROR_CODE;
            lastErrorMessage = "Track is opening slowly";
        }

        // Render-stall watchdog: if playback should be advancing but the position has not moved for
        // FROZEN_RENDER_TIMEOUT_MS, rebuild the native audio engine (debounced by ENGINE_REBUILD_DEBOUNCE_MS).
        long watchdogNowMs = System.currentTimeMillis();
        // The watchdog only runs when all of these hold: playback requested, track opened this
        // tick, not opening, no pending seek, not buffering, not at EOF and not transitioning.
        boolean renderShouldAdvance =
                getPlayState()
                        && currentSongParcelable != null
                        && !player_isOpening
                        && targetSeekPosition == null
                        && state.isOpened()
                        && !state.isWaitingForBuffering()
                        && !state.isEOF()
                        && !state.isTransitioning();
        long positionMs = state.getPositionMilliseconds();
        // Any tick where the position moved or the watchdog does not apply resets the baseline, so
        // only an unbroken run of ticks at one position counts as a stall.
        if (!renderShouldAdvance || positionMs != watchdogLastPositionMs) {
            watchdogLastPositionMs = positionMs;
            watchdogLastAdvanceMs = watchdogNowMs;
        }
        long renderStallMs = watchdogNowMs - watchdogLastAdvanceMs;
        // Example: the position stays at 61000 ms from time T; after T+3000 ms with no rebuild in
        // the last 3000 ms, the engine is rebuilt. The rebuild time also limits the next rebuild.
        if (renderShouldAdvance
                && renderStallMs > FROZEN_RENDER_TIMEOUT_MS
                && watchdogNowMs - lastEngineRebuildMs > ENGINE_REBUILD_DEBOUNCE_MS) {

            lastEngineRebuildMs = watchdogNowMs;
            watchdogLastAdvanceMs = watchdogNowMs; // reset baseline so a fresh stall is required
            Application.log().addPlayer(
                    TAG,
                    "[sleepdiag] Oboe recovery - render frozen " + renderStallMs + "ms at " + positionMs
                            + "ms (oboeStarted=" + state.isOboeStarted()
                            + " nativePlaying=" + state.isPlaying() + ") - forcing engine rebuild",
                    WARN);
            rebuildAudioEngine();
        }

        // At EOF, a previous-tick duration off by more than MAX_DURATION_DELTA means a partial
        // stream and sends STREAM_PARTIAL; otherwise the PLAYER role drops the transition and asks
        // for the next track.
        if (state.isEOF()) {
            if (currentSongParcelable != null &&
                    Math.abs(lastNativeAudioState.getDurationSeconds() - currentSongParcelable.getDurationSeconds()) > Player.MAX_DURATION_DELTA) {
                Application.log().addPlayer(TAG, "EOF with partial stream detected", ERROR);

                Intent mediaCommand = new Intent("com.galtario.iblib.media.command");
                mediaCommand.putExtra("com.galtario.iblib.media.command.status.code", state.getStatusCode());
                mediaCommand.putExtra("com.galtario.iblib.media.command.type", MediaCommandType.STREAM_PARTIAL);
                mediaCommand.putExtra("com.galtario.iblib.media.command.error.msg", "Unable to complete streaming");

                localBroadcastManager.sendBroadcast(mediaCommand);
            } else if (HomeAudio.getRole() == Server.Role.PLAYER) {
                transitionSongParcelable = null;
                Application.log().addGeneral(TAG, "Sending EOF - EOF detected by SP", INFO);

                Intent mediaCommand = new Intent("com.galtario.iblib.media.command");
                mediaCommand.putExtra("com.galtario.iblib.media.command.type", MediaCommandType.NEXT);
                mediaCommand.putExtra("com.galtario.iblib.media.command.was.eof", true);

                localBroadcastManager.sendBroadcast(mediaCommand);
            }
        } else {
            // An UPDATE is built each tick but sent only if something changed: an error, a
            // non-success status, an open or download event, a play-state change, a track change,
            // a new display second, buffer progress or a seek.
            Intent mediaCommand = new Intent("com.galtario.iblib.media.command");
            mediaCommand.putExtra("com.galtario.iblib.media.command.type", MediaCommandType.UPDATE);

            boolean sendUpdate;
            if (!hasError && !transitionHasError) {
                if( clearStatus ) {
                    mediaCommand.putExtra("com.galtario.iblib.media.command.status.code", 0);
                    sendUpdate = true;
                } else {
                    mediaCommand.putExtra("com.galtario.iblib.media.command.status.code", state.getStatusCode());
                    sendUpdate = state.getStatusCode() != Status.SP_SUCCESS;
                }
            } else {
                sendUpdate = true;
                if (hasError) {
                    // A network error is shown as status 0 while the error flag stays set.
                    if( lastErrorCode != Status.SP_NET_NETWORK_ERROR_CODE ) {
                        mediaCommand.putExtra("com.galtario.iblib.media.command.status.code", lastErrorCode);
                    } else {
                        mediaCommand.putExtra("com.galtario.iblib.media.command.status.code", 0);
                    }
                } else {
                    mediaCommand.putExtra("com.galtario.iblib.media.command.status.code",lastTransitionErrorCode);
                }
            }

            if (playbackChanged) {
                sendUpdate = true;
                mediaCommand.putExtra("com.galtario.iblib.media.command.state.playback", true);
            }

            if (playState != lastPlayState) {
                lastPlayState = playState;
                sendUpdate = true;
                mediaCommand.putExtra("com.galtario.iblib.media.command.state.playback", true);
            }

            // A change of current track, including going to none, is announced once by setting
            // lastTrackId to match.
            if (currentSongParcelable == null && (lastTrackId != null)) {
                lastTrackId = null;
                sendUpdate = true;
                mediaCommand.putExtra("com.galtario.iblib.media.command.state.track", true);
            } else if (currentSongParcelable != null && !currentSongParcelable.getTrackId().equals(lastTrackId)) {
                lastTrackId = currentSongParcelable != null ? currentSongParcelable.getTrackId() : null;
                sendUpdate = true;
                mediaCommand.putExtra("com.galtario.iblib.media.command.state.track", true);
            }

            if (lastNativeAudioState.getDisplayPositionSeconds() != state.getDisplayPositionSeconds()) {
                sendUpdate = true;
                mediaCommand.putExtra("com.galtario.iblib.media.command.state.time", true);
            }

            // While streaming, buffer progress below 100% is pushed to the cache and flagged at
            // most once per MIN_BUFFER_UPDATE_DELAY_MS.
            if (!currentSongCached && (System.currentTimeMillis() - lastBufferUpdateTime >= MIN_BUFFER_UPDATE_DELAY_MS) && state.getBufferEndPercent() < 1.0) {
                Application.cache().updateFromStreamer(currentSongParcelable, state.getBufferEndPercent());
                sendUpdate = true;
                mediaCommand.putExtra("com.galtario.iblib.media.command.state.buffer", true);

                lastBufferUpdateTime = System.currentTimeMillis();
            }

            if (didSeek) {
                sendUpdate = true;
                mediaCommand.putExtra("com.galtario.iblib.media.command.state.didseek", true);
            }
            didSeek = false;

            if (sendUpdate) {
                localBroadcastManager.sendBroadcast(mediaCommand);
            }
        }
        // Uses the track id last announced, which matches the current track after this tick's
        // update.
        boolean isLastTrack = Application.queue().isLastTrack(lastTrackId);

        //---Seamless Transition Check
        if (Application.preferences().getGapless()
                && HomeAudio.isConnectedToSelf()
                && !Application.preferences().getPlayerRepeat().equals(RepeatState.ONE.getId())
                && (!isLastTrack || Application.preferences().getPlayerRepeat().equals(RepeatState.ALL.getId()))
                && (Application.queue().getTotalCount() > 0 || (currentSongParcelable != null && currentSongParcelable.getIntRateFromTrackUrl() == 1))
                && lastNativeAudioState.getDurationSeconds() > 0
                && lastNativeAudioState.getDisplayPositionSeconds() > 0
                && (lastNativeAudioState.getDurationSeconds() - lastNativeAudioState.getDisplayPositionSeconds()) < TRANSITION_PRELOAD_TIME_SEC
                && !lastNativeAudioState.isTransitioned()
                && !player_isOpening
                && transitionSongParcelable == null) {

            // Gapless preload: with under 30 s left on this device's own playback, no repeat-one,
            // not the last track unless repeat-all, and no transition pending, the next queued
            // track is opened as the transition.
            Long trackId = Application.queue().peekNextTrack();
            if (trackId != null) {
                Application.log().addPlayer(TAG, "Gapless transition loading... (" + trackId + ")", INFO);

                transitionSongParcelable = JsonQuery.getSongParcelable(trackId);

                nextTrackSongParcelable = transitionSongParcelable;

                // Tracks of 10 s or less are not opened gaplessly; they stay as
                // nextTrackSongParcelable and play by a normal open at EOF.
                if (transitionSongParcelable.getDurationSeconds() > MAX_DURATION_DELTA) {

                    Long starRating = JsonLookup.getStarRating(trackId, ContainerType.TRACK);
                    if (Application.preferences().getSkipLowRatedTracks() && starRating != null && starRating == 1) {
                        Application.log().addPlayer(TAG, "Skipping next track transition due to low rating: " + starRating + " trackId: " + trackId, INFO);
                    } else {
                        String path = getTrackUri(transitionSongParcelable, false);
                        transitionSongParcelable.setTrackUrl(path);

                        if (path != null) {
                            Application.log().addPlayer(TAG, "Open gapless transition path: " + path, INFO);

                            currentSongStart = System.currentTimeMillis();

                            // An incomplete cache entry is dropped before opening, so the engine
                            // does not read a partial file as complete.
                            Application.cache().removeIfIncomplete(transitionSongParcelable.getTrackId());

                            Application.log().addPlayer(TAG, "Track (transition) replay gain: " + transitionSongParcelable.getReplayGain(), INFO);
                            OpenSuperPoweredTransition(transitionSongParcelable, path, transitionSongParcelable.getReplayGain(), path.toLowerCase().contains(IBROADCAST_STREAM_IDENTIFIER));
                        } else {
                            Application.log().addPlayer(TAG, "Unable to locate source for transition " + transitionSongParcelable.getTrackTitle(), ERROR);
                        }
                    }
                } else {
                    Application.log().addPlayer(TAG, "Short track, skipping gapless", INFO);
                }
            }
        }
        //---Crossfade Check
        if (Application.preferences().getPlayerCrossfade()
                && HomeAudio.isConnectedToSelf()
                && !Application.preferences().getPlayerRepeat().equals(RepeatState.ONE.getId())
                && (!isLastTrack || Application.preferences().getPlayerRepeat().equals(RepeatState.ALL.getId()))
                && (Application.queue().getTotalCount() > 0 || (currentSongParcelable != null && currentSongParcelable.getIntRateFromTrackUrl() == 1))
                && isPlaying()
                && lastNativeAudioState.getDurationSeconds() > 0
                && lastNativeAudioState.getDisplayPositionSeconds() > 0
                && (lastNativeAudioState.getDurationSeconds() - lastNativeAudioState.getDisplayPositionSeconds()) < TRANSITION_PRELOAD_TIME_SEC
                && !lastNativeAudioState.isTransitioned()
                && !player_isOpening
                && transitionSongParcelable == null
                && (lastNativeAudioState.getDurationSeconds() - lastNativeAudioState.getDisplayPositionSeconds()) <= Application.preferences().getPlayerCrossfadeTime() ) {

            // Crossfade preload: the same conditions as gapless, plus native playback running and
            // remaining time no more than the crossfade preference.
            Long trackId = Application.queue().peekNextTrack();
            if (trackId != null) {

                if(currentSongParcelable != null) {
                    SongParcelable nextTransitionSongParcelable = JsonQuery.getSongParcelable(trackId);

                    // Crossfade time is set as the max. We set it to half or lower depending on track duration
                    double transitionStartTime = Math.min(
                            Application.preferences().getPlayerCrossfadeTime(),
                            (Math.min(
                                    currentSongParcelable.getDurationSeconds(), nextTransitionSongParcelable.getDurationSeconds()) * 0.5));

                    if( (lastNativeAudioState.getDurationSeconds() - lastNativeAudioState.getDisplayPositionSeconds()) <= transitionStartTime ) {

                        Application.log().addPlayer(TAG, "Crossfade transition loading...", INFO);

                        transitionSongParcelable = nextTransitionSongParcelable;

                        nextTrackSongParcelable = transitionSongParcelable;

                        Long starRating = JsonLookup.getStarRating(trackId, ContainerType.TRACK);
                        if (Application.preferences().getSkipLowRatedTracks() && starRating != null && starRating == 1) {
                            Application.log().addPlayer(TAG, "Skipping next track transition due to low rating: " + starRating + " trackId: " + trackId, INFO);
                        } else {
                            String path = getTrackUri(transitionSongParcelable, false);
                            transitionSongParcelable.setTrackUrl(path);

                            if (path != null) {
                                Application.log().addPlayer(TAG, "Open crossfade transition path: " + path, INFO);

                                currentSongStart = System.currentTimeMillis();

                                Application.log().addPlayer(TAG, "Setting x-fade interval " + transitionStartTime, INFO);
                                SetCrossfadeInterval(transitionStartTime);

                                Application.log().addPlayer(TAG, "Track (transition) replay gain: " + transitionSongParcelable.getReplayGain(), INFO);


                                // With data blocked, an uncached transition cannot stream, so
                                // nothing is opened; transitionSongParcelable stays set, so no
                                // further attempt is made for this track.
                                if (SystemUtil.isBlockingData() && !Application.cache().containsTrackFinished(transitionSongParcelable.getTrackId())) {
                                    // we have no chance of playing this track so we won't transition - noop
                                    Application.log().addPlayer(TAG, "Unable to transition to un-cached track while blocking data", INFO);
                                } else {
                                    OpenSuperPoweredTransition(transitionSongParcelable, path, transitionSongParcelable.getReplayGain(), path.toLowerCase().contains(IBROADCAST_STREAM_IDENTIFIER));
                                }

                                // Polls again at once so the new transition state is handled
                                // without waiting a tick; the nested call does not preload again
                                // because transitionSongParcelable is now set, and afterwards this
                                // call still stores its own state below.
                                updatePlaybackStatus(UpdateStatus());
                            } else {
                                Application.log().addPlayer(TAG, "Unable to locate source for transition " + transitionSongParcelable.getTrackTitle(), ERROR);
                            }
                        }
                    }
                } else {
                    Application.log().addPlayer(TAG, "Current track not available for transition", WARN);
                }
            } else {
                Application.log().addPlayer(TAG, "No next track available for transition", WARN);
            }
        }

        // save state for handle next update:
        lastNativeAudioState = state;

        // Save current playing song position
        if (System.currentTimeMillis() - lastTrackPositionSaveTime > 1000) {
            // Saves the position at most about once per second, so a restart resumes near where
            // playback stopped.
            Application.preferences().setLastTrackPosition(getPositionMs());
            lastTrackPositionSaveTime = System.currentTimeMillis();
        }

        // report play count
        if (HomeAudio.isConnectedToSelf() && getPlayState() && lastTrackId != null && lastTrackReported == null && System.currentTimeMillis() - currentSongStart > PLAY_REPORT_THRESHOLD_SECONDS && (lastNativeAudioState.getDisplayPositionPercentage() * lastNativeAudioState.getDurationSeconds()) > PLAY_REPORT_THRESHOLD_SECONDS) {
            // The play is counted once per track on this device when playback is requested and
            // position times duration exceeds the threshold; lastTrackReported blocks a second
            // count. Example: threshold 50%, a 200 s track, 5 s crossfade gives 95 s.
            Application.stats().addPlay(lastTrackId);

            JsonUpdate.addPlay(lastTrackId);
            new SaveJsonTask(null).execute();
            if (SystemUtil.isBlockingData()) {
                Application.preferences().setPlaysCount(Application.preferences().getPlaysCount() + 1);
            }

            // don't report again
            lastTrackReported = lastTrackId;
        }
    }

    /**
     * Returns true when the proxy has logged an error for the current track or the waiting-buffer
     * time is older than HAS_BEEN_WAITING_TIME; a null track or any exception gives false.
     */
    public boolean hasBeenWaiting() {
        try {
            if (currentSongParcelable == null) {
                return false;
            }

            if(ProxyServer.getErrorCount(currentSongParcelable.getTrackId()) > 0 ) return true;

            if(lastWaitingBufferTime != null && System.currentTimeMillis() - lastWaitingBufferTime > HAS_BEEN_WAITING_TIME ) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e){

        }
        return false;
    }

    @Override
    public void setGapless(boolean gapless) {
        // Pushes the setting to the engine first, then, when enabling it with a loaded track,
        // starts a silence scan on the cached file or, if not fully cached, on the native buffer
        // file.
        super.setGapless(gapless);

        // If we turn gapless on now, and we've got an available track then analyse it for silence
        if( gapless && currentSongParcelable != null ) {
            if (Application.cache().containsTrackFinished(currentSongParcelable.getTrackId())) {
                String path = getTrackUri(currentSongParcelable, false);
                if(path != null) {

                    Application.log().addPlayer(TAG, "player detectSilence (setGapless) path: " + currentSongParcelable.getTrackTitle() + " " + path, INFO);
                    detectSilence(currentSongParcelable, path);

                } else {
                    Application.log().addPlayer(TAG, "player detectSilence (setGapless) unable to set path: " + currentSongParcelable.getTrackTitle() + " " + path, ERROR);
                }
            } else {
                Application.log().addPlayer(TAG, "player detectSilence (setGapless) path: " + currentSongParcelable.getTrackTitle() + " " + lastNativeAudioState.getFilePath(), INFO);
                detectSilence(currentSongParcelable, lastNativeAudioState.getFilePath());
            }
        }
    }

    /**
     * Update the the crossfade between tracks. Will reset to current setting.
     */
    public void updateCrossfadeInterval() {
        // Re-sends the crossfade time preference to the engine.
        Application.log().addPlayer(TAG, "Settings crossfade interval " + Application.preferences().getPlayerCrossfadeTime(), INFO);
        setCrossfadeTime(Application.preferences().getPlayerCrossfadeTime());
    }

    /**
     * Handle the Detected Silence
     *
     * @param songParcelable    - Song
     * @param detectedSilence - Silence detected.
     */
    @Override
    protected void onSilenceFound(final SongParcelable songParcelable, final DetectedSilence detectedSilence) {
        // A null result is only logged; the engine keeps whatever silence settings it already had.
        super.onSilenceFound(songParcelable, detectedSilence);

        if (detectedSilence == null) {
            Application.log().addPlayer(TAG, "null silence returned", WARN);
            return;
        }

        setSilence(songParcelable, detectedSilence);
    }

    /**
     * Handle the Detected Silence
     *
     * @param songParcelable    - Song
     * @param error             Message of the error detecting silence.
     */
    @Override
    protected void onDetectionError(final SongParcelable songParcelable, String error) {
        // A failed scan still sends a default DetectedSilence to the engine for the track, and the
        // error is logged.
        super.onDetectionError(songParcelable, error);
        setSilence(songParcelable, new DetectedSilence()); // No result
        Application.log().addGeneral(TAG, "onDetectionError '" + error +"'" + " " + songParcelable.getTrackTitle(), ERROR);
    }

    /**
     * Call native setSilence to trim tracks
     *
     * @param songParcelable                Song to update
     * @param detectedSilence   The silence to be set
     */
    private void setSilence(SongParcelable songParcelable, DetectedSilence detectedSilence) {
        // Matching is by object identity, so a result for a track that is no longer current or
        // transition, even with the same id, is ignored.
        if (currentSongParcelable != null && currentSongParcelable == songParcelable) {
            Application.log().addPlayer(TAG, "Got silence for player " + songParcelable.getTrackTitle() + " " + detectedSilence.getStart() + " " + detectedSilence.getEnd() + " " + detectedSilence.getDuration(), INFO);
            setSilence(false, detectedSilence.getStart(), detectedSilence.getEnd(), detectedSilence.getDuration());
        } else if (transitionSongParcelable != null && transitionSongParcelable == songParcelable) {
            Application.log().addPlayer(TAG, "Got silence for transition " + songParcelable.getTrackTitle() + " " + detectedSilence.getStart() + " " + detectedSilence.getEnd() + " " + detectedSilence.getDuration(), INFO);
            setSilence(true, detectedSilence.getStart(), detectedSilence.getEnd(), detectedSilence.getDuration());
        }
    }

    public TrackTestResult testTrack(String path) {
        // Passes the path straight to the native test and returns its result.
        return TestTrack(path);
    }

    public void setTempFolder(String path) {
        // Any leftover temp folder is cleared before the native engine is pointed at the base
        // path: its files are deleted, then the folder, or a plain file of that name.
        File tempFolder = new File(path + SUPERPOWERED_DIRECTORY);
        if (tempFolder.exists()) {
            Application.log().addGeneral(TAG, "Superpowered temp directory exists", INFO);
            if (tempFolder.isDirectory()) {
                String[] fileNames = tempFolder.list();
                if (fileNames != null) {
                    for (String fileName : fileNames) {
                        File tempFile = new File(tempFolder, fileName);
                        if (!tempFile.delete()) {
                            Application.log().addGeneral(TAG, "Unable to delete file in Superpowered temp directory", ERROR);
                        }
                    }
                }

                if (tempFolder.delete()) {
                    Application.log().addGeneral(TAG, "Superpowered temp directory deleted", INFO);
                } else {
                    Application.log().addGeneral(TAG, "Unable to delete Superpowered temp directory", ERROR);
                }
            }

            if (tempFolder.isFile()) {
                if (tempFolder.delete()) {
                    Application.log().addGeneral(TAG, "Superpowered temp file deleted", INFO);
                } else {
                    Application.log().addGeneral(TAG, "Unable to remove Superpowered temp file", ERROR);
                }
            }
        }
        SetTempFolder(path);
    }

    /**
     * Return recorded position
     * If track is opening will return zero
     *
     * @return seconds
     */
    public long getPositionSeconds() {
        // While opening or with a pending seek, the seek target is used instead of the stale
        // native position; e.g. a pending 61500 ms is cast to 61500 and divided as a long, giving
        // 61 s, and with no target it gives 0.
        if (!player_isOpening && targetSeekPosition == null) {
            return lastNativeAudioState.getDisplayPositionSeconds();
        }
        Double position = (double) 0;

        if (targetSeekPosition != null) {
            position = targetSeekPosition;
        }

        return (long) position.doubleValue() / 1000;
    }

    /**
     * Return buffering len
     *
     * @return buffering percentage of remaining track
     */
    public float getBufferEndPercent() {
        // 0 while opening so the UI does not show the previous track's buffer.
        if(player_isOpening) return 0;

        return lastNativeAudioState.getBufferEndPercent();
    }

    public long getBufferEndMs() {
        if(player_isOpening) return 0;

        // Converts the buffered fraction to milliseconds, e.g. 0.5 × 240 s × 1000 = 120000 ms.
        return (long) (lastNativeAudioState.getBufferEndPercent() * lastNativeAudioState.getDurationSeconds() * 1000);
    }

    /**
     * Return recorded position
     *
     * @return milliseconds
     */
    public double getPositionMs() {
        // Same rules as getPositionSeconds but in milliseconds without truncation; pause saves
        // this value.
        if (!player_isOpening && targetSeekPosition == null) {
            return lastNativeAudioState.getPositionMilliseconds();
        }
        if (targetSeekPosition != null) {
            return targetSeekPosition;
        }

        return (double) 0;
    }

    /**
     * Check if player is playing
     *
     * @return boolean
     */
    public boolean isPlaying() {
        // Native playing state from the previous tick, which can differ from the requested
        // playState while opening or buffering.
        return lastNativeAudioState.isPlaying();
    }

    /**
     * Get the state of player ( Play/Pause )
     *
     * @return boolean
     */
    public boolean getPlayState() {
        return playState;
    }

    /**
     * Get the error state of player
     *
     * @return boolean
     */
    public boolean hasError() {
        return hasError;
    }

    /**
     * Restore the previous song
     * Used on app startup to reload last played track in paused state
     */
    public void restorePreviousTrack() {

        // A pending launcher shortcut takes priority, so the last track is not restored.
        if (!Application.preferences().getShortcutLaunchData().isEmpty()) {
            return;
        }

        try {
            Long lastSong = Application.preferences().getLastTrackId();

            // Ids of 0 or less mean nothing to restore; a missing id fails unboxing and is caught
            // below like any other exception.
            if (lastSong > 0) {

                if(!JsonLookup.isAvailable(lastSong.toString() )) {
                    Application.log().addGeneral(TAG, "Unable to restore previous track - no longer available", INFO);

                    // A track no longer in the library resets the stored id so the next launch
                    // does not try again.
                    Application.preferences().setLastTrackId((long) 0);

                    return;
                }

                Application.log().addGeneral(TAG, "Restoring song state", INFO);

                SongParcelable songParcelable = JsonQuery.getSongParcelable(lastSong);

                Application.queue().setCurrentTrack(songParcelable, null);

                Application.log().addGeneral(TAG, "Restoring song state: open", INFO);
                // Marks the restored track as already counted; the open below passes isNewSong
                // false, so resuming it does not add a play.
                lastTrackReported = songParcelable.getTrackId();

                Double lastTrackPosition = Application.preferences().getLastTrackPosition();

                // Opens paused at the saved position; the position is applied in the open
                // callback.
                OpenSuperPowered(songParcelable, currentSongParcelable, false, true, false, lastTrackPosition);
            }
        } catch (Exception e) {
            Application.log().silentFail(e);
            Application.log().addGeneral(TAG, "Unable to reload previous song - may have been removed", INFO);
        }
    }

    /**
     * Open and play a track
     *
     * @param track     SongParcelable
     * @param isNewSong if the play should be reported again for this track
     */
    public void openAndPlay(SongParcelable track, boolean isNewSong, Double startPosition ) {
        // A direct open supersedes any debounced skip still waiting.
        cancelPendingSkipOpen();

        if (!hasNEON) {
            return;
        }
        // playState is set before opening so the deferred IO stop does nothing and the slow-open
        // check sees playback requested.
        playState = true;
        stopAudioIOHandler.removeCallbacks(stopAudioIORunnable);
        restartAudioEngineIfNeeded();

        // If the engine has not started its output since the app came up, it is foregrounded again
        // before opening.
        if (hasStarted && !lastNativeAudioState.isOboeStarted()) {
            onForeground();
        }

        OpenSuperPowered(track, currentSongParcelable, true, true, isNewSong, startPosition);
    }

    /**
     * Open a track for playback
     *
     * @param track           SongParcelable
     * @param waitForUserPlay boolean
     */
    public void open(SongParcelable track, boolean waitForUserPlay, boolean isNewOpen, Double startPosition ) {
        // Opens without starting playback and keeps any current transition cleared;
        // waitForUserPlay does not affect the call.
        cancelPendingSkipOpen();
        OpenSuperPowered(track, currentSongParcelable, false, true, isNewOpen, startPosition);
    }

    /**
     * Debounced open used by next/previous/playTrack controls.
     * If another skip call comes in within the debounce window, the pending open is cancelled
     * and only the latest one fires.
     */
    public void scheduleSkipOpen(Runnable openAction) {
        // Each call replaces the pending open, e.g. three taps 100 ms apart open only the last,
        // 350 ms after it.
        cancelPendingSkipOpen();
        pendingSkipOpen = () -> {
            // The field is cleared before the action runs, so when the action calls open or
            // openAndPlay, cancelPendingSkipOpen finds nothing to remove.
            pendingSkipOpen = null;
            openAction.run();
        };
        skipOpenHandler.postDelayed(pendingSkipOpen, SKIP_OPEN_DEBOUNCE_MS);
    }

    /**
     * Called by every direct open, play and pause, so a user command discards a skip still
     * waiting.
     */
    public void cancelPendingSkipOpen() {
        if (pendingSkipOpen != null) {
            skipOpenHandler.removeCallbacks(pendingSkipOpen);
            pendingSkipOpen = null;
        }
    }

    /*
     * Get Track Uri
     * Integrated function for retrieving cache, media store or stream path for a track id
     */
    private String getTrackUri(SongParcelable track, boolean isPreCache) {

        // Order of sources: media store path if enabled and the track is fully cached, then the
        // cache file, then a stream URL.
        boolean containsPath = Application.cache().containsTrackFinished(track.getTrackId());

        if(containsPath && Application.preferences().getUseMediaStore()){
            String path = MediaStoreManager.getPath(track.getTrackId().toString(), true);
            Application.log().addPlayer(TAG, "Got track path from mediastore: " + path, INFO);

            if (path != null)
                return path;
        }

        if (containsPath){
            // The cache location is a URI; removing the scheme prefix gives a filesystem path for
            // File and the native engine.
            String path = Application.cache().getLocationUri(track.getTrackId(), true).toString().replace("file:", "");
            Application.log().addPlayer(TAG, "Got track path from cache: " + path, INFO);

            File fileCheck = new File(path);

            // A cache entry whose file is gone is removed and saved. With data blocked, playback
            // is paused, the error flag set, RESTRICTED_DATA broadcast and null returned;
            // otherwise a stream URL is returned.
            if(!fileCheck.exists() && SystemUtil.isBlockingData()) {
                Application.log().addPlayer(TAG, "File not found in cache, not streaming - restrict data is active: " + track.getTrackId(), ERROR);

                Application.cache().remove(track.getTrackId(),false);
                Application.cache().save();

                Pause();
                hasError = true;

                Intent mediaCommand = new Intent("com.galtario.iblib.media.command");
                mediaCommand.putExtra("com.galtario.iblib.media.command.type", MediaCommandType.RESTRICTED_DATA);

                localBroadcastManager.sendBroadcast(mediaCommand);

                return null;
            } else if(!fileCheck.exists()) {
                Application.log().addPlayer(TAG, "File not found in cache, streaming instead: " + track.getTrackId(), ERROR);

                Application.cache().remove(track.getTrackId(),false);
                Application.cache().save();

                return Endpoints.generateTrackUrl(track.getUrl(), track.getTrackId(), isPreCache, false, false);
            } else {
                return path;
            }
        } else {
            // Not cached: a stream URL is built, with isPreCache passed on for pre-cache requests.
            String path = Endpoints.generateTrackUrl(track.getUrl(), track.getTrackId(), isPreCache, false, false);
            Application.log().addPlayer(TAG, "Got track path - streaming: " + path, INFO);
            return path;
        }
    }

    /**
     * Cache upcoming track(s) if needed.
     */
    public void cacheNextTrack() {
        Long nextTrackId = Application.queue().peekNextTrack();

        // Only pre-caches when data is not blocked, a next track exists and it is not the current
        // one; nextTrackSongParcelable is updated even if a later check returns.
        if (!SystemUtil.isBlockingData() && (currentSongParcelable == null || currentSongParcelable.getTrackId() == null || !currentSongParcelable.getTrackId().equals(nextTrackId)) && nextTrackId != null) {
            nextTrackSongParcelable = JsonQuery.getSongParcelable(nextTrackId);
            Long starRating = JsonLookup.getStarRating(nextTrackId, ContainerType.TRACK);
            // One-star tracks are not pre-cached when low-rated skipping is on.
            if (Application.preferences().getSkipLowRatedTracks() && Application.preferences().getSkipLowRatedTracks() && starRating != null && starRating == 1) {
                Application.log().addPlayer(TAG, "Skipping next track to cache due to low rating: " + starRating + " trackId: " + nextTrackId, INFO);
                return;
            }

            if (PreferenceUtil.isHLS()) // no pre-caching for hls
                return;

            if (Application.preferences().getUseMediaStore()){
                // With the media store, the track is queued for download only if no media store
                // entry exists.
                if (MediaStoreManager.getUri(nextTrackId.toString(), true) == null) {
                    Application.log().addPlayer(TAG, "Adding next track to cache (Media Store) " + nextTrackId + " isPreCache: true", INFO);

                    ContainerData addedContainerData = new ContainerData(SortType.PLAYLIST_A_Z, ContainerType.TRACK, null, nextTrackId, null,null);

                    Application.cache().add(addedContainerData,true,false,PreferenceUtil.isStreamingOnly());
                }
            } else {
                String path = getTrackUri(nextTrackSongParcelable, true);

                // A stream URL never exists as a file, so uncached tracks are added; an existing
                // cached file is left alone.
                if (path != null && !(new File(path).exists())) {
                    Application.log().addPlayer(TAG, "Adding next track to cache " + path + " isPreCache: true", INFO);

                    ContainerData addedContainerData = new ContainerData(SortType.PLAYLIST_A_Z, ContainerType.TRACK, null, nextTrackId, null,null);

                    Application.cache().add(addedContainerData,true,false,PreferenceUtil.isStreamingOnly());
                }
            }
        }
    }

    /**
     * Pauses audio playback
     *
     * @param cleanUp - if the state is about to be cleared (i.e release focus)
     */
    public void pause(boolean cleanUp) {

        // Pausing saves the position, keeps the status loop alive, calls the native Pause and
        // schedules the audio IO stop; with cleanUp the audio focus is released.
        Application.log().addPlayer(TAG, "Player Pause", INFO);
        Application.log().addPlayer(
                TAG,
                "[sleepdiag] pause() entry - loopDead=" + (updateHandler == null)
                        + " currentSongLoaded=" + (currentSongParcelable != null)
                        + " playState=" + playState
                        + " hasStarted=" + hasStarted
                        + " oboeStarted=" + lastNativeAudioState.isOboeStarted(),
                WARN);
        cancelPendingSkipOpen();

        if (!hasNEON) {
            Application.log().addGeneral(TAG, "Unable to playPause. Player not started, NEON not available", WARN);
            return;
        }

        // With no track loaded nothing is paused and nothing saved; the wifi lock is also left as
        // it is.
        if (currentSongParcelable == null) {
            return;
        }

        Application.preferences().setLastTrackPosition(getPositionMs());

        // The loop must keep running while paused so focus events, seeks and UPDATE broadcasts
        // still go through.
        ensureUpdateLoopRunning();

        playState = false;
        logTimer.logLabel("pause");
        Pause();

        // Defer StopAudioIO so a quick pause followed by play does not tear down the audio device.
        // The handler is cancelled in play().
        stopAudioIOHandler.removeCallbacks(stopAudioIORunnable);
        // A play within 500 ms removes this callback, and the runnable checks playState as well.
        stopAudioIOHandler.postDelayed(stopAudioIORunnable, STOP_AUDIO_IO_DELAY_MS);

        if(cleanUp) {
            abandonAudioFocus();
        }

        // Paused playback no longer needs the network kept awake.
        Application.releaseWifiLock();
    }

    /**
     * @apiNote Resumes Playback
     */
    public void play() {
        // Resumes playback: focus is requested first, then a track with a playback error is
        // reopened, and the native engine is started.
        Application.log().addPlayer(TAG, "Player Play", INFO);
        Application.log().addPlayer(
                TAG,
                "[sleepdiag] play() entry - loopDead=" + (updateHandler == null)
                        + " currentSongLoaded=" + (currentSongParcelable != null)
                        + " playState=" + playState
                        + " hasStarted=" + hasStarted
                        + " oboeStarted=" + lastNativeAudioState.isOboeStarted(),
                WARN);
        cancelPendingSkipOpen();

        // Focus is requested before the NEON check, so it is taken even when the engine cannot
        // play.
        if ( HomeAudio.isConnectedToSelf() || !isMuted() ) {
            requestAudioFocus();
        }

        if (!hasNEON) {
            Application.log().addGeneral(TAG, "Unable to playPause. Player not started, NEON not available", ERROR);
            return;
        }

        // If the current song is null, return
        if (currentSongParcelable != null) {
            // Rebuilds the engine once if cleanup ran since the last play.
            restartAudioEngineIfNeeded();

            if(hadPlaybackError) {
                Application.log().addGeneral(TAG, "Retrying current track", INFO);

                SongParcelable requestedTrack = currentSongParcelable;

                if( requestedTrack == null ) return;

                // Clearing the current track first makes OpenSuperPowered see no previous track,
                // so the proxy entry and cached data are kept and a pending seek survives for the
                // reopen.
                setCurrentSongParcelable(null);

                Double requestedPosition = targetSeekPosition;

                // Only a positive pending seek is carried over; otherwise the track reopens at 0.
                openAndPlay(requestedTrack, false, requestedPosition != null && requestedPosition > 0 ? requestedPosition : null);
            }

            logTimer.logLabel("play");
            stopAudioIOHandler.removeCallbacks(stopAudioIORunnable);
            ensureUpdateLoopRunning();
            // Play() runs after any reopen too, and playState is set after it.
            Play();
            playState = true;
        }
    }

    /**
     * Seek to a position
     *
     * @param position Double Position in MS
     */
    public void setPosition(Double position) {
        Application.log().addPlayer(TAG, "Player Set Position " + position, INFO);

        if (!hasNEON) {
            Application.log().addGeneral(TAG, "Unable to setPosition. Player not started, NEON not available", WARN);
            return;
        }

        if( position == null ) {
            Application.log().addGeneral(TAG, "Unable to setPosition. Position is -null-", WARN);
            return;
        }

        // Negative targets are rejected; the upper bound check never rejects a finite value.
        if( position < 0 || position > Double.MAX_VALUE ) {
            Application.log().addGeneral(TAG, "Unable to setPosition. Position is out of range", WARN);
            return;
        }

        // Seeking to 0 during a transition cancels the transition, pauses, seeks and resumes if it
        // was playing, so the current track restarts instead of the fade going on.
        if (lastNativeAudioState.isTransitioning() && position.equals((double) 0)) {
            Application.log().addPlayer(TAG, "Restarting track while transitioning", WARN);

            boolean wasPlaying = playState;

            CancelTransition();
            pause(false);
            SetPosition(position);

            if (wasPlaying) {
                play();
            }

            return;
        }

        // Seek now if the position is within the buffered range and the track is not opening
        if (currentSongParcelable != null && position / 1000 < (lastNativeAudioState.getDurationSeconds() * lastNativeAudioState.getBufferEndPercent()) && !isOpening()) {
            Application.log().addPlayer(TAG, "Calling SetPosition: " + position, INFO);

            Application.preferences().setLastTrackPosition(position);
            targetSeekPosition = null;
            SetPosition(position);

            didSeek = true;

            return;
        }
        Application.log().addPlayer(TAG, "SetPosition will wait for buffer or playback", INFO);

        // Otherwise store the pending seek position until the track is opened or finished buffering.
        targetSeekPosition = position;
    }

    public void setPlaybackRate(double rate) {
        SetPlaybackRate(rate);
    }

    public void fastForward() {
        // Uses the previous tick's position plus the skip-ahead preference in seconds, e.g. 30 s
        // adds 30000 ms.
        long position = lastNativeAudioState.getPositionMilliseconds();
        position += Application.preferences().getSkipAheadDuration() * 1000L;

        setPosition((double) position);
    }

    public void fastRewind() {
        // Moves back by the same amount, clamped at 0 so setPosition never sees a negative target.
        long position = lastNativeAudioState.getPositionMilliseconds();
        position -= Application.preferences().getSkipAheadDuration() * 1000L;
        if (position < 0) position = 0;

        setPosition((double) position);
    }

    /**
     * Enable partial volume replay gain
     *
     * @param enabled boolean
     */
    public void enableReplayGain(boolean enabled) {
        // Passes the flag to the engine only when the native library loaded.
        if (!hasNEON) {
            Application.log().addGeneral(TAG, "Unable to enableReplayGain. Player not started, NEON not available", WARN);
            return;
        }

        EnableReplayGain(enabled);
    }

    /**
     * Rotates both arrays left by one before sending them, e.g. [a,b,c,d] becomes [b,c,d,a]; both
     * must be non-empty and dbs must hold at least as many entries as frequencies.
     */
    public void setEqualizer(float[] frequencies, float dbs[]) {
        float tempFrequencies[] = new float[frequencies.length];
        float tempDbs[] = new float[dbs.length];

        tempFrequencies[tempFrequencies.length - 1] = frequencies[0];
        tempDbs[frequencies.length - 1] = dbs[0];

        for (int i = 1; i < frequencies.length; i++) {
            tempFrequencies[i - 1] = frequencies[i];
            tempDbs[i - 1] = dbs[i];
        }

        SetEqualizer(tempFrequencies, tempDbs);
    }

    /**
     * Passes the channel index and gain straight to the native call with no range check.
     */
    public void setEqualizerChannel(int channel, float gain) {
        SetEqualizerChannel(channel, gain);
    }

    /**
     * Passes the preamp gain straight to the native call.
     */
    public void setPreamp(float gain) {
        SetPreamp(gain);
    }

    /**
     * Recomputes the play-count threshold from the current track: percentage preference × 0.01 ×
     * duration, minus the crossfade time, floored at 0; without a current track the old value
     * stays.
     */
    public void updateReportThreshold() {

        if (currentSongParcelable != null) {
            int durationSeconds = currentSongParcelable.getDurationSeconds();

            PLAY_REPORT_THRESHOLD_SECONDS = Application.preferences().getRecordPlayThreshold() * 0.01f * durationSeconds;

            // Subtract the crossfade time
            PLAY_REPORT_THRESHOLD_SECONDS = PLAY_REPORT_THRESHOLD_SECONDS - Application.preferences().getPlayerCrossfadeTime();

            // Example: 50% of a 6 s track is 3 s, minus a 5 s crossfade gives -2, stored as 0.
            if (PLAY_REPORT_THRESHOLD_SECONDS < 0) PLAY_REPORT_THRESHOLD_SECONDS = 0;

            Application.log().addGeneral(TAG, "Setting PLAY_REPORT_THRESHOLD_SECONDS: " + PLAY_REPORT_THRESHOLD_SECONDS, INFO);
        }
    }

    /**
     * Pass foreground status to player.
     */
    public void foreground() {
        if (!hasNEON) {
            Application.log().addGeneral(TAG, "Unable to foreground. Player not started, NEON not available", WARN);
            return;
        }

        Application.log().addPlayer(TAG, "foreground", INFO);
        // Acts on the shared player from Application rather than this object's field; if paused,
        // the audio IO stop is scheduled again so foregrounding does not keep the device open.
        if (Application.player().hasStarted) {
            onForeground();
            if (!playState) {
                stopAudioIOHandler.removeCallbacks(stopAudioIORunnable);
                stopAudioIOHandler.postDelayed(stopAudioIORunnable, STOP_AUDIO_IO_DELAY_MS);
            }
        }
    }

    /**
     * Pass background status to player.
     */
    public void background() {
        if (!hasNEON) {
            Application.log().addGeneral(TAG, "Unable to background. Player not started, NEON not available", WARN);
            return;
        }

        Application.log().addPlayer(TAG, "background", INFO);
        // Only reports backgrounding to the engine once the player has started.
        if (Application.player().hasStarted) {
            onBackground();
        }
    }

    /**
     * Called when the queue may have changed: a transition already opened for a track that is no
     * longer next is dropped and cancelled in the engine.
     */
    public void validateTransition() {
        Application.log().addPlayer(TAG, "validateTransition", INFO);
        if (transitionSongParcelable != null) {
            Long nextTrackId = Application.queue().peekNextTrack();

            if (!transitionSongParcelable.getTrackId().equals(nextTrackId)) {
                Application.log().addPlayer(TAG, "cancelling transition", INFO);
                transitionSongParcelable = null;
                CancelTransition();
            }
        }
    }

    /**
     * Copy buffered file to cache
     *
     * @param songParcelable SongParcelable Track data
     */
    public void copyBufferedTrack(final SongParcelable songParcelable, final String path, boolean liveTranscode ) {
        // Only logs when there is no current track; the copy below still runs for the given track.
        if (currentSongParcelable == null) {
            Application.log().addGeneral(TAG, "Unable to copy buffer for null SongParcelable", WARN);
        }

        boolean doValidation = false;

        // A live-transcoded non-HLS file is validated before it is kept.
        if(liveTranscode  && !PreferenceUtil.isHLS() ) {
            doValidation = true;
        }

        // A rate of 0 in the track URL means the bitrate is unknown, so any non-FLAC type is
        // validated and its real bitrate measured.
        boolean needsUnknownBitrate = songParcelable.getIntRateFromTrackUrl() == 0;
        if(needsUnknownBitrate ) {
            // Unknown bitrate, we need to calculate if this is an AAC track

            // Fetch the type of the file
            String type = JsonLookup.getType( String.valueOf(songParcelable.getTrackId()) );
            if( type != null && !type.contains("flac")) {
                doValidation = true;
            }
        }

        if (doValidation) {

            // Validation runs as a task and the callback decides: a duration gap is logged and
            // reported but the data is kept, a header mismatch with unknown bitrate is only
            // logged, and a match stores the measured bitrate and copies the file.
            new ValidateDownloadTask(songParcelable.getTrackUrl(), path, needsUnknownBitrate, (result, streamMatch, durationSeconds,streamBitrate) -> {
                if (result.isValid() && durationSeconds >= 0) {
                    // Log an excessive duration difference but keep the data
                    final double delta = Math.abs(durationSeconds - songParcelable.getDurationSeconds());
                    if (delta > MAX_DURATION_DELTA) {
                        Application.log().addGeneral(TAG, "Excessive duration delta (player): " + delta  + " trackId: " + songParcelable.getTrackId(), WARN);
                        IssueUtil.excessiveDuration(songParcelable.getTrackId(), durationSeconds.intValue(), songParcelable.getDurationSeconds());
                    }
                }

                if (result.isValid() && !streamMatch && needsUnknownBitrate) {
                    // Header length of the stream does not match file length
                    Application.log().addGeneral(TAG, "Header length does not match file length: " + songParcelable.getTrackId() + " " + songParcelable.getTrackTitle(), ERROR);
                } else if (result.isValid() && streamMatch) {
                    if (Application.cache().validateDownloadAbility(false) && !PreferenceUtil.isHLS()) {
                        if(streamBitrate != null ) {
                            CacheItem track = Application.cache().getTrack(songParcelable.getTrackId());
                            if (track != null) {
                                track.setxBitrate(streamBitrate);
                            }
                            Application.cache().save();
                        }
                        // The target is the cache location plus a file name built from the track
                        // id and URL rate.
                        copyBuffer(songParcelable, path, Application.preferences().getCacheLocation() + "/" + FileUtil.getSongFileName(songParcelable.getTrackId(), songParcelable.getIntRateFromTrackUrl()));
                    }
                } else {
                    // Header check failed
                    Application.log().addGeneral(TAG, "Handle Not Valid", WARN);
                }
            }).execute();
        } else {
            // Without validation the buffer is copied directly, provided downloading is allowed.
            if (Application.cache().validateDownloadAbility(false)) {
                copyBuffer(songParcelable, path, Application.preferences().getCacheLocation() + "/" + FileUtil.getSongFileName(songParcelable.getTrackId(), songParcelable.getIntRateFromTrackUrl()));
            }
        }
    }

    /**
     * Unload the current track
     *
     * @param broadcast - if a update command should be sent
     * @param fullClean - if the state should be cleared (i.e for restoring after logout)
     */
    public void unloadTrack(boolean broadcast, boolean fullClean) {
        Application.log().addPlayer(TAG, "unloadTrack", INFO);

        // Stops playback first so the position is saved and the audio IO stop is scheduled.
        if (playState) {
            pause(false);
        }
        if(fullClean){
            // A full clean also forgets the last track so nothing is restored on the next launch.
            Application.preferences().setLastTrackId((long) 0);
        }

        if(currentSongParcelable != null) {
            // The proxy entry for the track is dropped before the reference is cleared.
            ProxyServer.remove(currentSongParcelable);
        }
        setCurrentSongParcelable(null);
        nextTrackSongParcelable = null;

        // An empty list tells the cache no track needs to stay preloaded.
        Application.cache().checkStreamingPreLoad(new ArrayList<>());

        // With both current track and lastTrackId null, the loop sees no track change, so this
        // method sends its own UPDATE with the track flag.
        lastTrackId = null;

        if (localBroadcastManager != null && broadcast ) {
            Application.log().addGeneral(TAG, "unloadTrack() Sending UPDATE", INFO);
            Intent mediaCommand = new Intent("com.galtario.iblib.media.command");
            mediaCommand.putExtra("com.galtario.iblib.media.command.type", MediaCommandType.UPDATE);
            mediaCommand.putExtra("com.galtario.iblib.media.command.state.playback", true);
            mediaCommand.putExtra("com.galtario.iblib.media.command.state.time", true);
            mediaCommand.putExtra("com.galtario.iblib.media.command.state.track", true);
            localBroadcastManager.sendBroadcast(mediaCommand);
        }
    }

    /**
     * Start a fade in
     */
    private void startDuckFadeIn() {
        // Starts the fade-in 250 ms after focus returns; each step reschedules itself until volume
        // reaches 1.0.
        duckFadeInHandler.postDelayed(duckFadeInRunnable, FADE_IN_DELAY);
    }

    /**
     * Raises fadeInValue by 0.15 per step up to 1.0 and applies it; wasDucking stays true until
     * the fade ends, so a focus gain during the fade does not resume a transient pause.
     */
    Runnable duckFadeInRunnable = new Runnable() {
        @Override
        public void run() {
            fadeInValue += FADE_IN_AMOUNT;
            if (fadeInValue > 1.0f) {
                fadeInValue = 1.0f;
            }

            SetVolume(fadeInValue);

            if (fadeInValue < 1.0f) {
                duckFadeInHandler.postDelayed(this, FADE_IN_DELAY);
            } else {
                wasDucking = false;
            }
        }
    };
    /**
     * Fade steps run on the main looper; the duck case removes pending steps before resetting the
     * volume.
     */
    Handler duckFadeInHandler = new Handler(Looper.getMainLooper());

    int sampleRate = 44100;

    /**
     * Focus changes only pause or duck when this device is the playback target; a permanent loss
     * pauses with no auto-resume, a transient loss pauses and resumes on gain, and a duckable loss
     * ducks and fades back in on gain.
     */
    AudioManager.OnAudioFocusChangeListener audioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_LOSS:
                    Application.log().addGeneral(TAG, "AUDIOFOCUS_LOSS", INFO);
                    // Allow another application to take focus. They've probably got
                    // something important, so just stop until focus returns.
                    hasAudioFocus = false;

                    if (HomeAudio.isConnectedToSelf()) {
                        pause(false);
                        HomeAudio.setState(null, false);
                    }
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    Application.log().addGeneral(TAG, "AUDIOFOCUS_LOSS_TRANSIENT", INFO);
                    // Like above - we've just been interrupted.
                    if (HomeAudio.isConnectedToSelf() && Application.player().getPlayState()) {
                        pause(false);
                        wasPausing = true;
                    }
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    Application.log().addGeneral(TAG, "AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK", INFO);
                    // The audio focus lost is transient, but can be ducked, so all
                    // we need to do is duck.
                    if (Application.player().getPlayState() && HomeAudio.isConnectedToSelf() && !Application.preferences().getBypassVolumeDucking()) {
                        duckFadeInHandler.removeCallbacks(duckFadeInRunnable);
                        fadeInValue = FADE_IN_AMOUNT;
                        setDucking(true);
                        wasDucking = true;
                    }
                    break;
                case AudioManager.AUDIOFOCUS_GAIN:
                    Application.log().addGeneral(TAG, "AUDIOFOCUS_GAIN", INFO);
                    if (HomeAudio.isConnectedToSelf()) {
                        // Ducking takes priority: a gain after a duck only fades the volume back
                        // in; a transient pause is resumed through play(), which requests focus
                        // again only if it is not already held.
                        if (wasDucking) {
                            startDuckFadeIn();
                        } else if (wasPausing) {
                            play();
                            wasPausing = false;
                        }
                    }
                    break;
            }
        }
    };

    /**
     * Releases the last focus request if one was made and marks focus as lost either way;
     * focusRequest stays set.
     */
    public void abandonAudioFocus() {
        Application.log().addGeneral(TAG, "Releasing Audio Focus", INFO);
        AudioManager audioManager = SystemUtil.getAudioManager();

        if (audioManager != null && focusRequest != null) {
            audioManager.abandonAudioFocusRequest(focusRequest);
        }
        hasAudioFocus = false;
    }

    /**
     * Builds a new media/music focus request each time focus is missing; a held focus returns
     * early, so the listener and flags are not reset.
     */
    public void requestAudioFocus() {
        // Get AudioManager
        AudioManager audioManager = SystemUtil.getAudioManager();

        if (audioManager != null) {
            if (hasAudioFocus) {
                Application.log().addGeneral(TAG, "Has Audio Focus", INFO);
                return;
            }
            Application.log().addGeneral(TAG, "Requesting Audio Focus", INFO);

            // Both flags are reset so an old duck or pause is not acted on after this new request.
            wasDucking = false;
            wasPausing = false;

            // Set the attributes for the sound we're going to play. This information is used to handle audio focus.
            playbackAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build();

            // Create a new audio focus request with instructions on handling audio loss/gain:
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(playbackAttributes)
                    .setAcceptsDelayedFocusGain(true)
                    .setWillPauseWhenDucked(true)
                    .setOnAudioFocusChangeListener(audioFocusChangeListener, audioFocusHandler)
                    .build();

            // Request audio focus and store the result, then act accordingly
            int result = audioManager.requestAudioFocus(focusRequest);

            switch (result) {
                case AudioManager.AUDIOFOCUS_REQUEST_FAILED:
                    Application.log().addGeneral(TAG, "Audio Focus Failed", INFO);
                    hasAudioFocus = false;
                    break;
                case AudioManager.AUDIOFOCUS_REQUEST_GRANTED:
                    Application.log().addGeneral(TAG, "Audio Focus Granted", INFO);
                    hasAudioFocus = true;
                    break;
                // A delayed grant counts as having focus, so play goes on and later requests are
                // skipped until a loss arrives.
                case AudioManager.AUDIOFOCUS_REQUEST_DELAYED:
                    Application.log().addGeneral(TAG, "Audio Focus Delayed", INFO);
                    hasAudioFocus = true;
                    break;
            }
        }
    }

    /**
     * Broadcast a copy of the track to service
     *
     * @param songParcelable SongParcelable Track data
     * @param sourcePath         String path of stream source
     */
    private void copyBuffer(SongParcelable songParcelable, String sourcePath, String targetPath) {

        // The copy is done by whoever receives COPY_BUFFER; the intent carries source, target, the
        // URL rate as kbps and the track id.
        Application.log().addGeneral(TAG, "Sending COPY_BUFFER: " + songParcelable.getTrackId(), INFO);
        Intent mediaCommand = new Intent("com.galtario.iblib.media.command");
        mediaCommand.putExtra("com.galtario.iblib.media.command.type", MediaCommandType.COPY_BUFFER);
        mediaCommand.putExtra("com.galtario.iblib.media.command.copy.buffer.source", sourcePath);
        mediaCommand.putExtra("com.galtario.iblib.media.command.copy.buffer.target", targetPath);
        mediaCommand.putExtra("com.galtario.iblib.media.command.copy.buffer.kbps", songParcelable.getRateFromTrackUrl());
        mediaCommand.putExtra("com.galtario.track.id", songParcelable.getTrackId());

        // Gets its own manager instance, so it works even before startPlayer has set the field.
        LocalBroadcastManager.getInstance(Application.getContext()).sendBroadcast(mediaCommand);
    }


    public void clearBufferFiles() {
        // Deletes the files inside the temp folder but keeps the folder, unlike setTempFolder; the
        // first mounted directory must exist.
        File tempFolder = new File(Downloader.getMountedDirectories()[0].getAbsolutePath() + SUPERPOWERED_DIRECTORY);
        if (tempFolder.exists()) {
            Application.log().addGeneral(TAG, "Superpowered temp directory exists", INFO);
            if (tempFolder.isDirectory()) {
                String[] fileNames = tempFolder.list();
                if (fileNames != null) {
                    for (String fileName : fileNames) {
                        File tempFile = new File(tempFolder, fileName);
                        if (!tempFile.delete()) {
                            Application.log().addGeneral(TAG, "Unable to delete file in Superpowered temp directory", ERROR);
                        }
                    }
                }
            }
        }
    }

    /**
     * Native status codes: the 1000s are decode errors, 1 to 7 are network results, 0 is success;
     * updatePlaybackStatus tests SP_SUCCESS, SP_DECODE_FILE_FORMAT_NOT_RECOGNIZED and
     * SP_NET_NETWORK_ERROR_CODE.
     */
    public static class Status {
        public static final int SP_SUCCESS = 0;
        public static final int SP_UNKNOWN_ERROR = 500;
        public static final int SP_FILE_TOO_SHORT = 2000;
        public static final int SP_EMPTY = 2002;
        public static final int SP_PLAY_TYPE_MISMATCH = 2001;
        public static final int SP_DECODE_OUT_OF_MEMORY = 1000;
        public static final int SP_DECODE_PATH_IS_NULL = 1001;
        public static final int SP_DECODE_FAST_METADATA_NOT_LOCAL = 1002;
        public static final int SP_DECODE_ID3_VERSION_NOT_SUPPORTED = 1003;
        public static final int SP_DECODE_ID3_READ_ERROR = 1004;
        public static final int SP_DECODE_FILE_FORMAT_NOT_RECOGNIZED = 1005;
        public static final int SP_DECODE_FILE_OPEN_ERROR = 1006;
        public static final int SP_DECODE_FILE_LENGTH_ERROR = 1007;
        public static final int SP_DECODE_FILE_TOO_SHORT = 1008;
        public static final int SP_DECODE_APPLE_ASSET_FAILED = 1009;
        public static final int SP_DECODE_APPLE_MISSING_TRACKS = 1010;
        public static final int SP_DECODE_APPLE_DECODING = 1011;
        public static final int SP_DECODE_IMPLEMENTATION_ERROR_0 = 1012;
        public static final int SP_DECODE_IMPLEMENTATION_ERROR_1 = 1013;
        public static final int SP_DECODE_IMPLEMENTATION_ERROR_2 = 1014;
        public static final int SP_DECODE_USE_SET_TEMP_FOLDER = 1015;

        public static final int SP_NET_OUT_OF_MEMORY = 1;
        public static final int SP_NET_FILE_OPERATION_ERROR = 2;
        public static final int SP_NET_NETWORK_ERROR_CODE = 3;
        public static final int SP_NET_INVALID_RESPONSE_ERROR = 4;
        public static final int SP_NET_MAX_REDIRECTS_ERROR = 5;
        public static final int SP_NET_CANCELLED = 6;
        public static final int SP_NET_PROGRESS = 7;

        // Internal
        public static final int SLOW_OPENING_ERROR_CODE = 10041;
    }

    private void setCurrentSongParcelable(SongParcelable songParcelable) {
        currentSongParcelable = songParcelable;
    }

    /**
     * Revive the 250ms status update loop if it was stopped (e.g. by cleanup()),
     * so that play/pause/open keep the status loop running.
     */
    private void ensureUpdateLoopRunning() {
        // Restarts the loop stopped by cleanup by posting the stored Thread object again;
        // startPlayer must have created it.
        if (updateHandler == null) {
            Application.log().addPlayer(TAG, "[sleepdiag] update loop was DEAD - reviving (play/pause/open)", WARN);
            updateHandler = new Handler(Looper.getMainLooper());
            updateHandler.postDelayed(updateThread, STATUS_REFRESH_DELAY);
        }
    }

    public void cleanup() {
        Application.log().addPlayer(TAG, "cleanup", INFO);

        if(updateHandler != null ) {
            Application.log().addPlayer(TAG, "[sleepdiag] cleanup() tearing down update loop (updateHandler -> null)", WARN);
            // Removes every pending tick before dropping the handler, so no tick runs against a
            // null handler.
            updateHandler.removeCallbacksAndMessages(null);
            updateHandler = null;
        }

        abandonAudioFocus();
        // The engine is rebuilt on the next play or openAndPlay, not here.
        needsAudioEngineRestart = true;
    }

    private void restartAudioEngineIfNeeded() {
        // The flag is cleared before the checks, so a player that never started does not try again
        // on later plays.
        if (!needsAudioEngineRestart) return;
        needsAudioEngineRestart = false;

        if (!hasStarted || !hasNEON) return;

        Application.log().addPlayer(TAG, "[sleepdiag] Forcing audio engine rebuild after teardown/reconnect (stale-engine guard)", WARN);
        RestartAudioEngine(Application.preferences().getForceSLES());
    }

    /**
     * Rebuild the audio engine for a new sample rate
     *
     * @param sampleRate int sampleRate to set
     */
    public void reloadForRateChange(int sampleRate) {

        Application.log().addPlayer(TAG, "Setting sample rate to: " + sampleRate, INFO);

        Application.log().addPlayer(TAG, "[sleepdiag] reloadForRateChange - restarting audio engine (samplerate=" + sampleRate + ")", WARN);

        // Pausing before the rate change keeps playback from continuing at the wrong rate;
        // playback is not resumed afterwards.
        pause(false);

        this.sampleRate = sampleRate;

        // The new rate is stored first so getSampleRate matches the engine.
        SetSampleRate(sampleRate, Application.preferences().getForceSLES());
    }

    /**
     * Force the native audio output stream to close and reopen.
     */
    public void rebuildAudioEngine() {
        // Called by the watchdog and other callers; it does nothing before startPlayer or without
        // the native library.
        if (!hasStarted || !hasNEON) return;
        Application.log().addPlayer(TAG, "[sleepdiag] rebuildAudioEngine - forcing native audio output stream rebuild", WARN);
        RestartAudioEngine(Application.preferences().getForceSLES());
    }

    public String getTrackDebug(SongParcelable songParcelable) {

        String trackDebug = "";
        // Formats " track: Title (id) " for log lines, or " track: <null>" when no track is given.
        trackDebug += " track: " + (songParcelable != null ? songParcelable.getTrackTitle() + " (" + songParcelable.getTrackId() + ") " : "<null>");

        return trackDebug;
    }

    public void OpenSuperPoweredTransition(SongParcelable songParcelable, String path, float replayGain, boolean streaming) {
        // Only one transition open runs at a time; a new one cancels the previous task, and its
        // callback only logs.
        if (openSuperPoweredTransitionTask != null) {
            openSuperPoweredTransitionTask.cancel();
        }

        openSuperPoweredTransitionTask = new OpenSuperPoweredTask(songParcelable, path, false, replayGain, streaming, true, success -> {
            if( success ) {
                Application.log().addPlayer(TAG, "Transition loaded", INFO);
            } else {
                Application.log().addPlayer(TAG, "Unable to load transition", WARN);
            }
        });
        openSuperPoweredTransitionTask.execute();
    }

    /**
     * Opens a track as the current one: cleans up the previous track, resolves the source, marks
     * whether it is cached, blocks uncached tracks when data is restricted, then starts the open
     * task. On success the callback applies the start position, optionally drops the transition,
     * restarts play timing and the report threshold, and updates the preload list.
     */
    public void OpenSuperPowered(SongParcelable songParcelable, SongParcelable previousSongParcelable, boolean playWhenReady, boolean clearTransition, boolean isNewSong, Double startPosition) {

        if(songParcelable == null ){
            Application.log().addPlayer(TAG, "Attempted to play a null track", WARN);
            return;
        }

        if (!hasNEON) {
            Application.log().addGeneral(TAG, "Unable to open. Player not started, NEON not available", WARN);
            return;
        }

        // Revive the status loop in case cleanup() stopped it.
        ensureUpdateLoopRunning();

        // Keep wifi awake
        Application.getWifiLock();

        hadPlaybackError = false;
        lastWaitingBufferTime = null;
        // Marked opening before any early return below, so the getters report 0 or the pending
        // seek until the native state clears it.
        player_isOpening = true;

        // check if the _previous_ track was streaming only and should be removed.
        if (previousSongParcelable != null) {
            // currentSongCached still refers to the previous track here because it is updated
            // further down; an incomplete stream of that track is removed from the cache.
            if( lastNativeAudioState.getBufferEndPercent() < 1 && !currentSongCached ) {
                // OLD TRACK was NOT complete
                Application.log().addPlayer(TAG, "Removing incomplete streamed track from cache: " + previousSongParcelable.getTrackId(), INFO);
                Application.cache().updateFromStreamer(previousSongParcelable,-1);
                Application.cache().remove(previousSongParcelable.getTrackId(),false);
                Application.cache().save();
            }

            ProxyServer.remove(previousSongParcelable);

            // A pending seek is kept only when reopening the same track.
            if (!previousSongParcelable.getTrackId().equals(songParcelable.getTrackId())) {
                // discard the pending seek, we are opening a different track
                targetSeekPosition = null;
            }
        }

        // An incomplete cache entry for the new track is dropped so its source is resolved as a
        // stream.
        Application.cache().removeIfIncomplete(songParcelable.getTrackId());

        setCurrentSongParcelable(songParcelable);

        Application.preferences().setLastTrackId(songParcelable.getTrackId());
        // The saved position restarts at 0; the start position is applied later by setPosition,
        // which saves it again.
        Application.preferences().setLastTrackPosition(0.0);

        String path = getTrackUri(songParcelable, false);
        // A null source means getTrackUri already paused and broadcast restricted data; the
        // current track stays set and opening stays true.
        if(path == null) return;

        currentSongParcelable.setTrackUrl(path);

        boolean hasPath = false;
        // Cached status depends on the source: media store entries count when a path exists, cache
        // files must be fully downloaded and present.
        if (Application.preferences().getUseMediaStore()) {
            hasPath = (MediaStoreManager.getPath(songParcelable.getTrackId().toString(), true) != null);
            currentSongCached = hasPath;
        } else {
            File fileCheck = new File(path);
            hasPath = Application.cache().containsTrackFinished(songParcelable.getTrackId()) && fileCheck.exists();
            currentSongCached = hasPath;
        }


        Application.log().addPlayer(TAG, "opening " + path, INFO);

        replayGain = songParcelable.getReplayGain();
        Application.log().addPlayer(TAG, "Track replay gain: " + replayGain, INFO);

        logTimer.logLabel("open");

        // Uncached tracks cannot play with data blocked: playback pauses, an error is set and
        // RESTRICTED_DATA is broadcast; otherwise the cache is marked as streaming with -1.
        if (!currentSongCached) {
            if (SystemUtil.isBlockingData()) {
                Application.log().addPlayer(TAG, "Attempting to play un-cached file while restricting data", INFO);

                // Fire a restrict data broad cast
                Pause();

                hasError = true;

                Intent intent = new Intent("com.galtario.iblib.media.command");
                intent.putExtra("com.galtario.iblib.media.command.type", MediaCommandType.RESTRICTED_DATA);

                localBroadcastManager.sendBroadcast(intent);
                return;
            }

            Application.cache().updateFromStreamer(currentSongParcelable, -1 );
        }

        // A new open cancels any current open task.
        if (openSuperPoweredTask != null) {
            openSuperPoweredTask.cancel();
        }
        openSuperPoweredTask = new OpenSuperPoweredTask(currentSongParcelable, path, playWhenReady, replayGain, path.toLowerCase().contains(IBROADCAST_STREAM_IDENTIFIER), false, success -> {
            if( success ) {
                if (startPosition != null) {
                    // Seeks after the open finishes; with the track still opening, the target is
                    // stored and applied when the state reports opened.
                    setPosition(startPosition);
                }
                if (clearTransition) {
                    // Drops the transition and polls at once so the new track's state reaches the
                    // UI without waiting a tick.
                    transitionSongParcelable = null;
                    updatePlaybackStatus( UpdateStatus() );
                }

                currentSongStart = System.currentTimeMillis();
                if (isNewSong) {
                    // A new song can be counted again; a reopen or restore keeps the previous mark
                    // and is not counted twice.
                    lastTrackReported = null;
                }

                updateReportThreshold();
            }

            // Cleared on success and failure, so a later open has nothing to cancel.
            openSuperPoweredTask = null;

            List<Long> trackIds = new ArrayList<>();
            if (currentSongParcelable != null)
                trackIds.add(currentSongParcelable.getTrackId());
            if (nextTrackSongParcelable != null)
                trackIds.add(nextTrackSongParcelable.getTrackId());
            Application.cache().checkStreamingPreLoad(trackIds);
        });
        openSuperPoweredTask.execute();
    }
}
