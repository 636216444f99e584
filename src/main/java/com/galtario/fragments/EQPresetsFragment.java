/*
 * Shows a dialog that lists each preset from Preset.getPresets() as a themed button, with a cancel
 * button and a tappable root. Tapping a preset reports it to the listener and then dismisses.
 * Cancel dismisses and then calls onCancel. Tapping the root only dismisses and does not notify
 * the listener. The listener is optional, is set through setListener and is held only in a field,
 * not in the arguments.
 */
package com.galtario.fragments;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.view.ContextThemeWrapper;

import com.galtario.R;
import com.galtario.iblib.Application;
import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.equalizer.Preset;
import com.galtario.iblib.equalizer.PresetBase;
import com.galtario.iblib.util.ColorUtil;

public class EQPresetsFragment extends BaseDialogFragment {

    public static final String TAG = "EQPresetsFragment";

    public interface EQPresetsDialogListener {
        void onSelect(PresetBase preset);
        void onCancel();
    }
    /**
     * Null until setListener is called; every callback site checks for null before use.
     */
    private EQPresetsDialogListener listener;

    Button cancelButton;

    //lifecycle
    public static EQPresetsFragment newInstance() {
        EQPresetsFragment eqPresets = new EQPresetsFragment();
        Bundle args = new Bundle();
        eqPresets.setArguments(args);
        return eqPresets;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The two-argument inflate attaches the view to container whenever container is non-null.
        return inflater.inflate(R.layout.fragment_eq_presets_dialog, container);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // getDialog() can be null, so the dialog is captured once here and each use checks it.
        final Dialog dialog = getDialog();
        if (dialog != null) {
            if (dialog.getWindow() != null) {
                // Slide-up animation and a transparent window background, so only the inflated
                // layout is visible.
                dialog.getWindow().getAttributes().windowAnimations = R.style.slide_up_animation;
                //remove background
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
        }

        RelativeLayout rootView = view.findViewById(R.id.eq_presets_dialog_root);
        // A tap on the root closes the dialog without calling onCancel or onSelect.
        rootView.setOnClickListener(v -> {
            Application.log().addUI(TAG, "Dismiss", DebugLogLevel.INFO);
            if (dialog != null) {
                dialog.dismiss();
            }
        });

        cancelButton = view.findViewById(R.id.eq_presets_select_cancel);
        cancelButton.setOnClickListener(v -> {
            Application.log().addUI(TAG, "Cancel", DebugLogLevel.INFO);
            if (dialog != null) {
                dialog.dismiss();
            }
            // Cancel closes the dialog first and then calls onCancel if a listener has been set.
            if (listener != null) {
                listener.onCancel();
            }
        });

        LinearLayout l = view.findViewById(R.id.eq_button_view);
        int style = R.style.settings_button_round ;

        // Buttons are added in the order getPresets returns them.
        for (final PresetBase b : Preset.getPresets()) {

            // The style reaches the button both through a ContextThemeWrapper and as the
            // constructor's default style argument.
            Button button = new Button(new ContextThemeWrapper(getContext(), style), null, style);
            button.setText(b.getName());
            button.setTextColor(ColorUtil.getAttrColor(getContext(), R.attr.themeColorHeadline));
            // Padding and margins here are raw pixel values, not dp.
            button.setPadding(30, 30, 30, 30);
            button.setOnClickListener((v) -> {
                Application.log().addUI(TAG, "Preset: " + b.getName(), DebugLogLevel.INFO);
                if (listener != null) {
                    listener.onSelect(b);
                }
                // Dismisses only after onSelect has returned.
                getDialog().dismiss();
            });
            l.addView(button);
            // Layout params exist only after addView, so the 20 px bottom margin is set once the
            // button has been added.
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) button.getLayoutParams();
            layoutParams.setMargins(0, 0, 0, 20);
        }
    }

    public void setListener(EQPresetsDialogListener listener) {
        this.listener = listener;
    }
}
