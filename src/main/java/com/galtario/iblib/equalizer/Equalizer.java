package com.galtario.iblib.equalizer;

import com.galtario.iblib.Application;

/**
 * Applies equalizer changes to the player, which passes them on to the native audio engine.
 */
public class Equalizer {

    /**
     * Sets every band at once; band 0 is the pre-amp.
     */
    public void setEqualizer(float[] frequencies, float[] dbs) {
        Application.player().setEqualizer(frequencies, dbs);
    }

    public void setEqualizerChannel(int channel, float db) {
        Application.player().setEqualizerChannel(channel, db);
    }

    public void setPreamp(float db) {
        Application.player().setPreamp(db);
    }
}
