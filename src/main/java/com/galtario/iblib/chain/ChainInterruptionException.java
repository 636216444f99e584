/*
 * Signals a cancelled chain; handleThrowable reports it as onCancelled, not as an error.
 */
package com.galtario.iblib.chain;

public class ChainInterruptionException extends Throwable {
    public ChainInterruptionException() {
        super();
    }
}
