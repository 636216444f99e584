/*
 * Callbacks every chain reports to: onException is required, onCancelled is optional.
 */
package com.galtario.iblib.chain;

public interface ChainListener {
    void onException(ChainException exception);

    default void onCancelled() {}
}
