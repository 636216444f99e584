/*
 * Names the playlists table and its columns. THUMBS_UP_NAME holds the name "thumbsup" for the
 * thumbs-up playlist. SYSTEM resolves to the key "system_created", not "system".
 */
package com.galtario.iblib.database.table;

public class Playlist extends Table {
    public static final String NAME = "playlists";
    public static final String THUMBS_UP_NAME = "thumbsup";

    public enum Columns {
        NAME("name"),
        DESCRIPTION("description"),
        UID("uid"),
        TRACKS("tracks"),
        TYPE("type"),
        PUBLIC_ID("public_id"),
        ARTWORK_ID("artwork_id"),
        SYSTEM("system_created"),
        SORT("sort");

        private final String value;

        Columns(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return value;
        }
    }

}
