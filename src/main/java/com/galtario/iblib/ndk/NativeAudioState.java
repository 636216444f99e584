package com.galtario.iblib.ndk;

/**
 * Status snapshot returned by the native UpdateStatus. The primary and transition tracks each keep
 * a parallel set of flags, codes and buffer fractions. Nothing here cross-checks fields, so flags
 * such as isOpening and isOpened can both be true. There is no synchronization. Units differ:
 * duration in seconds, position in milliseconds and seconds, progress as fractions where 1 means
 * 100%.
 */
public class NativeAudioState {
    /**
     * is the track stream a completed file and hasEnded
     */
    private boolean isEOF = false;

    /**
     * is the primary track being opened
     */
    private boolean isOpening = false;

    /**
     * has the primary track opened successfully
     */
    private boolean isOpened = false;

    /**
     * is the primary track download finished
     */
    private boolean isDownloadFinished = false;

    /**
     * did the primary track fail to open
     */
    private boolean isOpenFailed = false;

    /**
     * is the stream currently transitioning to the transition player
     */
    private boolean isTransitioning = false;

    /**
     * the status code of the primary track
     */
    private int  statusCode = 0;

    /**
     * the status code message associated with the status code of the primary track
     */
    private String statusCodeMessage = "";

    /**
     * the percentage downloaded on the primary track. A value of 1 = 100%.
     */
    private float  bufferEndPercent = 0;

    /**
     * the file system cache, cached file path of the track's stream
     */
    private String filePath = null;

    /**
     * the file system cache, cached file path of the transition track's stream
     */
    private String transitionFilePath = null;

    /**
     * is the primary player playing
     */
    private boolean isPlaying = false;

    /**
     * the duration of the track in seconds
     */
    private long   durationSeconds = 0;

    /**
     * the elapsed position of the track in milliseconds
     */
    private long   positionMilliseconds = 0;

    /**
     * the elapsed position of the track in seconds
     */
    private long   displayPositionSeconds = 0;

    /**
     * the percentage complete position of the track. A value 1 = 100%
     */
    private float  displayPositionPercentage = 0;

    /**
     * is the transition track being opened
     */
    private boolean isTransitionOpening = false;

    /**
     * has the transition track opened successfully
     */
    private boolean isTransitionOpened = false;

    /**
     * is the transition track download finished
     */
    private boolean isTransitionDownloadFinished = false;

    /**
     * did the transition track fail to open
     */
    private boolean isTransitionOpenFailed = false;

    /**
     * the status code of the transition track
     */
    private int    transitionStatusCode = 0;

    /**
     * the status code message associated with the status code of the transition track
     */
    private String transitionStatusCodeMessage = "";

    /**
     * the percentage downloaded on the transition track. A value of 1 = 100%.
     */
    private float  transitionBufferEndPercent = 0;

    /**
     * the player has a transition audio track awaiting transition
     */
    private boolean isTransitioned = false;

    /**
     * Defaults to false and has no setter logic. Its meaning is whatever the filler of the
     * snapshot assigns.
     */
    private boolean isWaitingForBuffering = false;

    /**
     * Connection loss is tracked separately for the primary and the transition track, like the
     * status code pairs.
     */
    private boolean connectionLost = false;
    private boolean transitionConnectionLost = false;

    /**
     * Defaults to false until the snapshot filler sets it.
     */
    private boolean isOboeStarted = false;

    public boolean isEOF() {
        return isEOF;
    }

    public void setEOF(boolean EOF) {
        isEOF = EOF;
    }

    public boolean isOpening() {
        return isOpening;
    }

    public void setOpening(boolean opening) {
        isOpening = opening;
    }

    public boolean isOpened() {
        return isOpened;
    }

    public void setOpened(boolean opened) {
        isOpened = opened;
    }

    public boolean isDownloadFinished() {
        return isDownloadFinished;
    }

    public void setDownloadFinished(boolean downloadFinished) {
        isDownloadFinished = downloadFinished;
    }

    public boolean isOpenFailed() {
        return isOpenFailed;
    }

    public void setOpenFailed(boolean openFailed) {
        isOpenFailed = openFailed;
    }

    public boolean isTransitioning() {
        return isTransitioning;
    }

