/*
 * Sort keys for a view, stored in ViewSortPreference beside a separate direction.
 */
package com.galtario.iblib.types;

import java.io.Serializable;

public enum ViewSortType implements Serializable {
    DEFAULT, ALBUM_TRACK_NUMBER, ARTIST_TRACK_NAME, TRACK_NAME, ALBUM_NAME, RATING, PLAYS, LENGTH, YEAR, GENRE, SHUFFLE, COMPOSER
}
