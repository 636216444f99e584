/*
 * Presents a bottom sheet with hour and minute pickers for starting or cancelling the sleep timer.
 * When it is built, it preloads the pickers with the running timer's remaining time, or with the
 * last saved duration if no timer is running. Start converts the picked time to a duration, saves
 * it as the new default, sets the timer to now plus that duration and reports the target time;
 * cancel stops the timer and reports that. Either button then dismisses the sheet, and onDismiss
 * notifies the listener last, so it sees onOk or onCancel before onDismiss.
 */
package com.galtario.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.galtario.BroadcastApplication;
import com.galtario.R;
import com.galtario.iblib.Application;
import com.galtario.iblib.SleepTimer;
import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.util.ColorUtil;
import com.galtario.iblib.util.SystemUtil;

public class SleepTimerFragment extends BottomSheetDialogFragment {

    public static final String TAG = "SleepTimerFragment";
    public static SleepTimerFragment newInstance(TimeSelectListener listener) {
        return new SleepTimerFragment(listener);
    }

    /**
     * Set only through the one-argument constructor; when the framework recreates the sheet with
     * the no-argument constructor it is null, hence the null check before each call.
     */
    private TimeSelectListener listener;
    private View view;

    Button okButton;
    Button cancelButton;
    TextView minTextView;
    TextView hourTextView;
    NumberPicker hourPicker;
    NumberPicker minutePicker;

    public SleepTimerFragment() {
    }

    public SleepTimerFragment(TimeSelectListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.sleep_timer_layout, container, false);

        this.okButton = view.findViewById(R.id.sleep_timer_start);
        this.cancelButton = view.findViewById(R.id.sleep_timer_cancel);
        this.hourTextView = view.findViewById(R.id.time_select_hours_text);
        this.minTextView = view.findViewById(R.id.time_select_minutes_text);
        this.hourPicker = view.findViewById(R.id.time_select_hour_picker);
        this.minutePicker = view.findViewById(R.id.time_select_minute_picker);



        // A positive value means a timer is running; zero or less falls back to the stored
        // duration, so a fresh sheet opens at the length chosen last time.
        long timeRemainingMS = SleepTimer.getTimeRemainingMS();
        int hours;
        int minutes;
        if (timeRemainingMS > 0) {
            hours = SleepTimer.getHours(timeRemainingMS);
            minutes = SleepTimer.getMinutes(timeRemainingMS);
        } else {
            timeRemainingMS = Application.preferences().getSleepTimerDuration();
            hours = SleepTimer.getHours(timeRemainingMS);
            minutes = SleepTimer.getMinutes(timeRemainingMS);
        }

        // Hours range from 0 to 23 and minutes from 0 to 59, so the longest duration that can be
        // picked is 23 hours 59 minutes.
        hourPicker.setMinValue(0);
        hourPicker.setMaxValue(23);
        hourPicker.setValue(hours);
        // Besides updating the plural label, moving hours to 0 while minutes are at 0 bumps
        // minutes to 1, so choosing 0 hours does not leave a zero-length duration selected.
        hourPicker.setOnValueChangedListener((picker, oldVal, newVal) -> {
            hourTextView.setText(getResources().getQuantityString(R.plurals.sleep_timer_hours, newVal));
            if (hourPicker.getValue() == 0 && minutePicker.getValue() == 0) {
                minutePicker.setValue(1);
            }
        });
        // From Android Q the picker text colour can be set directly; older versions go through the
        // SystemUtil helper, which uses the headline colour instead of the theme body colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            hourPicker.setTextColor(ColorUtil.getAttrColor(getContext(), R.attr.themeColorBody));
        } else {
            SystemUtil.numberPickerColorHackalacker((view.getContext().getColor(com.galtario.iblib.R.color.headline)), hourPicker);
        }


        minutePicker.setMinValue(0);
        minutePicker.setMaxValue(59);
        minutePicker.setValue(minutes);
        minutePicker.setOnValueChangedListener((picker, oldVal, newVal) -> minTextView.setText(getResources().getQuantityString(R.plurals.sleep_timer_mins,newVal)));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            minutePicker.setTextColor(ColorUtil.getAttrColor(getContext(), R.attr.themeColorBody));
        } else {
            SystemUtil.numberPickerColorHackalacker((view.getContext().getColor(com.galtario.iblib.R.color.headline)), minutePicker);
        }

        okButton.setOnClickListener(v -> {
            // The current time is read once and reused, so the logged target is the same value
            // passed to SleepTimer and to the listener.
            final long currentMS = System.currentTimeMillis();
            long sleepTimerDuration = SleepTimer.getMs(hourPicker.getValue(), minutePicker.getValue());
            // Saving the duration makes it the starting value the next time the sheet opens while
            // no timer is running.
            Application.preferences().setSleepTimerDuration(sleepTimerDuration);
            final long targetMS = currentMS + sleepTimerDuration;
            BroadcastApplication.log().addUI(TAG, "Starting Sleep Timer " + hourPicker.getValue() + ":" + minutePicker.getValue() + " currentMS: " + currentMS + " targetMS: " + targetMS, DebugLogLevel.INFO);

            // Set the value
            SleepTimer.set(targetMS);
            if (listener != null) {
                listener.onOk(targetMS);
            }

            if (getDialog() != null) {
                getDialog().dismiss();
            }
        });
        // Cancels whatever timer is set and reports it, then dismisses the sheet, which also
        // triggers onDismiss.
        cancelButton.setOnClickListener(v -> {
            cancel();
            if (getDialog() != null) {
                getDialog().dismiss();
            }
        });

        return view;
    }

    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Applies the app's window theme to the sheet's dialog window before the dialog is
        // returned.
        SystemUtil.setWindowTheme(dialog.getWindow());

        return dialog;
    }

    private void cancel() {
        BroadcastApplication.log().addUI(TAG, "Cancel", DebugLogLevel.INFO);
        SleepTimer.cancel();
        if (listener != null) {
            listener.onCancel();
        }
    }

    /**
     * Runs on every dismissal, whether from either button or from the user closing the sheet, so
     * onDismiss arrives even when neither onOk nor onCancel was called.
     */
    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);

        if (listener != null) {
            listener.onDismiss();
        }
    }

    public interface TimeSelectListener {
        void onOk(Long time);

        void onCancel();

        void onDismiss();
    }
}
