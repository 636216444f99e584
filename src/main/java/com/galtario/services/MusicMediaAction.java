/*
 * The ten media actions, with string constants: EXTRA as a key for carrying an action, and three
 * values for no, up and down thumb ratings.
 */
package com.galtario.services;

/**
 * Enum containing instructions the music service can take
 */
public enum MusicMediaAction {

    PLAY,
    PAUSE,
    NEXT,
    PREVIOUS,
    UPDATE_QUEUE,
    UPDATE_PLAYBACK,
    STOP_FOREGROUND,
    RATE_TRACK,
    OPEN_AND_SHUFFLE,
    NOTIFY_CHILD_VIEWS;

    public static final String EXTRA = "com.iBroadcast.MUSIC_MEDIA_ACTION";
    public static final String MEDIA_ACTION_IS_THUMB_NONE = "com.iBroadcast.thumb.none";
    public static final String MEDIA_ACTION_IS_THUMB_UP = "com.iBroadcast.thumb.up";
    public static final String MEDIA_ACTION_IS_THUMB_DOWN = "com.iBroadcast.thumb.down";

}
