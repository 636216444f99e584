/*
 * Background task that waits a fixed number of milliseconds and then notifies a listener, usable
 * to delay a reaction to input.
 */
package com.galtario;

import com.galtario.iblib.Application;
import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.util.AsyncExecutor;

public class UIInputDelayTask extends AsyncExecutor {

	public static final String TAG = UIInputDelayTask.class.getSimpleName();

	private final long delayMS;
	private final UIInputDelayListener listener;

	public UIInputDelayTask(long delayMS, UIInputDelayListener listener) {
		this.delayMS = delayMS;
		this.listener = listener;
	}

	@Override
	public void doInBackground() {
		// An interrupt is logged at INFO and swallowed, so the method returns normally whether or
		// not the full delay passed.
		try {
			Thread.sleep(this.delayMS);
		} catch (InterruptedException e) {
			Application.log().addGeneral(TAG, "Delay Interrupted", DebugLogLevel.INFO);
		}
	}

	@Override
	public void onPostExecute() {
		super.onPostExecute();
		// A null listener is allowed; the task then only waits and notifies no one.
		if (this.listener != null) {
			this.listener.onCompleted();
		}
	}

	public interface UIInputDelayListener {
		void onCompleted();
	}
}
