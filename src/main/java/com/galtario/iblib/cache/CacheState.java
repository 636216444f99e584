package com.galtario.iblib.cache;

public enum CacheState {

    NOT_CACHED,

    CACHED,

    QUEUED,

    DOWNLOADING,

    // the download-animation steps of controls.CacheCloud
    STARTING, PROGRESS_1, PROGRESS_2, PROGRESS_3, PROGRESS_4, PROGRESS_5, PROGRESS_6;

    /**
     * Returns a CacheState from a percent complete of download. -1 is QUEUED.
     */
    public static CacheState getByPercent(float percent) {
        if (percent < 0) {
            return QUEUED;
        }
        // Exact float comparison: only exactly 100 gives CACHED, and values above 100 give
        // DOWNLOADING.
        if (percent == 100) {
            return CACHED;
        }
        return DOWNLOADING;
    }
}
