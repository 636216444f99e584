/*
 * Sync mode choices with integer ids; getFromId maps an id back to its constant and returns null
 * for anything other than 0, 1 or 2.
 */
package com.galtario.iblib.types;

public enum SyncMode {


    NONE(0), PLAYLISTS(1), ALL(2);

    private final int id;

    public int getId() {
        return id;
    }

    private SyncMode(int id) {
        this.id = id;
    }

    public static SyncMode getFromId(int id)
    {
        for(SyncMode syncMode : SyncMode.values())
        {
            if(syncMode.getId() == id)
            {
                return syncMode;
            }
        }
        return null;
    }
}
