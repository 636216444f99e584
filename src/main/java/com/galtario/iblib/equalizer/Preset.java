package com.galtario.iblib.equalizer;

import com.google.gson.Gson;
import com.galtario.iblib.Application;

/**
 * The stock equalizer presets, looked up by id. The id is what the preferences store as the
 * current preset; FLAT (2) is the default. CUSTOM only marks the slot of the user's own curve,
 * which is saved separately and read back by loadCustom.
 */
public abstract class Preset {

    public static final int CUSTOM = 0;
    public static final int FLAT = 2;

    /**
     * Band 0 is the pre-amp, then ten channels from 32 Hz to 16 kHz.
     */
    public static final float[] FREQUENCIES = {0f, 32f, 64f, 125f, 250f, 500f, 1000f, 2000f, 4000f, 8000f, 16000f};

    private static final PresetBase[] PRESETS = {
            new PresetBase(CUSTOM, "Custom", FREQUENCIES, new float[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}),
            new PresetBase(1, "Bass Boost", FREQUENCIES, new float[]{0, 6, 5, 4, 2, 0, 0, 0, 0, 0, 0}),
            new PresetBase(FLAT, "Flat", FREQUENCIES, new float[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}),
            new PresetBase(3, "Treble Boost", FREQUENCIES, new float[]{0, 0, 0, 0, 0, 0, 1, 2, 4, 5, 6}),
            new PresetBase(4, "Vocal", FREQUENCIES, new float[]{0, -2, -2, -1, 1, 3, 4, 3, 1, 0, -1}),
            new PresetBase(5, "Rock", FREQUENCIES, new float[]{0, 4, 3, 2, 0, -1, -1, 1, 2, 3, 4}),
            new PresetBase(6, "Pop", FREQUENCIES, new float[]{0, -1, 0, 2, 3, 4, 3, 2, 0, -1, -1}),
            new PresetBase(7, "Classical", FREQUENCIES, new float[]{0, 4, 3, 2, 1, 0, 0, 0, 1, 2, 3}),
    };

    /**
     * An unknown id gives the FLAT preset.
     */
    public static PresetBase getPreset(int id) {
        for (PresetBase preset : PRESETS) {
            if (preset.getId() == id) {
                return preset;
            }
        }
        return getPreset(FLAT);
    }

    /**
     * All presets in list order; the custom slot holds the user's saved curve.
     */
    public static PresetBase[] getPresets() {
        PresetBase[] presets = PRESETS.clone();
        for (int i = 0; i < presets.length; i++) {
            if (presets[i].getId() == CUSTOM) {
                presets[i] = loadCustom();
            }
        }
        return presets;
    }

    /**
     * The user's curve as saved in the preferences, or a flat custom curve when none is saved.
     */
    public static PresetBase loadCustom() {
        String json = Application.preferences().getEQCustom();
        if (json == null || json.isEmpty()) {
            return generateCustom(getPreset(FLAT).getDbs());
        }
        return new Gson().fromJson(json, PresetBase.class);
    }

    public static PresetBase generateCustom(float[] dbs) {
        return new PresetBase(CUSTOM, getPreset(CUSTOM).getName(), FREQUENCIES, dbs);
    }
}
