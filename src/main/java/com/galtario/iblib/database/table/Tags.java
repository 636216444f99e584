package com.galtario.iblib.database.table;

/**
 * Names the tags table and its columns. Unlike the other descriptors, this class does not extend
 * Table.
 */
public class Tags {
    public static final String NAME = "tags";

    public enum Columns {
        NAME("name"),
        TRACKS("tracks"),
        ARCHIVED("archived");

        private final String value;

        Columns(String value) {
            this.value = value;
        }

        @Override
        public String toString() {return value;}
    }

}
