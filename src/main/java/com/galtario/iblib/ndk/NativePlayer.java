package com.galtario.iblib.ndk;

/**
 * Java face of the native audio engine. It exposes protected native methods plus thin public
 * wrappers, and subclasses override onSilenceFound and onDetectionError to receive detection
 * results. Calling a native method before its library is loaded throws UnsatisfiedLinkError.
 */
public class NativePlayer {
    public static final String TAG = "NativePlayer";
    /*
     *
     *   Application Accessors
     *
     */
    private boolean isMuted = false;

    /**
     * Call it through setMuted. Calling it directly leaves the cached isMuted flag out of step
     * with the engine.
     */
    protected native void Mute(boolean isMuted);
    /**
     * call when the application goes to the background
     */
    protected native void onBackground();

    /**
     * call when the application goes to the foreground
     */
    protected native void onForeground();

    /**
     * Opens a track for pending playback with a configuration.
     * This will occur asynchronously. Once the track has been opened error will be triggered if the track has
     * failed to open.
     *
     * @param path          the stream URL or full path to a cached file
     * @param replayGain    the volume adjustment required for the track
     * @param isDownloaded  is this file being downloaded and may grow in size
     * @param userAgent     the connection user agent
     * @return true if successfully starting opening the track.
     */
    protected native boolean Open(String path, float replayGain, String userAgent, boolean isDownloaded);

    /**
     * Opens a transition track for pending transition into the currently playing track.
     * This will occur asynchronously.
     *
     * @param path          the stream URL or full path to a cached file
     * @param replayGain    the volume adjustment required for the track
     * @param isDownloaded  is this file being downloaded and may grow in size
     * @param userAgent     the connection user agent
     * @return true if successfully starting opening the track.
     */

    protected native boolean OpenTransition(String path, float replayGain, String userAgent, boolean isDownloaded);

    /**
     * Will start playback on successfully opened track.
     */
    protected native void Play();

    /**
     * Will pause playback on currently playing track.
     */
    protected native void Pause();

    /**
     * Will seek playback to the specified position.
     *
     * @param seconds position to seek to.
     */
    protected native void SetPosition(double seconds);

    /**
     * Will set the current playback audio to MONO
     */
    protected native void Mono(boolean isMono);

    /**
     * Will pause playback of the main stream and continue to play the transition stream
     */
    protected native void PlayTransition();

    /**
     * Will stop the transition of the transition stream and cancel the opening.
     */
    protected native void CancelTransition();

    /**
     * Returns status of playback
     *
     * @return return render and status information from the audio player
     * @see NativeAudioState class
     */
    protected native NativeAudioState UpdateStatus();

    /**
     * Perform any closedown actions before static object is destroyed
     */
    protected native void Cleanup();

    /**
     * Tests a streamable URL by opening the stream, reading some data and
     * reporting the results
     *
     * @param sourceURL string form of a URL
     * @return returns information regarding the success/failure of the url
     * @see TrackTestResult class
     */
    protected native TrackTestResult TestTrack(String sourceURL);

    /**
     * Sets output sample rate
     *
     * @param sampleRate A common sample rate
     */

    protected native void SetSampleRate(int sampleRate, boolean hasBitPerfectHardware);

    protected native void UpdateDownloadProgress();

    /**
     * Detects silence if present
     *
     * @param audioPath the full stream or file path to detect
     * @return provide details of the silence when found.
     * The position of the silence is relative to the beginning of the audio.
     * @see DetectedSilence class
     */
    protected native DetectedSilence DetectSilence(String audioPath);

    /**
     * A null path skips detection entirely, and neither callback fires. Otherwise exactly one of
     * onSilenceFound or onDetectionError is called once the background task finishes.
     */
    void detectSilence(final SongParcelable songParcelable, String path) {
        if (path != null) {
            new DetectSilencePositionTask(this, songParcelable, path, new DetectSilencePositionTask.DetectSilenceListener() {
                @Override
                public void silenceFound(SongParcelable songParcelable, DetectedSilence detectedSilence) {
                    onSilenceFound(songParcelable, detectedSilence);
                }

                @Override
                public void detectionError(SongParcelable songParcelable, String errorMessage) {
                    onDetectionError(songParcelable, errorMessage);
                }
            }).execute();
        }
    }

    /**
     * Empty hook. Subclasses override it to act on a detected silence.
     */
    protected void onSilenceFound(SongParcelable songParcelable, DetectedSilence detectedSilence) {
        //stub
    }

    /**
     * Empty hook. Subclasses override it to report a failed detection. The message is a fixed
     * text, not from native code.
     */
    protected void onDetectionError(SongParcelable songParcelable, String errorMessage) {
        //stub
    }

    /**
     * Causes audio output to seamlessly restart. This may be necessary if the system adds or removes headphones from the device.
     * This call must occur on the main audio thread.
     * @param bitPerfect is the call for a resample or bitperfect audio output
     */
    protected native void RestartAudioEngine(boolean bitPerfect);

