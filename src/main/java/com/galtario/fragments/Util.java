package com.galtario.fragments;

import android.view.View;

/**
 * Shared helpers of the fragments.
 */
public final class Util {

    /**
     * Shows focus on a TV menu button, through the TV menu button focus handling.
     */
    public static final View.OnFocusChangeListener FOCUS_CHANGE_INDICATOR = new TvMenuFocusListener();

    private Util() {
    }
}
