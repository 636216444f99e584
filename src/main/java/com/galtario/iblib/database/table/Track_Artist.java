package com.galtario.iblib.database.table;

/**
 * Names the track_artist table, which has the same columns as the artists table plus an artist_id
 * column.
 */
public class Track_Artist extends Table {
    public static final String NAME = "track_artist";

    public enum Columns {
        NAME("name"),
        RATING("rating"),
        TRACKS("tracks"),

        ARTIST_ID("artist_id"),
        ARTWORK_ID("artwork_id"),
        ICATID("icatid"),
        TRASHED("trashed");

        private final String value;

        Columns(String value) {
            this.value = value;
        }

        @Override
        public String toString() {return value;}
    }

}
