/*
 * Names the trash table. ProviderHelper.hasTrash reads row "0" of this table by the same name.
 */
package com.galtario.iblib.database.table;

public class Trash extends Table {
    public static final String NAME = "trash";

    public enum Columns {
        NAME("name"),
        TRACKS("tracks");

        private final String value;

        Columns(String value) {
            this.value = value;
        }

        @Override
        public String toString() {return value;}
    }

}
