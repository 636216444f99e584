/*
 * Names the album_artist table, whose rows carry a name, rating and tracks plus both an artist_id
 * and an album_id column.
 */
package com.galtario.iblib.database.table;

public class Album_Artist extends Table {
    public static final String NAME = "album_artist";

    public enum Columns {
        NAME("name"),
        RATING("rating"),
        TRACKS("tracks"),

        ARTIST_ID("artist_id"),
        ALBUM_ID("album_id");

        private final String value;

        Columns(String value) {
            this.value = value;
        }

        @Override
        public String toString() {return value;}
    }

}
