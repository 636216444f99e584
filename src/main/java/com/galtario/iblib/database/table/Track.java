package com.galtario.iblib.database.table;

/**
 * Names the tracks table and lists its columns. Each column's toString returns its lower-case key,
 * which is the name the database maps to an array index.
 */
public class Track extends Table {
    public static final String NAME = "tracks";

    public enum Columns {
        GENRE ("genre"),
        TRASHED ("trashed"),
        TRACK ("track"),
		UPLOADED_ON ("uploaded_on"),
		UPLOADED_TIME ("uploaded_time"),
        FILE ("file"),
        UID ("uid"),
        PLAYS ("plays"),
        SIZE ("size"),
        ARTWORK_ID ("artwork_id"),
		ARTIST_ID ("artist_id"),
        ICATID ("icatid"),
        LENGTH ("length"),
        TITLE ("title"),
        PATH ("path"),
        RATING ("rating"),
        ALBUM_ID ("album_id"),
        ENID ("enid"),
        YEAR ("year"),
        TYPE ("type"),

        /**
         * REPLAY_GAIN resolves to "replay_gain".
         */
        REPLAY_GAIN ("replay_gain"),

        /**
         * The two additional-value columns use the keys "artists_additional" and
         * "genres_additional".
         */
        ARTIST_ADDITIONAL("artists_additional"),
        GENRES_ADDITIONAL("genres_additional");

        private final String value;

        Columns(String value) {
            this.value = value;
        }

        @Override
        public String toString() {return value;}
    }

}
