/*
 * Creates a home audio player through the API from two string values in the background, passes the
 * response to Api.updateFromResponse, and keeps it for reading through getResponse.
 */
package com.galtario.iblib.api.task;

import android.os.AsyncTask;

import com.galtario.iblib.Application;
import com.galtario.iblib.api.Api;
import com.galtario.iblib.api.response.CreateHomeAudioPlayerResponse;

public class CreateHomeAudioPlayerTask extends AsyncTask<String, Void, Boolean> {

    CreateHomeAudioPlayerResponse response;

    public CreateHomeAudioPlayerResponse getResponse() {
        return response;
    }

    @Override
    protected Boolean doInBackground(String... values) {

        Api api = Application.api();

        response = api.createHomeAudioPlayer(values[0], values[1]);
        Api.updateFromResponse(response);

        return response == null ? false : response.isSuccess();
    }

}
