/*
 * Base class for the chains. It gives each chain its own four-thread executor for background work,
 * a lazily made main-looper Handler for delivering callbacks, and a cancel flag that subclasses
 * poll. getChainException reduces failures from futures to either a ChainException or a
 * ChainInterruptionException. handleThrowable then sends the first to onException and the second
 * to onCancelled.
 */
package com.galtario.iblib.chain;

import android.os.Handler;
import android.os.Looper;

import com.galtario.iblib.Application;
import com.galtario.iblib.api.response.BaseResponse;
import com.galtario.iblib.debug.DebugLogLevel;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Chain {
    protected final ChainListener listener;
    ExecutorService executor = Executors.newFixedThreadPool(4);

    public static final String TAG = "Chain";

    private Handler handler = null;

    /**
     * volatile, so a cancel() from the main thread is seen by a loop running on an executor
     * thread.
     */
    protected volatile boolean isCancelled = false;

    public Chain(ChainListener listener) {
        this.listener = listener;
    }

    public boolean isCancelled() {
        return isCancelled;
    }

    public void cancel() {
        isCancelled = true;
    }

    /**
     * Example: a CompletionException wrapping a RuntimeException wrapping a ChainException returns
     * that ChainException. If no chain exception is in the cause chain, the outer throwable's
     * message is wrapped in a new ChainException, and a null throwable gives the fixed
     * unknown-error message.
     */
    protected Object getChainException(Throwable e) {
        Throwable died = e;

        // Walk the cause chain looking for a chain specific exception
        while (died != null) {
            if (died instanceof ChainException || died instanceof ChainInterruptionException) {
                return died;
            }

            died = died.getCause();
        }

        if (e != null) {
            return new ChainException(TAG, e.getMessage());
        }

        return new ChainException(TAG, "Unknown error occurred");
    }

    /**
     * Returns the exception only when its type is AUTH_FAILURE, otherwise null; an interruption
     * never counts.
     */
    protected ChainException isThrowableAuthFailure(Throwable e) {
        Object ex = getChainException(e);

        if (ex instanceof ChainException) {
            ChainException chainException = (ChainException) ex;

            if (chainException.getType().equals(ChainException.Type.AUTH_FAILURE)) {
                return chainException;
            }
        }

        return null;
    }

    /**
     * The first failing check chooses the text. A response marked not authenticated yields text
     * that ChainException classifies as AUTH_FAILURE. If every check passes, the message is only
     * the prefix.
     */
    protected static ChainException getApiException(BaseResponse response) {
        StringBuilder message = new StringBuilder("Status request error: ");

        if (response == null) {
            message.append("NULL response ");
        } else if (!response.getAuthenticated()) {
            message.append("NOT AUTHENTICATED ");
        } else if (!response.isSuccess()) {
            message.append("REQUEST FAILURE ");
        } else if (response.isConnectionFailure()) {
            message.append("CONNECTION FAILURE ");
        }

        return new ChainException(TAG, message.toString());
    }

    protected void handleThrowable(Throwable e) {
        Object ex = getChainException(e);

        if (ex instanceof ChainInterruptionException) {
            postCancelled();
            return;
        }

        // The cast holds because getChainException returns only these two types.
        ChainException chainException = (ChainException) ex;

        postException(chainException);
    }

    protected void postException(ChainException exception) {
        Application.log().addGeneral(exception.getTag(), exception.toString(), DebugLogLevel.ERROR);

        // Unlike the other callbacks, this one runs on the calling thread instead of being posted.
        listener.onException(exception);
    }

    protected void postCancelled() {
        Application.log().addGeneral(TAG, "Cancelled", DebugLogLevel.INFO);

        post(listener::onCancelled);
    }

    private Handler getHandler() {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }

        return handler;
    }

    protected void post(Runnable runnable) {
        if (runnable == null) {
            return;
        }

        getHandler().post(runnable);
    }

    protected void postDelayed(Runnable runnable, Long milliseconds) {
        if (runnable == null) {
            return;
        }

        getHandler().postDelayed(runnable, milliseconds);
    }
}
