/*
 * Holds one log entry: its data, category, level, tag and timestamp. The four-argument constructor
 * stamps the current time for new entries, while the five-argument one takes a date parsed back
 * from the log file. getData replaces null with "<null>" so callers can always turn it into text.
 * The label getters read the enums directly, so type and level must be non-null whenever an entry
 * is formatted.
 */
package com.galtario.iblib.debug;

import java.util.Date;

public class DebugLogItem {

    private Object data;
    private DebugLogItemType type;
    private DebugLogLevel level;
    private String tag;
    private Date date;

    public Object getData() {
        return this.data == null ? "<null>" : this.data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public DebugLogLevel getLevel() {
        return this.level;
    }

    public DebugLogItemType getType() {
        return this.type;
    }

    public String getTypeLabel() {
        return this.type.getLabel();
    }

    public String getLevelLabel() {
        return this.level.getLabel();
    }

    public String getTag() {
        return this.tag;
    }

    public Date getDate() {
        return this.date;
    }

    public DebugLogItem(Object data, DebugLogItemType type, DebugLogLevel level, String tag) {
        this.data = data;
        this.type = type;
        this.level = level;
        this.tag = tag;
        this.date = new Date();
    }

    public DebugLogItem(Date date, Object data, DebugLogItemType type, DebugLogLevel level, String tag) {
        this.data = data;
        this.type = type;
        this.level = level;
        this.tag = tag;
        this.date = date;
    }
}
