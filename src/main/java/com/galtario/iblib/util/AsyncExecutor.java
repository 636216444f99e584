/*
 * Runs doInBackground on a new worker thread, then posts onPostExecute to the main looper's
 * handler. Subclasses override the empty hooks; cancel interrupts the worker, drops pending posts
 * and sets a flag that is never reset.
 */
package com.galtario.iblib.util;

import android.os.Handler;
import android.os.Looper;

public class AsyncExecutor {
    protected final Handler handler = new Handler(Looper.getMainLooper());
    protected Thread thread;
    protected volatile boolean cancelled = false;

    public void execute() {
        thread = new Thread(()-> {
            doInBackground();
            handler.post(()->{
                // Checked on the main thread, so a cancel that lands after the work ends but
                // before this task runs still skips onPostExecute.
                if (!cancelled) {
                    onPostExecute();
                }
            });
        });
        thread.start();
    }

    public void doInBackground() {}

    public void onPostExecute() {
        this.thread = null;
        // An override that skips super loses this cleanup.
        handler.removeCallbacksAndMessages(null);
    }

    public void onProgressUpdate(String progress) {    }

    public void cancel() {
        if (this.thread != null) {
            this.thread.interrupt();
            this.thread = null;
            handler.removeCallbacksAndMessages(null);
        }
        this.cancelled = true;
        onCancelled();
    }

    public void onCancelled() {}

    public boolean isCancelled() {
        return this.cancelled;
    }
}
