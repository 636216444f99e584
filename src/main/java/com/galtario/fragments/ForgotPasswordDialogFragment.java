package com.galtario.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.InsetDrawable;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.galtario.BroadcastApplication;
import com.galtario.R;
import com.galtario.SnackbarManager;
import com.galtario.iblib.Application;
import com.galtario.iblib.api.task.ForgotPasswordTask;
import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.util.MathUtil;

public class ForgotPasswordDialogFragment extends BaseDialogFragment {
    public static final String TAG = "ForgotPasswordDialogFragment";
    AlertDialog alertDialog;
    private Button cancel;
    private EditText email;
    private Button send;
    private View view;

    public static ForgotPasswordDialogFragment newInstance() {
        return new ForgotPasswordDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Inflated without a parent because the dialog supplies the container through setView.
        view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_forgot_password_dialog, null);
        email = view.findViewById(R.id.forgot_password_email);
        cancel = view.findViewById(R.id.forgot_password_cancel);
        send = view.findViewById(R.id.forgot_password_send);
        cancel.setOnClickListener(view -> {
            BroadcastApplication.log().addUI(TAG, "Cancel", DebugLogLevel.INFO);
            alertDialog.dismiss();
        });
        send.setOnClickListener(view -> {
            BroadcastApplication.log().addUI(TAG, "Send", DebugLogLevel.INFO);
            // The callback covers three cases: success shows the sent string, a failed response
            // shows its own message, and a null response shows the unable-to-connect string.
            new ForgotPasswordTask(email.getText().toString(), response -> {
                if (response != null && response.isSuccess()) {
                    SnackbarManager.show(R.string.ib_forgot_password_sent, null, false);
                } else if (response != null) {
                    SnackbarManager.show(response.getMessage(), null, false);
                } else {
                    SnackbarManager.show(R.string.ib_error_unable_to_connect_json, null, false);
                }
            }).execute();
            // The dialog closes right after the task starts, without waiting for its response.
            alertDialog.dismiss();
        });
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.dialogAnimation));
        builder.setView(view);
        // Assigned before any button can be tapped, so both click handlers find a non-null dialog
        // to dismiss.
        alertDialog = builder.create();
        if (alertDialog.getWindow() != null) {
            alertDialog.getWindow().setSoftInputMode(4);
            // 20dp is converted to pixels for the current density, and InsetDrawable applies that
            // inset on all four sides of the window background.
            InsetDrawable insetDrawable = new InsetDrawable(new ColorDrawable(0), (int) MathUtil.convertDpToPixel(20.0f, Application.getContext()));
            alertDialog.getWindow().setBackgroundDrawable(insetDrawable);
        }
        return alertDialog;
    }
}
