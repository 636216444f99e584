/*
 * Lets the user pick a sleep timer duration in hours and minutes and reports it in milliseconds
 * through a listener. onCreateDialog builds the view, starting from 1 hour 0 minutes, then the
 * last saved "hours:minutes" preference, then the running timer's values when a timer is active.
 * The picker listeners stop the user from choosing 0:00. OK saves the choice and passes
 * SleepTimer.getMs of the two values to onOk. Cancel, or any other dismissal, reports onCancel.
 */
package com.galtario.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.InsetDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.galtario.BroadcastApplication;
import com.galtario.R;
import com.galtario.SleepTimer;
import com.galtario.iblib.Application;
import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.util.ColorUtil;
import com.galtario.iblib.util.MathUtil;
import com.galtario.iblib.util.SystemUtil;

public class TimeSelectDialogFragment extends DialogFragment
{
	public static final String TAG = "";
	private TimeSelectListener listener;
	// Set once OK or Cancel has reported the outcome, so the following dismiss reports nothing more
	private boolean handled;

	View view;
	NumberPicker hourPicker;
	NumberPicker minutePicker;
	Button okButton;
	Button cancelButton;
	TextView hourTextView;
	TextView minTextView;

	/**
	 * Set a listener
	 *
	 * @param listener listener
	 */
	public void setListener(TimeSelectListener listener)
	{
		this.listener = listener;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// Fallback shown when no saved time can be parsed and no timer is active.
		int hour = 1;
		int min = 0;
		// Reset on each build so a newly created dialog starts unhandled.
		handled = false;

		view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_time_select_dialog, null);

		// Previous time if there was one
		try {
			// Expects text like "2:30", giving hour 2 and min 30. If the text is "2", hour becomes
			// 2 and reading the second part throws, so min stays 0. A null or non-numeric value
			// also lands in the catch.
			String[] hourMin = Application.preferences().getSleepTimerLast().split(":");
			hour = Integer.parseInt(hourMin[0]);
			min = Integer.parseInt(hourMin[1]);
		}
		catch (Exception e) {
			Application.log().addGeneral(TAG, "Unable to parse previous time", DebugLogLevel.ERROR);
		}

		// Active time if we have an active timer
		if (Application.preferences().getSleepTimer() > 0) {
			// A running timer takes priority over the saved preference.
			hour = SleepTimer.getHours();
			min = SleepTimer.getMinutes();
		}

		hourTextView = (TextView) view.findViewById(R.id.time_select_hours_text);
		hourPicker = (NumberPicker) view.findViewById(R.id.time_select_hour_picker);
		hourPicker.setMinValue(0);
		hourPicker.setMaxValue(23);
		hourPicker.setValue(hour);
		hourPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener()
		{
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal)
			{
				// Display which word we're using for this value
				hourTextView.setText(getResources().getQuantityString(R.plurals.sleep_timer_hours, newVal));

				// Make sure we always have a time - reset mins if we have 0 hours
				if (hourPicker.getValue() == 0 && minutePicker.getValue() == 0) {
					// Example: moving hours from 1 to 0 while minutes show 0 bumps minutes to 1,
					// giving 0:01.
					minutePicker.setValue(1);
				}
			}
		});

		// From Android Q on the picker text color can be set directly; older versions need the workaround
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			hourPicker.setTextColor(ColorUtil.getAttrColor(getContext(), R.attr.themeColorBody));
		}
		else {
			SystemUtil.numberPickerColorHackalacker(getResources(), hourPicker);
		}

		minTextView = (TextView) view.findViewById(R.id.time_select_minutes_text);
		minutePicker = (NumberPicker) view.findViewById(R.id.time_select_minute_picker);
		minutePicker.setMinValue(0);
		minutePicker.setMaxValue(59);
		minutePicker.setValue(min);
		minutePicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener()
		{
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal)
			{
				// Display which word we're using for this value
				minTextView.setText(getResources().getQuantityString(R.plurals.sleep_timer_mins, newVal));

				// Make sure we always have a time - reset mins if we have 0 hours
				if (hourPicker.getValue() == 0 && newVal == 0) {
					// Example: at 0:01, scrolling minutes down to 0 snaps back to 1.
					minutePicker.setValue(1);
				}
			}
		});

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			minutePicker.setTextColor(ColorUtil.getAttrColor(getContext(), R.attr.themeColorBody));
		}
		else {
			SystemUtil.numberPickerColorHackalacker(getResources(), minutePicker);
		}

		okButton = (Button) view.findViewById(R.id.time_select_ok_button);
		okButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				BroadcastApplication.log().addUI(TAG, "OK", DebugLogLevel.INFO);
				// Must be set before dismiss, because dismiss triggers onDismiss, which reads this
				// flag.
				handled = true;
				getDialog().dismiss();

				if (listener != null) {
					// Save this for next time as a convenience to user
					Application.preferences().setSleepTimeLast(hourPicker.getValue() + ":" + minutePicker.getValue());

					// The time is saved only when a listener exists, in the same "hours:minutes"
					// form parsed when the dialog is built.
					listener.onOk(SleepTimer.getMs(hourPicker.getValue(), minutePicker.getValue()));
				}
			}
		});

		cancelButton = (Button) view.findViewById(R.id.time_select_cancel_button);
		cancelButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				Application.log().addUI(TAG, "Cancel", DebugLogLevel.INFO);
				handled = true;
				getDialog().dismiss();
				// cancel() delivers the single onCancel. onDismiss skips its own call because
				// handled is already true.
				cancel();
			}
		});

		// The themed context applies the dialogAnimation style to the dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.dialogAnimation));
		builder.setView(view);
		AlertDialog dialog = builder.create();
		if (dialog.getWindow() != null) {
			// The transparent background is inset by 20 dp converted to pixels, leaving a clear
			// margin around the layout inside the window.
			ColorDrawable back = new ColorDrawable(Color.TRANSPARENT);
			float px = MathUtil.convertDpToPixel(20, Application.getContext());
			InsetDrawable inset = new InsetDrawable(back, (int) px);
			dialog.getWindow().setBackgroundDrawable(inset);
		}

		return dialog;
	}


	private void cancel()
	{
		BroadcastApplication.log().addUI(TAG, "Cancel", DebugLogLevel.INFO);
		if (listener != null) {
			listener.onCancel();
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog)
	{
		super.onDismiss(dialog);

		// Back-button or outside-touch dismissals leave handled false, so the listener still
		// receives onCancel.
		if (listener != null && !handled) {
			listener.onCancel();
		}
	}

	/**
	 * onOk receives the duration in milliseconds, and onCancel covers every path that closes the
	 * dialog without OK.
	 */
	public interface TimeSelectListener
	{
		void onOk(Long ms);

		void onCancel();
	}
}
