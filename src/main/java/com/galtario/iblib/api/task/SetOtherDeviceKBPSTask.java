/*
 * Sends a bitrate string to setOtherDevicesKBPS after the OAuth token check, and reports success
 * and the server message to the listener; nothing is stored locally.
 */
package com.galtario.iblib.api.task;

import com.galtario.iblib.Application;
import com.galtario.iblib.api.response.SimpleResponse;
import com.galtario.iblib.oAuth.OAuth;
import com.galtario.iblib.util.AsyncExecutor;

public class SetOtherDeviceKBPSTask extends AsyncExecutor {
	private final String bitrate;
	private final SetOtherDeviceKBPSTaskListener listener;
	private SimpleResponse simpleResponse;

	public SetOtherDeviceKBPSTask(String bitrate, SetOtherDeviceKBPSTaskListener listener) {
		this.bitrate = bitrate;
		this.listener = listener;
	}

    @Override
    public void doInBackground() {
		OAuth.validateTokenOrRefresh();
		simpleResponse = Application.api().setOtherDevicesKBPS(bitrate);
	}

	@Override
	public void onPostExecute() {
		super.onPostExecute();
		if (listener != null) {
			// An empty string when no response arrived, so a call with no reply reaches the
			// listener as false with "".
			String msg = "";
			if (simpleResponse != null) {
				msg = simpleResponse.getMessage();
			}
			listener.onComplete(simpleResponse != null && simpleResponse.isSuccess(), msg);
		}
	}

    public interface SetOtherDeviceKBPSTaskListener {
		void onComplete(boolean success, String message);
	}
}
