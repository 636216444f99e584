package com.galtario.iblib.equalizer;

/**
 * One equalizer curve: eleven bands, where band 0 is the pre-amp (frequency 0) and bands 1 to 10
 * are the channel frequencies in Hz, each with a gain in dB (-12 to +12). The custom curve is
 * stored in the preferences as this class's Gson JSON.
 */
public class PresetBase {

    private final int id;
    private final String name;
    private final float[] channelFrequencies;
    private final float[] dbs;

    public PresetBase(int id, String name, float[] channelFrequencies, float[] dbs) {
        this.id = id;
        this.name = name;
        this.channelFrequencies = channelFrequencies;
        this.dbs = dbs;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public float[] getChannelFrequencies() {
        return channelFrequencies;
    }

    public float[] getDbs() {
        return dbs;
    }

    public float getDB(int i) {
        return dbs[i];
    }

    public float getFrequency(int i) {
        return channelFrequencies[i];
    }
}
