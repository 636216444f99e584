package com.galtario.iblib.types;

/**
 * The buttons an OptionDialogFragment can show. An array of these travels in the dialog's
 * arguments as a Serializable, and the dialog reveals one button per entry in array order.
 */
public enum OptionDialogFragmentType {

    REPLACE_QUEUE,
    PLAY_NEXT,
    ADD_TO_QUEUE,
    REMOVE_FROM_QUEUE,
    PLAY,
    ADD_TO_PLAYLIST,
    REMOVE_FROM_PLAYLIST,
    RENAME_PLAYLIST,
    DELETE_PLAYLIST,
    CLEAR_PLAYLIST,
    CREATE_PLAYLIST_FROM_TRACK,
    TOGGLE_SHUFFLE,
    TOGGLE_REPEAT,
    CLEAR_JUKEBOX,
    RESTORE_TRACKS,
    REORDER_PLAYLIST_TRACKS,
    EMPTY_TRASH,
    TRASH,
    EDIT_TRACK,
    CHANGE_ARTWORK,
    SHARING_OPTIONS,
    HIDE_TAG,
    SHOW_TAG,
    DELETE_TAG,
    EDIT_TAGS,
    SHUFFLE_PLAY,
    CLEAR_DOWNLOADED_TRACKS,
    DOWNLOAD_ALL_TRACKS,
    UNCACHE_CONTAINER,
    ADD_RANDOM_TRACKS,
    SORT_VIEW,
    SORT_VIEW_ALBUM_TRACK_NUMBER,
    SORT_VIEW_ARTIST_TRACK_NAME,
    SORT_VIEW_TRACK_NAME,
    SORT_VIEW_RATING,
    SORT_VIEW_PLAYS,
    SORT_VIEW_GENRE,
    SORT_VIEW_LENGTH,
    SORT_VIEW_SHUFFLE,
    SORT_VIEW_YEAR,
    SHOW_TRACKS,
    HIDE_TRACKS,
    GO_TO_ALBUM,
    GO_TO_ARTIST,
    THUMB_RATING;
}
