/*
 * Maps network modes to integer ids 0 to 3. getFromId turns an id back into a mode and returns
 * NONE for any unknown id, such as 7 or -1, instead of failing.
 */
package com.galtario.iblib.types;

public enum NetworkMode {
    WIFI_AND_CELL(0),
    CELL(1),
    WIFI(2),
    NONE(3);

    private final int id;

    public int getId() {
        return id;
    }

    NetworkMode(int id) {
        this.id = id;
    }

    public static NetworkMode getFromId (int id) {
        for (NetworkMode mode: NetworkMode.values()) {
            if(mode.getId() == id) {
                return mode;
            }
        }
        return NetworkMode.NONE;
    }
}
