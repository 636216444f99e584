/*
 * Turns the result of a background call into one of two listener callbacks on the main thread. A
 * non-null response whose isSuccess is true goes to onSuccess, and anything else goes to onFailure
 * with a message. Subclasses supply the work by overriding doInBackground.
 */
package com.galtario.iblib.api.task;

import android.os.AsyncTask;

import com.galtario.iblib.api.response.BaseResponse;

public class BaseTask extends AsyncTask<Object, Void, BaseResponse> {
    public interface BaseTaskListener {
        void onSuccess(BaseResponse response);
        void onFailure(String message);
    }

    private BaseTaskListener listener = null;

    /**
     * Package-private, so only code in this package can create instances; a null listener is
     * accepted and makes every outcome silent.
     */
    BaseTask(BaseTaskListener listener) {
        this.listener = listener;
    }

    private void success(BaseResponse response) {
        if (listener != null) {
            listener.onSuccess(response);
        }
    }

    private void failure(String message) {
        if (listener != null) {
            listener.onFailure(message);
        }
    }

    @Override
    protected void onPostExecute(BaseResponse response) {
        super.onPostExecute(response);

        if (response != null && response.isSuccess()) {
            success(response);
        } else {
            // A null response carries no message, so a fixed text is passed instead.
            if (response == null) {
                failure("No message for this failure");
            } else {
                failure(response.getMessage());
            }
        }
    }

    @Override
    protected BaseResponse doInBackground(Object... objects) {
        // Returning null sends every run of a task that does not override this to the fixed
        // failure message.
        return null;
    }
}
