/*
 * Shows a dialog that counts down before skipping the current song and reports the outcome to an
 * AirplaneModeDialogListener. onCreateDialog fills in the texts, sets up the cancel and skip
 * buttons and starts skipRunnable, which ticks once per second until the count passes zero and
 * then calls onSkip. Every path that reports onCancel or onSkip first calls cancelHandler. That
 * stops the ticks and clears fireDismissEvent, so onDismiss does not report onCancel a second
 * time, while any other dismissal does report onCancel.
 */
package com.galtario.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.InsetDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.galtario.R;
import com.galtario.iblib.Application;
import com.galtario.iblib.ndk.SongParcelable;
import com.galtario.iblib.util.MathUtil;

/**
 * Dialog shown in airplane mode that counts down before skipping the current song
 */
public class AirplaneModeDialogFragment extends BaseDialogFragment {
	public static final String TAG = "AirplaneModeDialogFragment";

	public static final int SKIP_COUNTDOWN_DELAY = 1000;

	private AirplaneModeDialogListener listener;

	private Button skipButton;
	private Button cancelButton;

	private TextView headerText;
	private TextView messageText;

	private View view;

	/**
	 * Seconds left on the countdown; the label starts at 15, reads 0 after 15 ticks, and the next
	 * tick, about 16 s in, drops it to -1 and triggers the skip.
	 */
	private int skipSeconds = 15;

	/**
	 * Same sequence as the cancel button; does nothing while no listener is set, leaving the
	 * countdown running.
	 */
	public void close(){
		if(listener != null){
			cancelHandler();
			closeDialog();
			listener.onCancel();
		}
	}

	/**
	 * Cleared by cancelHandler so onDismiss stays quiet after an explicit cancel or skip has been
	 * reported.
	 */
	boolean fireDismissEvent = true;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_airplane_mode_dialog, null);

		// With no current song the message falls back to the generic airplane text instead of
		// naming the track.
		final SongParcelable song = Application.player().getCurrentSong();

		final String msg;

		if (song != null)
			msg = getResources().getString(R.string.ib_network_notification_airplane_mode_skipping, song.getTrackTitle());
		else
			msg = getResources().getString(R.string.ib_network_notification_airplane);

		messageText = view.findViewById(R.id.airplane_mode_message);

		messageText.setText(msg);

		headerText = view.findViewById(R.id.airplane_mode_header);
		headerText.setText(getResources().getString(R.string.ib_network_notification_airplane_mode));

		cancelButton = view.findViewById(R.id.airplane_mode_cancel_button);
		cancelButton.setText(getResources().getString(R.string.ib_cancel));
        cancelButton.setOnClickListener(v -> {
            if (listener != null) {
                cancelHandler();
                closeDialog();
                listener.onCancel();
            }
        });

		skipButton = view.findViewById(R.id.airplane_mode_skip_button);
        skipButton.setText(getResources().getString(R.string.ib_ib_network_notification_airplane_skip, skipSeconds));
        skipButton.setOnClickListener(v -> {
            if (listener != null) {
                cancelHandler();
                closeDialog();
                listener.onSkip();
            }
        });

		// The first tick comes one second after creation; each later tick is posted by
		// skipRunnable itself.
		skipHandler.postDelayed(skipRunnable, SKIP_COUNTDOWN_DELAY);

		AlertDialog.Builder builder1 = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.dialogAnimation));
        builder1.setView(view);
		final AlertDialog alert = builder1.create();

		// A transparent background inset by 20 dp leaves a margin around the layout.
		if(alert.getWindow() != null) {
			ColorDrawable dialogBackground = new ColorDrawable(android.graphics.Color.TRANSPARENT);

			float dp = MathUtil.convertDpToPixel(20f, Application.getContext());

			InsetDrawable insetDrawable = new InsetDrawable(dialogBackground, (int) dp);

			alert.getWindow().setBackgroundDrawable(insetDrawable);
			alert.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		}

        Dialog dialog = alert;

        return dialog;

	}

	private void closeDialog() {
		final Dialog dialog = getDialog();

		if(	dialog != null){
			dialog.dismiss();
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);

		if(fireDismissEvent) {
			if (listener != null) {
				listener.onCancel();
			}
		}
	}

	public void setListener(AirplaneModeDialogListener listener) {
		this.listener = listener;
	}

	public interface AirplaneModeDialogListener {

		void onCancel();
		void onSkip();
	}

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    private Handler skipHandler = new Handler();

    /**
     * Stops the countdown if the fragment has lost its activity. Once the count is below zero it
     * stops reposting and, with a listener set, reports the skip, dismissing the dialog only if
     * the fragment's state is not yet saved.
     */
    private Runnable skipRunnable = new Runnable(){
		@Override
		public void run() {

			Activity activity = getActivity();

			if(activity == null){
				cancelHandler();
				return;
			}

			activity.runOnUiThread(() -> {
				skipSeconds--;

				if (skipSeconds < 0) {
					skipButton.setText(getResources().getString(R.string.ib_ib_network_notification_airplane_skip_no_count));
				} else {
					skipButton.setText(getResources().getString(R.string.ib_ib_network_notification_airplane_skip, skipSeconds));
				}

				if (skipSeconds < 0) {
					if (listener != null) {
						cancelHandler();

						if (!isStateSaved()) {
							closeDialog();
						}

						listener.onSkip();
					}
				} else {
					skipHandler.postDelayed(skipRunnable, SKIP_COUNTDOWN_DELAY);
				}
			});
		}
	};

	/**
	 * Clearing fireDismissEvent before any closeDialog call means the resulting onDismiss sees it
	 * false.
	 */
	private void cancelHandler(){
		fireDismissEvent = false;
    	skipHandler.removeCallbacks(skipRunnable);
	}
}
