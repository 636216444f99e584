/*
 * Three settings for hiding played queue items, each with a numeric id; isHidden reports true when
 * the repeat preference equals RepeatState.NONE's id.
 */
package com.galtario.iblib.queue;

import com.galtario.iblib.Application;

public enum HidePlayedState {
    AUTO(0),
    ALWAYS(1),
    NEVER(2);

    int id;

    HidePlayedState(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public static boolean isHidden() {
        return Application.preferences().getPlayerRepeat().equals(RepeatState.NONE.getId());
    }
}
