/*
 * Callback interface with one method that receives a boolean keyboard visibility flag.
 */
package com.galtario;

public interface OnKeyboardVisibilityListener {
    void onKeyboardVisibilityChanged(boolean visible);
}
