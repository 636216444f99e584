/*
 * Lists the playback rate choices. Each has an id equal to its ordinal, a rate value and a label
 * resource id; HLS uses rate 1 and KBPS_ORIGINAL uses 0. Lookups by rate return 0 for any
 * unmatched rate, so 160 gives 0, the same id as HLS.
 */
package com.galtario.iblib.types;

import com.galtario.iblib.R;

public enum PlaybackRate {
    HLS(0, 1, R.string.ib_kbps_auto),
    KBPS_96(1, 96, R.string.ib_kbps_96),
    KBPS_128(2, 128, R.string.ib_kbps_128),
    KBPS_192(3, 192, R.string.ib_kbps_192),
    KBPS_256(4, 256, R.string.ib_kbps_256),
    KBPS_320(5, 320, R.string.ib_kbps_320),
    KBPS_ORIGINAL(6, 0, R.string.ib_kbps_original);

    /**
     * KBPS_128 has id 2 and rate 128.
     */
    public static final PlaybackRate DEFAULT_RATE = PlaybackRate.KBPS_128;

    private final int id;
    private final int rate;
    private final int labelResourceId;

    public int getId() {
        return id;
    }

    public int getRate() {
        return rate;
    }

    public int getLabelResourceId() {
        return labelResourceId;
    }

    PlaybackRate(int id, int rate, int labelResourceId) {
        this.id = id;
        this.rate = rate;
        this.labelResourceId = labelResourceId;
    }

    public static PlaybackRate getRateById(int id) {
        // Indexes values() directly, so ids 0 to 6 work and any other id throws
        // ArrayIndexOutOfBoundsException.
        return PlaybackRate.values()[id];
    }

    static public int getIdByRate(int rate) {
        for (int i = 0; i < PlaybackRate.values().length; i++) {
            if (PlaybackRate.values()[i].getRate() == rate) {
                return PlaybackRate.values()[i].id;
            }
        }
        // An unmatched rate returns 0, which is also HLS's id, so callers cannot tell the two
        // apart.
        return 0;
    }

    /**
     * Every id equals its ordinal, so this returns the same result as getIdByRate.
     */
    static public int getIndexByRate(int rate) {
        for (int i = 0; i < PlaybackRate.values().length; i++) {
            if (PlaybackRate.values()[i].getRate() == rate) {
                return PlaybackRate.values()[i].ordinal();
            }
        }
        return 0;
    }
}
