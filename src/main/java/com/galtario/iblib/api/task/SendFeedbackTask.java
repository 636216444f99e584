/*
 * Sends two string values as feedback through the API in the background, passes the response to
 * Api.updateFromResponse, and returns true only for a non-null successful response.
 */
package com.galtario.iblib.api.task;

import android.os.AsyncTask;

import com.galtario.iblib.Application;
import com.galtario.iblib.api.Api;
import com.galtario.iblib.api.response.SimpleResponse;

public class SendFeedbackTask extends AsyncTask<String, Void, Boolean> {

    private SimpleResponse response;

    @Override
    protected Boolean doInBackground(String... values) {

        Api api = Application.api();

        response = api.sendFeedback(values[0], values[1]);
        Api.updateFromResponse(response);

        return response == null ? false : response.isSuccess();
    }

}
