/*
 * Maps a value's runtime type to a small int code: STRING, INTEGER or BOOLEAN for exactly those
 * wrapper types, -1 for null and -2 for anything else; updateFromResponse switches on it.
 */
package com.galtario.iblib.api;

final class ValueTypeMatcher {
    public static final int STRING = 0;
    public static final int INTEGER = 1;
    public static final int BOOLEAN = 2;

    public static int matchType(Object val) {
        switch (val) {
            case null -> {
                return -1;
            }
            case String s -> {
                return STRING;
            }
            case Integer i -> {
                return INTEGER;
            }
            case Boolean b -> {
                return BOOLEAN;
            }
            default -> {
                return -2;
            }
        }
    }
}
