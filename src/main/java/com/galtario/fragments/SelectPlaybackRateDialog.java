/*
 * Bottom-sheet dialog that lists one tappable row per rate in
 * PlaybackSettingsFragment.playbackRates and reports the chosen rate to the listener. Tapping a
 * rate dismisses the sheet and then calls onSetRate, and every dismissal, including one caused by
 * a tap or the close button, also reaches the listener's onDismiss. The dialog's window theme is
 * applied when the dialog is created.
 */
package com.galtario.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.galtario.R;
import com.galtario.iblib.Application;
import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.util.StringUtil;
import com.galtario.iblib.util.SystemUtil;

public class SelectPlaybackRateDialog extends BottomSheetDialogFragment {

    public final static String TAG = "SelectPlaybackRateDialog";

    private View view;
    /**
     * May be null; rate rows then neither dismiss the sheet nor report anything, and onDismiss is
     * not forwarded.
     */
    private final SelectPlaybackRateListener listener;

    private ImageButton closeButton;
    private LinearLayout playbackOptionsLayout;

    public interface SelectPlaybackRateListener {
        void onDismiss();
        void onSetRate(double rate);
    }

    public SelectPlaybackRateDialog(SelectPlaybackRateListener listener) {
        this.listener = listener;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_select_playback_rate, null);

        closeButton = view.findViewById(R.id.playback_rate_close_button);
        closeButton.setOnClickListener(v -> dismiss());

        playbackOptionsLayout = view.findViewById(R.id.playback_rate_options_layout);
		// Rows are added in the order of the rates collection, so the list on screen follows that
		// order.
		for (Double rate: PlaybackSettingsFragment.playbackRates) {
            TextView optionTextView = (TextView) getLayoutInflater().inflate(R.layout.playback_option_textview, null);
            // The label is formatted by StringUtil from the numeric rate, while the lambda keeps
            // the raw Double to pass to onSetRate.
            optionTextView.setText(StringUtil.getPlaybackSpeed(view.getContext(), rate));
            optionTextView.setOnClickListener(v -> {
                Application.log().addUI(TAG, "Set Playback Rate", DebugLogLevel.INFO);
                if(listener != null) {
                    // Dismissal is requested before onSetRate, so the listener can receive both
                    // onDismiss and onSetRate for a single tap.
                    dismiss();
                    listener.onSetRate(rate);
                }
            });
            playbackOptionsLayout.addView(optionTextView);
        }

        return view;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        // The super call must run first so the DialogFragment finishes its own dismissal handling.
        super.onDismiss(dialog);
        if(listener != null) {
            listener.onDismiss();
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Called on the dialog the bottom-sheet superclass builds, so the bottom-sheet behaviour
        // is kept and only the window styling changes.
        SystemUtil.setWindowTheme(dialog.getWindow());
        return dialog;
    }
}
