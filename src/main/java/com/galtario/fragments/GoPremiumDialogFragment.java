package com.galtario.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.InsetDrawable;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;

import com.galtario.R;
import com.galtario.iblib.Application;
import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.util.MathUtil;

public class GoPremiumDialogFragment extends BaseDialogFragment {
    public static final String TAG = "GoPremiumDialogFragment";
    AlertDialog alertDialog;
    /**
     * Optional; set through setListener. When it is null, Learn More only logs and closes the
     * dialog.
     */
    private GoPremiumDialogFragmentListener listener;
    private View view;

    public interface GoPremiumDialogFragmentListener {
        void onLearnMore();
    }

    public void setListener(GoPremiumDialogFragmentListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_go_premium_dialog, null);
        view.findViewById(R.id.go_premium_learn_more).setOnClickListener(view -> {
            Application.log().addUI(TAG, "Learn More", DebugLogLevel.INFO);
            GoPremiumDialogFragmentListener goPremiumDialogFragmentListener = listener;
            if (goPremiumDialogFragmentListener != null) {
                goPremiumDialogFragmentListener.onLearnMore();
            }
            // Dismissal comes after the listener callback, so the listener runs while the dialog
            // is still showing.
            alertDialog.dismiss();
        });
        view.findViewById(R.id.go_premium_not_now).setOnClickListener(view -> {
            Application.log().addUI(TAG, "Not Now", DebugLogLevel.INFO);
            alertDialog.dismiss();
        });
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.dialogAnimation));
        builder.setView(view);
        // Assigned before either button can be tapped, so both handlers find a non-null dialog to
        // dismiss.
        alertDialog = builder.create();
        if (alertDialog.getWindow() != null) {
            alertDialog.getWindow().setSoftInputMode(4);
            // 20dp is converted to pixels and applied as an inset on every side of the window
            // background.
            InsetDrawable insetDrawable = new InsetDrawable(new ColorDrawable(0), (int) MathUtil.convertDpToPixel(20.0f, Application.getContext()));
            alertDialog.getWindow().setBackgroundDrawable(insetDrawable);
        }
        return alertDialog;
    }
}
