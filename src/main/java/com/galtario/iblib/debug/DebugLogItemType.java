/*
 * Lists the entry categories, each with a numeric id and the label written into the log file.
 * getIdFromLabel maps a label back by exact, case-sensitive match and returns null when none
 * matches. PAYMENT is labelled "BILL", so only "BILL" finds it.
 */
package com.galtario.iblib.debug;

    public enum DebugLogItemType {
        GENERAL(0x1, "GENERAL"),
        NETWORK(0x2, "NETWORK"),
        DEVICE(0x3, "DEVICE"),
        UI(0x4, "UI"),
        DB(0x5, "DB"),
        PLAYER(0x6, "PLAYER"),
        PQ(0x7, "PQ"),
        PAYMENT(0x8, "BILL");

        private final int id;
        private final String label;

        public int getId() {
            return this.id;
        }
        public String getLabel() {
            return this.label;
        }

        public static DebugLogItemType getIdFromLabel(final String label) {
            for (DebugLogItemType enumLabel : DebugLogItemType.values()) {
                if (enumLabel.getLabel().equals(label)) {
                    return enumLabel;
                }
            }
            return null;
        }

        DebugLogItemType(int id, String label) {
            this.id = id;
            this.label = label;
        }
    }
