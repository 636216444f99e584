/*
 * Enumerates three queue add modes that carry no extra data.
 */
package com.galtario.iblib.queue;

public enum QueueAddMode {
    PLAY,
    PLAY_NEXT,
    APPEND,
}
