/*
 * Shows a dialog saying playback was interrupted and reports the user's choice of Cancel, Retry or
 * show-only-downloaded to a listener. newInstance packs the raw message and track ids into the
 * fragment arguments. onCreate reads them back, classifies the message by substring and swaps it
 * for a localized string, and onCreateView wires the buttons and shows that string. Because the
 * message field is overwritten, Retry reads the raw text from the arguments again. For a "File is
 * too short" message it drops the first track from the cache and saves the cache before notifying
 * the listener.
 */
package com.galtario.fragments;

import android.app.DialogFragment;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.galtario.BroadcastApplication;
import com.galtario.R;
import com.galtario.iblib.Application;
import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.util.LongUtil;

public class PlaybackInterruptionDialog extends DialogFragment
{
	public static final String BUNDLE_MESSAGE = "BUNDLE_MESSAGE";
	public static final String BUNDLE_TRACKS = "BUNDLE_TRACKS";
	public static final String BUNDLE_TYPE_ID = "BUNDLE_TYPE_ID";

	public static final String TAG = "PlaybackInterruptionDialog";
	private PlaybackInterruptionListener listener;

	int typeId;
	String message;
	long[] tracks;
	View view;

	Button cancelButton;
	Button okButton;
	Button showOnlyDownloadedButton;

	TextView headerTextView;
	TextView messageTextView;

	/**
	 * Set a listener
	 * @param listener listener
	 */
	public void setListener(PlaybackInterruptionListener listener)
	{
		this.listener = listener;
	}

	/**
	 * Create a new instance
	 * @param message A pre-built message
	 * @param tracks the tracks involved in the interruption
	 * @return PlaybackInterruptionDialog
	 */
	public static PlaybackInterruptionDialog newInstance(String message, Long[] tracks)
	{
		PlaybackInterruptionDialog dialog = new PlaybackInterruptionDialog();
		Bundle args = new Bundle();
		args.putString(BUNDLE_MESSAGE, message);
		// The boxed Long[] is converted to a primitive long[] because that is the array type
		// Bundle stores.
		args.putLongArray(BUNDLE_TRACKS, LongUtil.toPrimitive(tracks));
		dialog.setArguments(args);
		return dialog;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Relies on the arguments set by newInstance, and the message must be non-null or the
		// contains checks below throw.
		message = getArguments().getString(BUNDLE_MESSAGE);
		tracks = getArguments().getLongArray(BUNDLE_TRACKS);

		// Example: "Data connection lost" gives CONNECTION_TIMEOUT and "Download Error" gives
		// CONNECTION_DROPPED, both with the connectivity text. Anything else, "File is too short"
		// included, shows the server error text and leaves typeId at its default 0.
		if (message.contains("Data connection lost")) {
			typeId = InterruptionType.CONNECTION_TIMEOUT;
			Resources resources = Application.getContext().getResources();
			message = resources.getString(R.string.ib_playback_interruption_connectivity);
		}
		else if (message.contains("Download Error")) {
			typeId = InterruptionType.CONNECTION_DROPPED;
			Resources resources = Application.getContext().getResources();
			message = resources.getString(R.string.ib_playback_interruption_connectivity);
		}
		else {
			Resources resources = Application.getContext().getResources();
			message = resources.getString(R.string.ib_server_error);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		view = inflater.inflate(R.layout.fragment_playback_interruption_dialog, container, false);

		cancelButton = (Button) view.findViewById(R.id.playback_interruption_cancel_button);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view)
			{
				BroadcastApplication.log().addUI(TAG, "Cancel", DebugLogLevel.INFO);
				// The dialog is dismissed before the listener runs, so each callback happens after
				// the dialog is gone.
				getDialog().dismiss();
				if (listener != null) { listener.onCancel(); }
			}
		});

		okButton = (Button) view.findViewById(R.id.playback_interruption_ok_button);
		okButton.setText(R.string.ib_retry);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view)
			{
				BroadcastApplication.log().addUI(TAG, "Retry", DebugLogLevel.INFO);
				getDialog().dismiss();

				// Reads the argument rather than the field, since onCreate replaced the field with
				// localized text that never contains this phrase. tracks[0] requires at least one
				// track id to have been passed.
				if (getArguments().getString(BUNDLE_MESSAGE).contains("File is too short")) {
					BroadcastApplication.log().addUI(TAG, "Found short file, user selected retry: " + tracks[0], DebugLogLevel.INFO);
					Application.cache().remove(tracks[0], false);
					// Saving right after the removal persists the changed cache before the
					// listener is told to retry.
					Application.cache().save();
				}
				if (listener != null) { listener.onRetry(); }
			}
		});

		showOnlyDownloadedButton = (Button) view.findViewById(R.id.playback_interruption_show_only_downloaded_button);
		showOnlyDownloadedButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view)
			{
				BroadcastApplication.log().addUI(TAG, "Show Only Downloaded", DebugLogLevel.INFO);
				getDialog().dismiss();
				if (listener != null) { listener.onShowOnlyDownloaded();}
			}
		});

		headerTextView = (TextView) view.findViewById(R.id.playback_interruption_header);
		messageTextView = (TextView) view.findViewById(R.id.playback_interruption_message);

		Resources resources = Application.getContext().getResources();
		headerTextView.setText(resources.getText(R.string.ib_playback_interruption_header));
		messageTextView.setText(message);

		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		Application.log().addGeneral(TAG, "Shown", DebugLogLevel.INFO);
	}

	/**
	 * Each callback fires only when a listener was set with setListener; without one the buttons
	 * just dismiss.
	 */
	public interface PlaybackInterruptionListener
	{
		void onCancel();
		void onRetry();
		void onShowOnlyDownloaded();
	}

	/**
	 * The Integer constants are auto-unboxed when assigned to the int typeId field.
	 */
	public static class InterruptionType
	{
		public static final Integer NO_PATH_TO_SERVER = 0;
		public static final Integer CONNECTION_TIMEOUT = 1;
		public static final Integer CONNECTION_DROPPED = 2;
		public static final Integer DOWNLOAD_FAILED = 3;
	}
}
