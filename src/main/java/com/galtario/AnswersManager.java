/*
 * Sends the app's analytics to Firebase Analytics. The constants supply event names, view names,
 * bundle keys and values, and the static log methods build a Bundle from them and hand it to one
 * shared FirebaseAnalytics instance. init must run first to set that instance. Until it does, and
 * while SystemUtil.hasGooglePlayServices() is false, shouldLog turns every method into a no-op.
 * logEvent, logPlayback and logSongListView also tag each event with an audio_output value:
 * android_auto in car UI mode and speaker otherwise.
 */
package com.galtario;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.galtario.iblib.types.ContainerData;
import com.galtario.iblib.types.ContainerType;
import com.galtario.iblib.util.SystemUtil;

/**
 * Every member is static, so the class holds one analytics client for the whole process and is
 * never instantiated by its own methods.
 */
public class AnswersManager {

    /**
     * Null until init runs; each method checks it through shouldLog before use, so calls made
     * earlier are dropped rather than failing.
     */
    private static FirebaseAnalytics firebaseAnalytics;

    // View/section names
    public static final String VIEW_LOGIN = "login";
    /**
     * The main view is reported under the string library, not main.
     */
    public static final String VIEW_MAIN = "library";
    public static final String VIEW_PLAYBACK = "playback";
    /**
     * Same string as EVENT_FULL_SCREEN_PLAYER, so this view and that event share the name
     * full_screen_player in reports.
     */
    public static final String VIEW_FULL_SCREEN_PLAYER = "full_screen_player";
    public static final String VIEW_TRACK_DETAILS = "track_details";
    public static final String VIEW_MANAGE_ACCOUNT = "manage_account";
    public static final String VIEW_PLAYBACK_OPTIONS = "playback_options";
    public static final String VIEW_PLAY_QUEUE_SETTINGS = "play_queue_behavior";
    public static final String VIEW_DEBUG_LOG = "debug_log";
    public static final String VIEW_SONGS_LIST = "song_list";
    public static final String VIEW_SEARCH = "search";
    public static final String VIEW_MY_DEVICES = "my_devices";
    public static final String VIEW_ACTIVE_SYNCS = "active_downloads";
    public static final String VIEW_HOME = "home";
    public static final String VIEW_NOTIFICATION_HISTORY = "notification_history";
    public static final String VIEW_LIBRARY_DISPLAY_OPTIONS = "library_display_options";
    public static final String VIEW_LIBRARY_DOWNLOAD_CACHE = "download_cache";
    public static final String VIEW_CONTAINER_LIST = "container_list";
    public static final String VIEW_ACHIEVEMENTS = "achievements";
    public static final String VIEW_FAQ = "faq";

