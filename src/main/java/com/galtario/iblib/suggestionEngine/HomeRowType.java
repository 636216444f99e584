package com.galtario.iblib.suggestionEngine;

/**
 * Kind of a home screen row, matched against the row_type string the home content server sends.
 */
public enum HomeRowType {
    TEXT("text"),
    TRACK("track"),
    CONTAINER("container"),
    BANNER("banner");

    private final String type;

    HomeRowType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
