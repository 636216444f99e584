package com.galtario.fragments;

import android.view.View;

/**
 * Shared listeners for dialog and menu buttons.
 */
public final class MenuHelper {

    /**
     * On TV, passes focus changes of a dialog button to the TV menu button focus handling.
     */
    public static final View.OnFocusChangeListener tvOnFocusChangeListener = new TvMenuFocusListener();

    private MenuHelper() {
    }
}
