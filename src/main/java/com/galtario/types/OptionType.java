/*
 * Fixed catalogue of menu actions, each pairing an Android string resource ID for its title with
 * an optional drawable resource ID for its icon, both set at construction and read through the two
 * getters. Constants are grouped by the screens named in the group comments, and the random-play
 * entries and sort sub-items carry no icon. Titles and icons are not unique across constants, so a
 * constant cannot be recovered from its resources; only the constant itself identifies the action.
 */
package com.galtario.types;

import com.galtario.R;

/**
 * Declaration order fixes each constant's ordinal() and the order values() returns, so inserting
 * or moving a constant shifts those for every constant after it; renaming one changes the string
 * that name() gives and valueOf() accepts.
 */
public enum OptionType {
    // Default
    PLAY(R.string.ib_play, R.drawable.i_play),
    TRASH(R.string.ib_option_trash_tracks, R.drawable.i_trash),
    // JB
    REPLACE_QUEUE(R.string.ib_option_play_now, R.drawable.i_play),
    ADD_TO_PLAYLIST(R.string.ib_option_add_to_playlist, R.drawable.i_playlist),
    ADD_PQ_TO_PLAYLIST(R.string.ib_option_add_pq_to_playlist, R.drawable.i_playlist),
    REMOVE_FROM_PLAYLIST(R.string.ib_option_remove_from_playlist, R.drawable.i_playlist_remove),
    ADD_TO_QUEUE(R.string.ib_append_play_queue, R.drawable.i_append_play_queue),
    PLAY_NEXT(R.string.ib_option_play_next, R.drawable.i_add_up_next),
    /**
     * A null icon is passed for this and the other random-play entries below, so getIcon() returns
     * null for them and callers must check before unboxing to int.
     */
    ADD_RANDOM_TRACKS(R.string.ib_shuffle_500, null),
    ADD_RANDOM_ALL_TRACKS(R.string.ib_random_all, null),
    ADD_RANDOM_ALBUM(R.string.ib_random_album, null),
    ADD_RANDOM_ALBUM_ARTIST(R.string.ib_random_album_artist, null),
    ADD_RANDOM_TRACK_ARTIST(R.string.ib_random_track_artist, null),
    ADD_RANDOM_PLAYLIST(R.string.ib_random_playlist, null),
    ADD_RANDOM_GENRE(R.string.ib_random_genre, null),
    ADD_RANDOM_FOLDER(R.string.ib_random_folder, null),
    ADD_RANDOM_RELEASE_YEAR(R.string.ib_random_release_year, null),
    ADD_RANDOM_DATE_UPLOADED(R.string.ib_random_date_uploaded, null),
    ADD_RANDOM_TAG(R.string.ib_random_tag, null),
    REMOVE_FROM_QUEUE(R.string.ib_option_remove_from_queue, R.drawable.i_close),
    CLEAR_JUKEBOX(R.string.ib_option_clear_jukebox, R.drawable.i_close),
    CREATE_PLAYLIST_FROM_TRACK(R.string.ib_option_create_playlist_from_track, R.drawable.i_create_playlist),
    TOGGLE_SHUFFLE(R.string.ib_play, R.drawable.i_shuffle),
    TOGGLE_REPEAT(R.string.ib_play, R.drawable.i_repeat),
    // TB
    RESTORE_TRACKS(R.string.ib_option_restore_tracks, R.drawable.i_restore),
    // PL
    REORDER_PLAYLIST_TRACKS(R.string.ib_option_reorder_tracks, R.drawable.i_reorder),
    // TB
    EMPTY_TRASH(R.string.ib_option_empty_trash, R.drawable.i_trash),
    // PL
    RENAME_PLAYLIST(R.string.ib_option_rename_playlist, R.drawable.i_edit),
    CLEAR_PLAYLIST(R.string.ib_option_clear_playlist, R.drawable.i_playlist_remove),
    DELETE_PLAYLIST(R.string.ib_option_delete_playlist, R.drawable.i_close),
    // Tracks view
    EDIT_TRACK(R.string.ib_option_edit_tracks, R.drawable.i_edit),
    // Downloads
    CLEAR_DOWNLOADED_TRACKS(R.string.ib_option_clear_downloaded_tracks, R.drawable.i_close),
    DOWNLOAD_ALL_TRACKS(R.string.ib_option_download_all_tracks, R.drawable.i_download_cloud),
    UNCACHE_DOWNLOAD_TRACK(R.string.ib_option_clear_download_track, R.drawable.i_close),
    DOWNLOAD_TRACK(R.string.ib_option_download_track, R.drawable.i_download_cloud),
    // Container
    UNCACHE_CONTAINER(R.string.ib_option_remove_tracks_from_device, R.drawable.i_close),
    // Sort menu
    SORT_VIEW(R.string.ib_option_sort_view, R.drawable.i_sort),
    // Sort menu (sub items)
    SORT_VIEW_DEFAULT(R.string.ib_option_sort_view_default, null),
    /**
     * Like SORT_VIEW_DEFAULT above, every sort sub-item through SORT_VIEW_SHUFFLE has no icon,
     * while the parent SORT_VIEW entry has one.
     */
    SORT_VIEW_ALBUM_TRACK_NUMBER(R.string.ib_option_sort_view_album_track_number, null),
    SORT_VIEW_ARTIST_TRACK_NAME(R.string.ib_option_sort_view_artist_name, null),
    SORT_VIEW_TRACK_NAME(R.string.ib_option_sort_view_track_title, null),
    SORT_VIEW_ALBUM_NAME(R.string.ib_option_sort_view_album_name, null),
    SORT_VIEW_RATING(R.string.ib_option_sort_view_rating, null),
    SORT_VIEW_PLAYS(R.string.ib_option_sort_view_plays, null),
    SORT_VIEW_LENGTH(R.string.ib_option_sort_view_length, null),
    SORT_VIEW_YEAR(R.string.ib_option_sort_view_year, null),
    SORT_VIEW_GENRE(R.string.ib_option_sort_view_genre, null),
    SORT_VIEW_SHUFFLE(R.string.ib_option_sort_view_shuffle, null),
    SHOW_TRACKS(R.string.ib_collapse_show_tracks, R.drawable.i_track),
    HIDE_TRACKS(R.string.ib_collapse_hide_tracks, R.drawable.i_track),
    SHUFFLE_PLAY(R.string.ib_shuffle_mode, R.drawable.i_shuffle),
    EDIT_TAGS(R.string.ib_edit_tags, R.drawable.i_tag),
    EDIT_ALL_TAGS(R.string.ib_edit_all_tags, R.drawable.i_tag),
    DELETE_TAG(R.string.ib_delete_tag, R.drawable.i_close),
    HIDE_TAG(R.string.ib_hide_tag, R.drawable.i_tag),
    SHOW_TAG(R.string.ib_show_tag, R.drawable.i_tag),
    // Share
    SHARING_OPTIONS(R.string.ib_sharing_options, R.drawable.i_globe),
    // Artwork
    CHANGE_ARTWORK(R.string.ib_change_artwork, R.drawable.i_artwork),
    THUMB_RATING(R.string.ib_play, R.drawable.i_play),
    // Go to artist / album
    GO_TO_ARTIST(R.string.ib_go_to_artist, R.drawable.i_artist),
    /**
     * Shares both title and icon with GO_TO_ARTIST, so the two look identical in a menu and only
     * the constant tells them apart.
     */
    GO_TO_ALBUM_ARTIST(R.string.ib_go_to_artist, R.drawable.i_artist),
    GO_TO_ALBUM(R.string.ib_go_to_album, R.drawable.i_album),
    // JB
    ENABLE_PQ_REORDERING(R.string.ib_enable_reordering, R.drawable.i_reorder),
    DISABLE_PQ_REORDERING(R.string.ib_disable_reordering, R.drawable.i_reorder),
    // Add to/remove from folder
    ADD_TO_FOLDER(R.string.ib_add_to_folder, R.drawable.i_plus),
    REMOVE_FROM_FOLDER(R.string.ib_remove_from_folder, R.drawable.i_close),
    CREATE_NEW_PLAYLIST(R.string.ib_create_new_playlist, R.drawable.i_create_playlist),
    CREATE_NEW_PLAYLIST_FOLDER(R.string.ib_create_new_playlist_folder, R.drawable.i_folder),
    PIN_PLAYLIST_TO_HOME(R.string.ib_pin_to_home_screen, R.drawable.i_add_to_home),

