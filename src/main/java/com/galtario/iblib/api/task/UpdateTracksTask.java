/*
 * Sends one array of UpdateTrack records to the API in the background, passes the response to
 * Api.updateFromResponse, and returns true only for a non-null successful response, which
 * subclasses can read.
 */
package com.galtario.iblib.api.task;

import android.os.AsyncTask;

import com.galtario.iblib.Application;
import com.galtario.iblib.api.Api;
import com.galtario.iblib.api.model.UpdateTrack;
import com.galtario.iblib.api.response.SimpleResponse;

public class UpdateTracksTask extends AsyncTask<UpdateTrack[], Void, Boolean>
{
    protected SimpleResponse response;

    @Override
    protected Boolean doInBackground(UpdateTrack[]... data)
    {
        Api api = Application.api();

        response = api.updateTracks(data[0]);
        Api.updateFromResponse(response);

        return response == null ? false : response.isSuccess();
    }
}
