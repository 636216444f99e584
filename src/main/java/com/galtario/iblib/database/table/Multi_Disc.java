/*
 * Names the multi_disc table. Its single column gets the key "has_multi_disc" from a no-argument
 * constructor.
 */
package com.galtario.iblib.database.table;

public class Multi_Disc extends Table {
    public static final String NAME = "multi_disc";

    public enum Columns {
        HAS_MULTI_DISC;

        private final String value;

        Columns() {
            this.value = "has_multi_disc";
        }

        @Override
        public String toString() {
            return value;
        }
    }
}