    // Event/action names
    public static final String EVENT_VIEW = "show_view";
    public static final String EVENT_PLAY = "play";
    public static final String EVENT_PAUSE = "pause";
    public static final String EVENT_STOP = "stop";
    public static final String EVENT_NEXT = "next";
    public static final String EVENT_PREVIOUS = "previous";
    public static final String EVENT_REPLAY_GAIN = "replay_gain";
    public static final String EVENT_EQUALIZER = "equalizer";
    public static final String EVENT_MUTE = "mute";
    public static final String EVENT_BACKGROUND = "background";
    public static final String EVENT_JOIN_DEVICE = "join_device";
    public static final String EVENT_END_DEVICE = "end_device";
    public static final String EVENT_SHUFFLE = "shuffle";
    public static final String EVENT_SMART_PAUSE = "smart_pause";
    public static final String EVENT_SLEEP_TIMER = "sleep_timer";
    public static final String EVENT_APPEND_MODE = "append_mode";
    public static final String EVENT_EDIT_TRACK = "edit_track";
    public static final String EVENT_REPEAT_QUEUE = "repeat_queue";
    public static final String EVENT_GAPLESS_PLAYBACK = "gapless_playback";
    public static final String EVENT_PLAYBACK_HICCUP = "playback_hiccup";
    public static final String EVENT_LOGOUT = "logout";
    /**
     * Equal to VIEW_LOGIN, so the login event and the login view carry the same string.
     */
    public static final String EVENT_LOGIN = "login";
    public static final String EVENT_STREAMING_ONLY = "streaming_only";
    public static final String EVENT_AUTO_DOWNLOAD = "auto_download";
    public static final String EVENT_WHEN_TO_AUTO_DOWNLOAD = "when_to_auto_download";
    public static final String EVENT_SONG_PLAYED = "song_played";
    public static final String EVENT_CHANGE_EMAIL = "change_email";
    public static final String EVENT_CHANGE_PASSWORD = "change_password";
    public static final String EVENT_IGNORE_PREFIX = "ignore_prefix_when_sorting";
    public static final String EVENT_FORGOT_PASSWORD = "forgot_password";
    public static final String EVENT_CREATE_ACCOUNT = "create_account";
    public static final String EVENT_DOWNLOAD_ALL_TRACKS = "download_all_tracks";
    public static final String EVENT_STOP_DOWNLOADING = "stop_downloading";
    public static final String EVENT_SHOW_ONLY_DOWNLOADED = "show_only_downloaded_tracks";
    public static final String EVENT_SHOW_ACTIVE_DOWNLOADS = "show_active_download";
    public static final String EVENT_REFRESH_LIBRARY = "refresh_library";
    public static final String EVENT_CLEAR_DOWNLOADED_TRACKS = "clear_downloaded_tracks";
    public static final String EVENT_CACHE_SIZE = "cache_size";
    public static final String EVENT_AUDIO_QUALITY = "audio_quality";
    public static final String EVENT_REPLACE_QUEUE = "replace_queue";
    public static final String EVENT_CLEAR_QUEUE = "clear_queue";
    public static final String EVENT_ADD_TO_QUEUE = "add_to_queue";
    public static final String EVENT_PLAY_NEXT = "play_next";
    public static final String EVENT_ADD_RANDOM_TRACKS = "add_random_tracks";
    public static final String EVENT_REMOVE_FROM_QUEUE = "remove_from_queue";
    public static final String EVENT_SHUFFLE_PLAY = "shuffle_play";
    public static final String EVENT_PRIVACY_POLICY = "privacy_policy";
    public static final String EVENT_FEEDBACK = "feedback";
    public static final String EVENT_TAB_BAR_POSITION = "tab_bar_position";
    public static final String EVENT_MINI_PLAYER_POSITION = "mini_player_position";
    public static final String EVENT_ADD_MUSIC = "add_music";
    public static final String EVENT_ALLOW_MANUAL_DOWNLOADS = "allow_manual_downloads";
    public static final String EVENT_TERMS_OF_USE = "terms_of_use";
    public static final String EVENT_CLEAR_PLAYLIST = "clear_playlist";
    /**
     * Equal to VIEW_NOTIFICATION_HISTORY, so event and view share one name.
     */
    public static final String EVENT_NOTIFICATION_HISTORY = "notification_history";
    public static final String EVENT_TRASH_TRACK = "trash_track";
    public static final String EVENT_HIDE_EMPTY_PLAYLISTS = "hide_empty_playlists";
    public static final String EVENT_EMPTY_TRASH = "empty_trash";
    public static final String EVENT_DELETE_PLAYLIST = "delete_playlist";
    public static final String EVENT_CREATE_PLAYLIST_FROM_TRACK = "create_playlist_from_track";
    public static final String EVENT_RENAME_PLAYLIST = "rename_playlist";
    public static final String EVENT_REMOVE_FROM_PLAYLIST = "remove_from_playlist";
    public static final String EVENT_ADD_TO_PLAYLIST = "add_to_playlist";
    public static final String EVENT_RESTORE_TRACK = "restore_track";
    public static final String EVENT_REORDER_PLAYLIST = "reorder_playlist";
    public static final String EVENT_DIM_UNMATCHED_TRACKS = "dim_unmatched_tracks";
    public static final String EVENT_TAG_TRACK = "tag_tracks";
    public static final String EVENT_CROSSFADE = "crossfade";
    public static final String EVENT_SORT_VIEW = "sort_view";
    public static final String EVENT_SHOW_TRACKS = "show_tracks";
    public static final String EVENT_DISPLAY_MODE = "display_mode";
    public static final String EVENT_PROMPT_REPLACE_APPEND = "prompt_replace_append";
    public static final String EVENT_DEV_MODE = "dev_mode";
    public static final String EVENT_SORT_VIEW_DEFAULT = "sort_view_default";
    public static final String EVENT_SORT_VIEW_TRACK_NAME = "sort_view_track_name";
    public static final String EVENT_SORT_VIEW_ALBUM_TRACK_NUMBER = "sort_view_album_track_number";
    public static final String EVENT_SORT_VIEW_ARTIST_TRACK_NAME = "sort_view_artist_track_name";
    public static final String EVENT_SELECT_PLAYLIST = "select_playlist";
    public static final String EVENT_FULL_SCREEN_PLAYER = "full_screen_player";