    /**
     * Return the track offset/delay specified
     *
     * @param rollBack offset from this track's player that will recorded as track offset
     * @return the silence details of the track.
     */
    protected native DetectedSilence GetSilence(boolean rollBack);

    /**
     * The argument order matches the DetectedSilence getters, so a value from getSilence can be
     * passed back field by field.
     */
    protected native void SetSilence(boolean rollForward, double duration, double start, double end);

    /**
     * Sets whether to or not to perform a crossfade on audio tracks
     *
     * @param crossfade whether to crossfade or not
     */
    protected native void SetCrossfade(boolean crossfade);

    /**
     * Will enable/disable the player's gapless playback support
     *
     * @param gapless whether to support builtin gapless playback
     */
    protected native void SetGapless(boolean gapless);

    /**
     * Will enable/disable the snipping leading/trailing silence support
     *
     * @param trimGapless whether to support snipping leading/trailing silence
     */
    protected native void SetTrimGapless(boolean trimGapless);

    /**
     * Specify how long before a track will end to start crossfade transition
     *
     * @param crossfadeSeconds the crossfade interval before the end of the current track
     */
    protected native void SetCrossfadeInterval(double crossfadeSeconds);

    /**
     * Specify at what time to send a pause command to the player
     *
     * @param seconds time which the player should stop playing
     */
    protected native void SetSleepTimer(double seconds);

    /**
     * Sets the audio player to the newly specified volume. Takes into the volume account the replay gain for the current track.
     *
     * @param volume the volume to set the player to
     */
    protected native void SetVolume(float volume);

    /**
     * Set a location for all temporary data to be created
     *
     * @param tempFileFolder the location to store temporary files
     */
    protected native void SetTempFolder(String tempFileFolder);

    /**
     * checks to assert if the NEON instruction is available on this device
     *
     * @return indication of the availability of the NEON instruction on this device
     */
    protected native boolean HasNEON();


    /**
     * sets the playback rate used by the player
     *
     * @param playbackRate Amount of playback speed (1.0 is no change)
     */
    protected native void SetPlaybackRate(double playbackRate);


    /**
     * toggle replay gain processing on or off
     *
     * @param enable flag to enable/disable replay gain processing
     */
    protected native void EnableReplayGain(boolean enable);


    /**
     * toggle any equalization on or off
     *
     * @param enable flag to enable/disable equalization
     */
    protected native void SetEqualizerEnabled(boolean enable);


    /**
     * sets a single equalizer channel
     */
    protected native void SetEqualizerChannel(int channel, float enabled);

    /**
     * sets all equalizer channels
     */
    protected native void SetEqualizer(float[] frequencies, float[] multipliers);

    /**
     * sets the global preamp gains
     */
    protected native void SetPreamp(float preamp);


    /**
     * is the transitionPlayer in the transition state
     *
     * @return whether the transitionPlayer is the state required to transition
     */
    protected native boolean IsTransitionPlayerPlaying();


    protected native String GetBufferPath();

    /**
     * Control whether ducking is in effect or not.
     *
     * @param enable flag indicating that ducking should be enabled or disabled
     */
    protected native void SetDucking(boolean enable);

    protected native void StopAudioIO();

    protected native void NativeAudio(int optimalSampleRate, int optimalNumberFrames, boolean isLowLatency, boolean isMono);

    /**
     * Thin wrapper. duration, start and end go to native code unchanged and unchecked.
     */
    public void setSilence(boolean rollForward, double duration, double start, double end) {
        SetSilence(rollForward, duration, start, end);
    }

    public DetectedSilence getSilence(boolean rollBack) {
        return GetSilence(rollBack);
    }

    public void setCrossfade(boolean crossfade) {
        SetCrossfade(crossfade);
    }

    public void setGapless(boolean gapless) {
        SetGapless(gapless);
    }

    public void setTrimGapless(boolean trimGapless) {
        SetTrimGapless(trimGapless);
    }

    /**
     * The name differs from the native SetCrossfadeInterval. The value is seconds before the track
     * ends.
     */
    public void setCrossfadeTime(double crossfadeSeconds) {
        SetCrossfadeInterval(crossfadeSeconds);
    }

    public void setSleepTimer(double seconds) {
        SetSleepTimer(seconds);
    }

    public void setMono(boolean isMono) {
        Mono(isMono);
    }

    /**
     * The flag is stored before the native call, and isMuted reports this cached value rather than
     * querying the engine.
     */
    public void setMuted(boolean isMuted) {
        this.isMuted = isMuted;
        Mute(isMuted);
    }

    public boolean isMuted() {
        return isMuted;
    }


    public void setDucking(boolean duck) {
        SetDucking(duck);
    }

    public void setEqualizerEnabled(boolean enableEqualizer) {
        SetEqualizerEnabled(enableEqualizer);
    }

    /**
     * Thin wrapper with no caching; each call goes to native code.
     */
    public String getBufferPath() {
        return GetBufferPath();
    }
}
