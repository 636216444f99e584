/*
 * Declares the media command kinds as bare constants together with a set of fixed string keys. The
 * enum constants carry no fields. Their name() and ordinal() are the only values they expose, so
 * renaming or reordering them changes those values.
 */
package com.galtario.iblib.types;

/**
 * The string constants are matched as exact, case-sensitive text by sender and receiver, so
 * changing one stops it matching. Not all of them share the com.galtario.iblib.media.command
 * prefix.
 */
public enum MediaCommandType {
    PLAY,
    PAUSE,
    NEXT,
    PREVIOUS,
    VOLUME,
    UPDATE,
    SHOW_ERROR,
    ERROR,
    STREAM_PARTIAL,
    COPY_BUFFER,
    CLOSE_APP,
    RETRY_CURRENT,
    PLAYER_STARTED,
    RATE_TRACK,
    RATE_TRACK_UPDATED,
    SHUFFLE_UPDATED,
    REPEAT_UPDATED,
    RESTRICTED_DATA,
    START_MEDIA_SESSION,
    END_MEDIA_SESSION,
    CHECK_SYSTEM_STATE,
    PLAYBACK_HICCUP,
    PLAYBACK_NORMINAL,
    REPORT_BAD_FILE,
    SHOW_SEARCH,
    INCOMPLETE_DOWNLOAD,
    STATS_UPDATED,
    GET_NEW_SUGGESTIONS,
    LIBRARY_UPDATED;

    /**
     * Most of the keys below extend this string with a dotted suffix.
     * MEDIA_UPDATE_LIBRARY_TRACKS_CHANGED and the five keys from MEDIA_COMMAND_PROBLEM onward do
     * not.
     */
    public final static String MEDIA_COMMAND_INTENT = "com.galtario.iblib.media.command";
    public final static String MEDIA_COMMAND_TYPE = "com.galtario.iblib.media.command.type";
    /**
     * These three keys share the copy.buffer segment, matching the COPY_BUFFER constant.
     */
    public final static String MEDIA_COMMAND_COPY_BUFFER_KBPS = "com.galtario.iblib.media.command.copy.buffer.kbps";
    public final static String MEDIA_COMMAND_COPY_BUFFER_SOURCE = "com.galtario.iblib.media.command.copy.buffer.source";
    public final static String MEDIA_COMMAND_COPY_BUFFER_TARGET = "com.galtario.iblib.media.command.copy.buffer.target";
    public final static String MEDIA_COMMAND_SET_VOLUME = "com.galtario.iblib.media.command.set.volume";
    public final static String MEDIA_COMMAND_ERROR_MSG = "com.galtario.iblib.media.command.error.msg";
    /**
     * These five keys share the state segment, unlike the other keys.
     */
    public final static String MEDIA_COMMAND_STATE_TRACK = "com.galtario.iblib.media.command.state.track";
    public final static String MEDIA_COMMAND_STATE_BUFFER = "com.galtario.iblib.media.command.state.buffer";
    public final static String MEDIA_COMMAND_STATE_TIME = "com.galtario.iblib.media.command.state.time";
    public final static String MEDIA_COMMAND_STATE_PLAYBACK = "com.galtario.iblib.media.command.state.playback";
    public final static String MEDIA_COMMAND_STATE_DID_SEEK = "com.galtario.iblib.media.command.state.didseek";
    public final static String MEDIA_COMMAND_STATUS_CODE = "com.galtario.iblib.media.command.status.code";
    public final static String MEDIA_UPDATE_LIBRARY_TRACKS_CHANGED = "com.galtario.iblib.db.library.tracks.changed";
    public final static String MEDIA_COMMAND_WAS_EOF = "com.galtario.iblib.media.command.was.eof";
    public final static String MEDIA_COMMAND_PROBLEM = "com.galtario.problem";
    /**
     * Unlike every other key here, this one does not begin with com.galtario, so it must match its
     * counterpart exactly as written.
     */
    public final static String MEDIA_COMMAND_RATING = "com.iBroadcast.rating";
    public final static String MEDIA_COMMAND_TRACK_ID = "com.galtario.track.id";
    public final static String MEDIA_LAUNCH_PLAYLIST_INTENT = "com.galtario.launch.playlist";
    public final static String MEDIA_REFRESH_LIBRARY_VIEWS = "com.galtario.refresh.library.views";
}