    // Attribute keys and values
    public static final String ATTRIBUTE_VALUE = "value";

    /**
     * Key under which logChangeEmail stores the address it is given, unchanged.
     */
    public static final String ATTRIBUTE_EMAIL = "email";

    /**
     * Key under which logEvent stores its viewName argument.
     */
    public static final String ATTRIBUTE_EVENT_VIEW = "view";

    /**
     * Key for the song id in logPlayback, stored as the decimal text of the Long, so 42 becomes
     * "42".
     */
    public static final String ATTRIBUTE_SONG_ID = "song_id";

    /**
     * Key for the container type in logSongListView, filled from the switch on ContainerType.
     */
    public static final String ATTRIBUTE_SONG_LIST_TYPE = "song_list_type";

    /**
     * Key for the container id in logSongListView; a null id is stored as the text "null".
     */
    public static final String ATTRIBUTE_SONG_LIST_ID = "song_list_id";

    public static final String VALUE_ON = "on";
    public static final String VALUE_OFF = "off";
    public static final String VALUE_AUTO_DOWNLOAD_PLAYLISTS = "playlists";
    public static final String VALUE_AUTO_DOWNLOAD_ALL = "all";
    public static final String VALUE_HOME = "home";
    public static final String VALUE_ALBUM = "album";
    public static final String VALUE_ARTIST = "artist";
    public static final String VALUE_GENRE = "genre";
    public static final String VALUE_DATE = "date";
    public static final String VALUE_CONTEXT = "context";
    public static final String VALUE_PLAYLIST = "playlist";
    public static final String VALUE_QUEUE = "queue";
    public static final String VALUE_TRACK = "track";
    public static final String VALUE_ALBUM_ARTIST = "album_artist";
    /**
     * Same text as VALUE_TRACK, and VALUE_REPEAT_QUEUE below matches VALUE_QUEUE, so the repeat
     * values can only be told apart from the list-type values by the key or event they are sent
     * with.
     */
    public static final String VALUE_REPEAT_TRACK = "track";
    public static final String VALUE_REPEAT_QUEUE = "queue";
    public static final String VALUE_TAG = "tag";
    public static final String VALUE_TRACK_LIST = "track_list";
    public static final String VALUE_RELEASE_YEAR = "release_year";
    public static final String VALUE_DISPLAY_MODE_LIST = "list";
    public static final String VALUE_DISPLAY_MODE_TILE = "tile";
    public static final String VALUE_WHEN_TO_AUTO_DOWNLOAD_WIFI = "wifi";
    public static final String VALUE_WHEN_TO_AUTO_DOWNLOAD_ANY = "any";
    public static final String VALUE_MEDIA_MINI_PLAYER = "miniplayer";
    public static final String VALUE_MEDIA_REMOTE_COMMAND = "remotecommandcenter";

