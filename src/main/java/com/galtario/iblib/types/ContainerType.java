/*
 * Lists the container kinds, each with a fixed numeric id and a string resource id for its display
 * name. The ids run from 1 to 15 in declaration order. They are separate from ordinal(), which
 * starts at 0, so code that maps numbers must use getId.
 */
package com.galtario.iblib.types;

import com.galtario.iblib.R;

// all container types <name>(<value>, <string reference id>)
public enum ContainerType {

    TRACK(            1, R.string.container_type_track ),
    ALBUM(            2, R.string.container_type_album ),
    ARTIST(           3, R.string.container_type_artist ),
    GENRE(            4, R.string.container_type_genre ),
    DATE_ADDED(       5, R.string.container_type_date_added ),
    PLAYLIST(         6, R.string.container_type_playlist ),
    JUKEBOX(          7, R.string.container_type_jukebox_queue ),
    ALBUM_ARTIST(     8, R.string.container_type_album_artist ),
    TAGS(             9, R.string.container_type_tag ),
    HOME(             10, R.string.container_type_home ),
    LIST_VIEW(        11, R.string.container_type_list_view ),
    RELEASE_YEAR(     12, R.string.container_type_release_year ),
    TRACK_LIST(       13, R.string.container_type_tracks),
    PLAYLIST_FOLDER(  14, R.string.container_type_playlist_folder),
    COMPOSER(         15, R.string.container_type_composer);

    /**
     * No reverse map from id to constant is kept here; finding a type by id means scanning
     * values().
     */
    private final int id;
    private final int textResourceId;

    public int getId() {
        return id;
    }

    public int getTextResourceId() {
        return textResourceId;
    }

    /**
     * Enum constructors run once per constant when the class loads, so id and textResourceId never
     * change afterwards.
     */
    ContainerType(int id, int textId) {
        this.id = id;
        this.textResourceId = textId;
    }
}