    //random play
    SHOW_RANDOM_OPTIONS(R.string.ib_random_play, R.drawable.i_play_queue),

    PLAY_SIMILAR_TRACKS(R.string.ib_option_play_similar_tracks, R.drawable.i_create_playlist),

    // Reorder playlists
    REORDER_PLAYLISTS(R.string.ib_option_reorder_playlists, R.drawable.i_create_playlist),
    // Reset playlist order
    RESET_PLAYLIST_ORDER(R.string.ib_option_reset_playlists, R.drawable.i_groupsort_asc),
    // FSP options
    FSP_OPTIONS(R.string.ib_option_fsp_options, R.drawable.i_edit),

    EXPORT_TRACK(R.string.ib_option_export_track, R.drawable.i_download_cloud),

    // Multi select
    MULTI_SELECT_OPTION_START_SELECTING(R.string.ib_option_enable_multi_select, R.drawable.i_check_box_checked),
    /**
     * Each multi-select entry reuses the title and icon resources of a single-item action (this
     * one matches PLAY), so the MULTI_SELECT_OPTION_ prefix is what separates the two cases.
     */
    MULTI_SELECT_OPTION_PLAY(R.string.ib_play, R.drawable.i_play),
    MULTI_SELECT_OPTION_SHUFFLE_PLAY(R.string.ib_shuffle_mode, R.drawable.i_shuffle),
    MULTI_SELECT_OPTION_PLAY_NEXT(R.string.ib_option_play_next, R.drawable.i_add_up_next),
    MULTI_SELECT_OPTION_ADD_TO_QUEUE(R.string.ib_append_play_queue, R.drawable.i_append_play_queue),
    /**
     * Uses the same title and icon as DOWNLOAD_ALL_TRACKS, and the export entry below likewise
     * matches EXPORT_TRACK.
     */
    MULTI_SELECT_OPTION_DOWNLOAD_TRACKS(R.string.ib_option_download_all_tracks, R.drawable.i_download_cloud),
    MULTI_SELECT_OPTION_EXPORT_TRACKS(R.string.ib_option_export_track, R.drawable.i_download_cloud),
    MULTI_SELECT_OPTION_STOP_SELECTING(R.string.ib_option_disable_multi_select, R.drawable.i_check_box_checked),
    MULTI_SELECT_OPTION_ADD_TO_PLAYLIST(R.string.ib_option_add_to_playlist, R.drawable.i_playlist),
    MULTI_SELECT_OPTION_EDIT_TAGS(R.string.ib_edit_tags, R.drawable.i_tag),
    MULTI_SELECT_OPTION_TRASH(R.string.ib_option_trash_tracks, R.drawable.i_trash),
    MULTI_SELECT_OPTION_REMOVE_FROM_QUEUE(R.string.ib_option_remove_from_queue, R.drawable.i_playlist_remove),
    MULTI_SELECT_OPTION_REMOVE_FROM_PLAYLIST(R.string.ib_option_remove_from_playlist, R.drawable.i_playlist_remove),
    MULTI_SELECT_OPTION_REMOVE_FROM_SELECTED_TYPE(R.string.ib_option_remove_from_queue, R.drawable.i_close);

    /**
     * String resource ID for the title; it is a primitive, so every constant must supply one.
     */
    private final int title;
    /**
     * Drawable resource ID for the icon, boxed so that null can mean no icon.
     */
    private final Integer icon;

    public int getTitle() {
        return title;
    }

    /**
     * Returns null for icon-less constants such as the sort sub-items; assigning the result to an
     * int throws NullPointerException in that case.
     */
    public Integer getIcon() {
        return icon;
    }

    /**
     * Enum constructors run once per constant when the class loads; the R.drawable ints are
     * autoboxed to Integer here, while a literal null stays null.
     */
    OptionType(int title, Integer icon) {
        this.title = title;
        this.icon = icon;
    }
}