    // Value keys
    public static final String AUDIO_OUTPUT = "audio_output";

    // Values associated with audio output
    public static final String VALUE_BLUETOOTH = "bluetooth";
    public static final String VALUE_SPEAKER = "speaker";
    public static final String VALUE_HEADPHONE = "headphone";
    /**
     * Written when SystemUtil.isCarUiMode() is true; speaker is written in every other case.
     */
    public static final String VALUE_AUTO = "android_auto";


    /**
     * Must be called before any other method here has an effect; it stores the instance for the
     * given context, and a second call just replaces the field.
     */
    public static void init(Context context) {
        firebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    /**
     * String.valueOf turns a null userId into the text "null", so null is sent as that string
     * rather than clearing the id.
     */
    public static void setUserId(String userId) {
        if(shouldLog()) {
            firebaseAnalytics.setUserId(String.valueOf(userId));
        }
    }

    /**
     * eventName becomes the event name, and the bundle always gets audio_output. For example,
     * logEvent(EVENT_SHUFFLE, VIEW_PLAYBACK, VALUE_ON) outside car mode sends shuffle with
     * value=on, view=playback and audio_output=speaker.
     */
    public static void logEvent(String eventName, String viewName, String value) {
        if(shouldLog()) {
            Bundle eventBundle = new Bundle();
            // Null arguments are left out of the bundle rather than stored as empty text, so
            // callers may pass null for either value or viewName.
            if (value != null) {
                eventBundle.putString(ATTRIBUTE_VALUE, value);
            }
            if (viewName != null) {
                eventBundle.putString(ATTRIBUTE_EVENT_VIEW, viewName);
            }
            // Only two outputs are ever reported: android_auto when car UI mode is on, and speaker
            // in every other case.
            if (SystemUtil.isCarUiMode()) {
                eventBundle.putString(AUDIO_OUTPUT, VALUE_AUTO);
            } else {
                eventBundle.putString(AUDIO_OUTPUT, VALUE_SPEAKER);
            }

            firebaseAnalytics.logEvent(eventName, eventBundle);
        }
    }

    /**
     * Sends eventName with an empty bundle, so unlike logEvent it carries no value, view or
     * audio_output keys.
     */
    public static void logLoginEvent(String eventName) {
        if(shouldLog()) {
            Bundle eventBundle = new Bundle();
            firebaseAnalytics.logEvent(eventName, eventBundle);
        }
    }

    /**
     * Always logs under the fixed song_played event; a null songId just leaves out the song_id
     * key, while audio_output is always added.
     */
    public static void logPlayback(Long songId) {
        if(shouldLog()) {
            Bundle eventBundle = new Bundle();

            if(songId != null) {
                eventBundle.putString(ATTRIBUTE_SONG_ID, String.valueOf(songId));
            }
            if (SystemUtil.isCarUiMode()) {
                eventBundle.putString(AUDIO_OUTPUT, VALUE_AUTO);
            } else {
                eventBundle.putString(AUDIO_OUTPUT, VALUE_SPEAKER);
            }

            firebaseAnalytics.logEvent(EVENT_SONG_PLAYED, eventBundle);
        }
    }

    /**
     * Sends change_email with the address under the email key when it is non-null; no audio_output
     * key is added here.
     */
    public static void logChangeEmail(String email) {
        if(shouldLog()) {
            Bundle eventBundle = new Bundle();
            if (email != null) {
                eventBundle.putString(ATTRIBUTE_EMAIL, email);
            }

            firebaseAnalytics.logEvent(EVENT_CHANGE_EMAIL, eventBundle);
        }
    }

    /**
     * Reports which song list is shown, with song_list_type, song_list_id and audio_output keys. A
     * null containerData skips both list keys and leaves only audio_output.
     */
    public static void logSongListView(ContainerData containerData) {
        if(shouldLog()) {
            Bundle eventBundle = new Bundle();
            Long containerId = null;
            ContainerType containerType = null;
            if (containerData != null) {
                // The parent container wins whenever it has a type. For example, data whose parent
                // type is ALBUM with parent id 7 is reported as album and 7, whatever its own type
                // and id. The container's own pair is used only when the parent type is null. If
                // both types are null, id and type both stay null.
                if (containerData.getParentContainerType() != null) {
                    containerId = containerData.getParentContainerId();
                    containerType = containerData.getParentContainerType();
                } else if (containerData.getContainerType() != null) {
                    containerId = containerData.getContainerId();
                    containerType = containerData.getContainerType();
                }

                // With no type, no song_list_type key is written, but song_list_id still is; any
                // ContainerType constant without a case below also adds no song_list_type key.
                if(containerType != null) {
                    // Most constants map to their own name, but JUKEBOX is reported as queue,
                    // DATE_ADDED as date and TAGS as tag.
                    switch(containerType) {
                        case TRACK:
                            eventBundle.putString(ATTRIBUTE_SONG_LIST_TYPE, VALUE_TRACK);
                            break;
                        case ALBUM:
                            eventBundle.putString(ATTRIBUTE_SONG_LIST_TYPE, VALUE_ALBUM);
                            break;
                        case ARTIST:
                            eventBundle.putString(ATTRIBUTE_SONG_LIST_TYPE, VALUE_ARTIST);
                            break;
                        case GENRE:
                            eventBundle.putString(ATTRIBUTE_SONG_LIST_TYPE, VALUE_GENRE);
                            break;
                        case DATE_ADDED:
                            eventBundle.putString(ATTRIBUTE_SONG_LIST_TYPE, VALUE_DATE);
                            break;
                        case JUKEBOX:
                            eventBundle.putString(ATTRIBUTE_SONG_LIST_TYPE, VALUE_QUEUE);
                            break;
                        case PLAYLIST:
                            eventBundle.putString(ATTRIBUTE_SONG_LIST_TYPE, VALUE_PLAYLIST);
                            break;
                        case HOME:
                            eventBundle.putString(ATTRIBUTE_SONG_LIST_TYPE, VALUE_HOME);
                            break;
                        case ALBUM_ARTIST:
                            eventBundle.putString(ATTRIBUTE_SONG_LIST_TYPE, VALUE_ALBUM_ARTIST);
                            break;
                        case TAGS:
                            eventBundle.putString(ATTRIBUTE_SONG_LIST_TYPE, VALUE_TAG);
                            break;
                        case TRACK_LIST:
                            eventBundle.putString(ATTRIBUTE_SONG_LIST_TYPE, VALUE_TRACK_LIST);
                            break;
                        case RELEASE_YEAR:
                            eventBundle.putString(ATTRIBUTE_SONG_LIST_TYPE, VALUE_RELEASE_YEAR);
                            break;
                    }
                }

                // Written whenever containerData is non-null; String.valueOf of a null id gives
                // the text "null", so a container with no type still sends song_list_id=null.
                eventBundle.putString(ATTRIBUTE_SONG_LIST_ID, String.valueOf(containerId));
            }
            if (SystemUtil.isCarUiMode()) {
                eventBundle.putString(AUDIO_OUTPUT, VALUE_AUTO);
            } else {
                eventBundle.putString(AUDIO_OUTPUT, VALUE_SPEAKER);
            }

            // VIEW_SONGS_LIST serves as the event name here rather than as a view attribute, so
            // song-list views arrive as their own event instead of as show_view.
            firebaseAnalytics.logEvent(VIEW_SONGS_LIST, eventBundle);
        }
    }

    /**
     * Both conditions must hold. The services check runs first, and the null check keeps calls
     * made before init from reaching a null instance.
     */
    private static boolean shouldLog() {
        return SystemUtil.hasGooglePlayServices() && firebaseAnalytics != null;
    }
}
