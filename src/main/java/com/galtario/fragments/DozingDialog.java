/*
 * Builds a dialog from a custom layout with an OK button and a more-info button. Each button
 * dismisses the AlertDialog held in alertDialog and then calls the matching listener method, if
 * one is set. alertDialog is assigned before the dialog is returned, so it is set by the time any
 * click lambda runs. On TV devices the buttons get a rounded background, a shared focus listener
 * and initial focus on OK.
 */
package com.galtario.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.InsetDrawable;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import androidx.core.content.res.ResourcesCompat;

import com.galtario.R;
import com.galtario.iblib.Application;
import com.galtario.iblib.util.MathUtil;
import com.galtario.iblib.util.SystemUtil;

public class DozingDialog extends BaseDialogFragment {

    /**
     * Assigned in onCreateDialog and read by both click lambdas to dismiss the dialog.
     */
    AlertDialog alertDialog;
    public static final String TAG = "DozingDialog";

    public interface DozingDialogListener {
        void onOk();
        void onMoreInfo();
    }

    /**
     * Optional; a null listener means the buttons only dismiss the dialog.
     */
    private DozingDialogListener listener;

    public void setListener(DozingDialogListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Get layout
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_dozing_dialog, null);

        // OK button
        Button okButton = (Button)view.findViewById(R.id.dozing_ok_button);
        // The dialog is dismissed before the listener is called, so the listener runs with the
        // dialog already closing.
        okButton.setOnClickListener(v -> {
            alertDialog.dismiss();
            if (listener != null) {
                listener.onOk();
            }
        });

        // More info button
        Button moreInfoButton = (Button)view.findViewById(R.id.dozing_info_button);
        moreInfoButton.setOnClickListener(v -> {
            alertDialog.dismiss();
            if (listener != null) {
                listener.onMoreInfo();
            }
        });

        // Android TV specifics
        if (SystemUtil.isTVDevice()) {

            //Change buttons to rounded for TV devices
            okButton.setBackground(ResourcesCompat.getDrawable(view.getContext().getResources(), R.drawable.btn_tv_rounded, view.getContext().getTheme()));
            // The focus listener from MenuHelper is shared with other TV menus and handles focus
            // highlighting there.
            okButton.setOnFocusChangeListener(MenuHelper.tvOnFocusChangeListener);

            moreInfoButton.setBackground(ResourcesCompat.getDrawable(view.getContext().getResources(), R.drawable.btn_tv_rounded, view.getContext().getTheme()));
            moreInfoButton.setOnFocusChangeListener(MenuHelper.tvOnFocusChangeListener);

            // Set OK as default focused button
            okButton.requestFocus();
        }

        // Show dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.dialogAnimation));
        builder.setView(view);
        // The field is assigned here, and the button lambdas above depend on it.
        alertDialog = builder.create();

        // Force show keyboard
        if (alertDialog.getWindow() != null) {
            alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

            // Inset the transparent dialog background
            ColorDrawable colorDrawable = new ColorDrawable(Color.TRANSPARENT);
            // 20 dp is converted to pixels so the margin scales with screen density. At a density
            // of 2.0 this gives 40 px, which this InsetDrawable constructor applies to all four
            // sides.
            float hInset = MathUtil.convertDpToPixel(20, Application.getContext());
            InsetDrawable insetDrawable = new InsetDrawable(colorDrawable, (int)hInset);
            alertDialog.getWindow().setBackgroundDrawable(insetDrawable);
        }

        return alertDialog;
    }

}
