/*
 * Callback for moving a list item from one position to another.
 */
package com.galtario.adapters;

public interface ItemTouchHelperAdapter {
    void onItemMove(int fromPosition, int toPosition);
}
