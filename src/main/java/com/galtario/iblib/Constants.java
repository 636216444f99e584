/*
 * Shared numeric constants, whose units and meaning are set by the code that reads them.
 */
package com.galtario.iblib;

public class Constants {
    public final static int MIN_COUNT_FOR_SCROLLER = 100;
    public final static int PREV_REPEAT_DELAY = 5;
    public final static long IDLE_DELAY = 3600000;
    public final static int AUTO_UPDATE_MAX_SIZE = 250000;
}
