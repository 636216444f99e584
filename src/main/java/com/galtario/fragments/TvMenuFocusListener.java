package com.galtario.fragments;

import android.view.View;

import com.galtario.TVUtil;

/**
 * Passes focus changes of dialog buttons to the TV menu button focus handling.
 */
public final class TvMenuFocusListener implements View.OnFocusChangeListener {
    @Override
    public final void onFocusChange(View view, boolean hasFocus) {
        // Every focus change, gained or lost, is forwarded to TVUtil unchanged.
        TVUtil.handleMenuButtonFocus(view, hasFocus);
    }
}
