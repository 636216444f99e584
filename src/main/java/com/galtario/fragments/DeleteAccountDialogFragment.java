/*
 * Shows a confirmation dialog for deleting an account, where deletion only goes ahead after the
 * user types the word in DELETE_CONFIRM. The OK and Cancel buttons each dismiss the dialog and
 * then call onOk or onCancel on the optional listener. fireDismissEvent is cleared first, so
 * onDismiss then skips listener.onDismiss. Any other dismissal keeps the flag true, so the
 * listener gets onDismiss instead. setListener must be called before the user acts, or no callback
 * is made.
 */
package com.galtario.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.InsetDrawable;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.galtario.BroadcastApplication;
import com.galtario.R;
import com.galtario.iblib.Application;
import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.util.ColorUtil;
import com.galtario.iblib.util.MathUtil;

public class DeleteAccountDialogFragment extends BaseDialogFragment {

    public static final String DELETE_CONFIRM = "DELETE";

    // The DeleteAccountDialogFragment listener
    public interface DeleteAccountDialogListener {
        void onOk();
        void onCancel();
        void onDismiss();
    }

    public static final String TAG = "DeleteAccountDialogFragment";

    View view;

    AlertDialog alertDialog;

    TextView errorTextView;
    EditText editTextBox;

    Button okButton;
    Button cancelButton;

    /**
     * Stays true until a button closes the dialog. Each button path then reports through its own
     * callback rather than a second dismiss callback.
     */
    boolean fireDismissEvent = true;

    private DeleteAccountDialogListener listener;

    public void setListener(DeleteAccountDialogListener listener) {
        this.listener = listener;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (fireDismissEvent && listener != null) {
            listener.onDismiss();
        }
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // There is no parent yet because the view goes into an AlertDialog built below, so a null
        // root is used.
        view = inflater.inflate(R.layout.fragment_delete_account_dialog, null);

        TextView header = view.findViewById(R.id.delete_confirmation_header);
        header.setText(getResources().getText(R.string.ib_delete_account));

        TextView message = view.findViewById(R.id.delete_confirmation_message);
        message.setText(getResources().getText(R.string.ib_delete_confirm));
        message.setTextSize(16.0f);

        editTextBox = view.findViewById(R.id.delete_confirmation_edit_text_box);
        editTextBox.setTextColor(ColorUtil.getAttrColor(view.getContext(), R.attr.themeColorBody));

        errorTextView = view.findViewById(R.id.delete_confirmation_error_text);
        errorTextView.setText(getResources().getText(R.string.ib_delete_confirm_error));

        cancelButton = view.findViewById(R.id.delete_confirmation_yes_no_cancel_button);
        cancelButton.setText(getResources().getString(R.string.ib_cancel));
        cancelButton.setOnClickListener(view -> {
            BroadcastApplication.log().addUI(TAG, "Cancel", DebugLogLevel.INFO);
            fireDismissEvent = false;
            alertDialog.dismiss();

            if (listener != null) {
                listener.onCancel();
            }
        });
        cancelButton.setTextColor(ColorUtil.getAttrColor(view.getContext(), R.attr.themeColorBody));

        okButton = view.findViewById(R.id.confirmation_yes_no_ok_button);
        okButton.setText(getResources().getString(R.string.ib_delete));
        okButton.setOnClickListener(view -> {
            BroadcastApplication.log().addUI(TAG, "OK", DebugLogLevel.INFO);

            // The comparison ignores case, so "delete" also passes. Surrounding spaces are not
            // trimmed, so " DELETE" fails. Empty or wrong text shows the error and leaves the
            // dialog open.
            if (editTextBox.getText().toString().equalsIgnoreCase(DELETE_CONFIRM)) {
                errorTextView.setVisibility(View.GONE);
                fireDismissEvent = false;
                alertDialog.dismiss();

                if (listener != null) {
                    listener.onOk();
                }
            } else {
                errorTextView.setVisibility(View.VISIBLE);
            }
        });
        // The destructive OK button uses the theme's red, while Cancel uses the body text color.
        okButton.setTextColor(ColorUtil.getAttrColor(view.getContext(), R.attr.themeColorRed));

        // Use a wrapped context to apply the dialog animation style
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.dialogAnimation));
        builder.setView(view);
        alertDialog = builder.create();

        // Show the keyboard and inset the transparent dialog background
        if (alertDialog.getWindow() != null) {
            // Asks for the soft keyboard to be shown when the dialog window gets focus, so the
            // user can type the confirmation word at once.
            alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            ColorDrawable insetColor = new ColorDrawable(Color.TRANSPARENT);
            float insetPx = MathUtil.convertDpToPixel(20, Application.getContext());
            // The transparent background is inset by the same pixel count on all four sides, which
            // leaves a margin around the dialog content. The int cast drops any fraction, so 52.5
            // px becomes 52.
            InsetDrawable insetDrawable = new InsetDrawable(insetColor, (int)insetPx);
            alertDialog.getWindow().setBackgroundDrawable(insetDrawable);
        }

        return alertDialog;
    }
}
