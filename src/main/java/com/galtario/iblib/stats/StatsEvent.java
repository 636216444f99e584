package com.galtario.iblib.stats;

/**
 * Possible events during telemetry
 *
 */
public enum StatsEvent
{
    /** Play event */
    PLAY,

    /* Skip event */
    SKIP,

    /** Fail event */
    FAIL
}
