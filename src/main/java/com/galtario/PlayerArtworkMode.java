/*
 * Maps the stored player-artwork preference id to a mode: getCurrent compares it with each value's
 * id and falls back to BACKGROUND when none matches.
 */
package com.galtario;

import com.galtario.iblib.Application;

public enum PlayerArtworkMode {
    NONE(0, "None"),
    BACKGROUND(1, "Background"),
    THUMBNAIL(2, "Thumbnail");

    private int id;
    private String name;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    PlayerArtworkMode(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public static PlayerArtworkMode getCurrent() {
        int id = Application.preferences().getShowPlayerArtwork();
        for (PlayerArtworkMode mode : PlayerArtworkMode.values()) {
            if (mode.id == id) return mode;
        }
        // An unknown stored id, such as 7, yields BACKGROUND.
        return PlayerArtworkMode.BACKGROUND;
    }
}
