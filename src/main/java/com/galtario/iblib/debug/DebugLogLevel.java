package com.galtario.iblib.debug;

    /**
     * Severity of a log entry. Labels are written as the fourth field of each log file line and
     * matched on reload; an unknown label loads as null.
     */
    public enum DebugLogLevel {
        DEBUG(0x1, "DEBUG"),
        INFO(0x2, "INFO"),
        WARN(0x3, "WARN"),
        ERROR(0x4, "ERROR");

        private final int id;
        private final String label;

        public int getId() {
            return this.id;
        }
        public String getLabel() {
            return this.label;
        }

        public static DebugLogLevel getIdFromLabel(final String label) {
            for (DebugLogLevel enumLabel : DebugLogLevel.values()) {
                if (enumLabel.getLabel().equals(label)) {
                    return enumLabel;
                }
            }
            return null;
        }

        DebugLogLevel(int id, String label) {
            this.id = id;
            this.label = label;
        }
    }