    public void setTransitioning(boolean transitioning) {
        isTransitioning = transitioning;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public String getStatusCodeMessage() {
        return statusCodeMessage;
    }

    /**
     * Starts as an empty string, not null. The setter still accepts null.
     */
    public void setStatusCodeMessage(String statusCodeMessage) {
        this.statusCodeMessage = statusCodeMessage;
    }

    public float getBufferEndPercent() {
        return bufferEndPercent;
    }

    /**
     * A fraction, not 0 to 100: 0.5 means half downloaded. The range is not enforced.
     */
    public void setBufferEndPercent(float bufferEndPercent) {
        this.bufferEndPercent = bufferEndPercent;
    }

    public String getFilePath() {
        return filePath;
    }

    /**
     * Starts null until a cached path is set.
     */
    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getTransitionFilePath() {
        return transitionFilePath;
    }

    public void setTransitionFilePath(String transitionFilePath) {
        this.transitionFilePath = transitionFilePath;
    }

    public boolean isPlaying() {
        return isPlaying;
    }

    public void setPlaying(boolean playing) {
        isPlaying = playing;
    }

    public long getDurationSeconds() {
        return durationSeconds;
    }

    public void setDurationSeconds(long durationSeconds) {
        this.durationSeconds = durationSeconds;
    }

    /**
     * Kept independently of positionMilliseconds. Nothing here keeps the two consistent.
     */
    public long getDisplayPositionSeconds() {
        return displayPositionSeconds;
    }

    public void setDisplayPositionSeconds(long displayPositionSeconds) {
        this.displayPositionSeconds = displayPositionSeconds;
    }

    public long getPositionMilliseconds() {
        return positionMilliseconds;
    }

    public void setPositionMilliseconds(long positionMilliseconds) {
        this.positionMilliseconds = positionMilliseconds;
    }

    public float getDisplayPositionPercentage() {
        return displayPositionPercentage;
    }

    /**
     * A fraction of the track: 30 s into a 120 s track is 0.25. The range is not enforced.
     */
    public void setDisplayPositionPercentage(float displayPositionPercentage) {
        this.displayPositionPercentage = displayPositionPercentage;
    }

    public boolean isTransitionOpening() {
        return isTransitionOpening;
    }

    public void setTransitionOpening(boolean transitionOpening) {
        isTransitionOpening = transitionOpening;
    }

    public boolean isTransitionOpened() {
        return isTransitionOpened;
    }

    public void setTransitionOpened(boolean transitionOpened) {
        isTransitionOpened = transitionOpened;
    }

    public boolean isTransitionDownloadFinished() {
        return isTransitionDownloadFinished;
    }

    public void setTransitionDownloadFinished(boolean transitionDownloadFinished) {
        isTransitionDownloadFinished = transitionDownloadFinished;
    }

    public boolean isTransitionOpenFailed() {
        return isTransitionOpenFailed;
    }

    public void setTransitionOpenFailed(boolean transitionOpenFailed) {
        isTransitionOpenFailed = transitionOpenFailed;
    }

    public int getTransitionStatusCode() {
        return transitionStatusCode;
    }

    public void setTransitionStatusCode(int transitionStatusCode) {
        this.transitionStatusCode = transitionStatusCode;
    }

    public String getTransitionStatusCodeMessage() {
        return transitionStatusCodeMessage;
    }

    public void setTransitionStatusCodeMessage(String transitionStatusCodeMessage) {
        this.transitionStatusCodeMessage = transitionStatusCodeMessage;
    }

    public float getTransitionBufferEndPercent() {
        return transitionBufferEndPercent;
    }

    public void setTransitionBufferEndPercent(float transitionBufferEndPercent) {
        this.transitionBufferEndPercent = transitionBufferEndPercent;
    }

    public boolean isTransitioned() {
        return isTransitioned;
    }

    public void setTransitioned(boolean transitioned) {
        isTransitioned = transitioned;
    }

    public boolean isWaitingForBuffering() {
        return isWaitingForBuffering;
    }

    public void setWaitingForBuffering(boolean waitingForBuffering) {
        isWaitingForBuffering = waitingForBuffering;
    }

    public boolean isConnectionLost() {
        return connectionLost;
    }

    public void setConnectionLost(boolean connectionLost) {
        this.connectionLost = connectionLost;
    }

    public boolean isTransitionConnectionLost() {
        return transitionConnectionLost;
    }

    public void setTransitionConnectionLost(boolean transitionConnectionLost) {
        this.transitionConnectionLost = transitionConnectionLost;
    }

    public boolean isOboeStarted() {
        return isOboeStarted;
    }

    public void setOboeStarted(boolean oboeStarted) {
        isOboeStarted = oboeStarted;
    }
}
