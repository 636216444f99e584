/*
 * Pairs each player-screen option with a numeric id and a display label. The declaration order
 * here differs from the order FSPOptions stores and shows the options in.
 */
package com.galtario.iblib.types;

public enum FSPOptionType {

    NEXT(1, "Next"),
    PREVIOUS(2, "Previous"),
    REPEAT(3, "Repeat"),
    SHUFFLE(4, "Shuffle"),
    PLAYBACK_SPEED(5, "Playback Speed"),
    MY_DEVICES(6, "My Devices"),
    SHOW_PLAY_QUEUE(7, "Show Play Queue"),
    TRACK_RATING(8, "Track Rating"),
    FAST_FORWARD(9, "Fast Forward"),
    REWIND(10, "Rewind"),
    SHOW_BITRATE(11, "Show Bitrate"),
    VOLUME(12, "Volume"),
    EQ(13, "EQ"),
    FSP_CLOSE_CARET(14, "Close Arrow"),
    SCRUBBER(15, "Playback Position"),
    CAR_MODE(16, "Driving Mode"),
    SLEEP_TIMER(17, "Sleep Timer");

    /**
     * The ids run from 1 to 17 in declaration order, so each id equals its ordinal plus one.
     */
    final int id;
    final String label;

    FSPOptionType(int optionId, String optionTitle) {
        this.id = optionId;
        this.label = optionTitle;
    }

    public String getLabel() {
        return label;
    }
}
