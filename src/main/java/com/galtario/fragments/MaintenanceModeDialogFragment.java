/*
 * Shows the stored maintenance-mode message in an AlertDialog with an OK button and a status link.
 * Each button dismisses the dialog and then notifies the listener with onOk or onShowStatus, while
 * a cancel notifies it with onCancel. onCreateDialog inflates the content and builds the dialog,
 * and onCreateView returns that same view field.
 */
package com.galtario.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.InsetDrawable;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.galtario.BroadcastApplication;
import com.galtario.R;
import com.galtario.iblib.Application;
import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.util.MathUtil;

public class MaintenanceModeDialogFragment extends BaseDialogFragment
{
    public static final String TAG = "ConfirmationDialogFragment";

    private MaintenanceModeDialogListener listener;

    private View view;
    private TextView maintenanceMessageText;
    private Button okButton;
    private TextView statusLink;

    public interface MaintenanceModeDialogListener
    {
        void onOk();
        void onCancel();
        void onShowStatus();
    }

    public void setListener(MaintenanceModeDialogListener listener) {
        this.listener = listener;
    }

    /**
     * DialogFragment calls this only on a cancel, such as back or an outside touch, not on the
     * explicit dismiss() calls from the two buttons, so onCancel never follows onOk or
     * onShowStatus.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (listener != null)
            listener.onCancel();
    }

    /**
     * DialogFragment runs onCreateDialog before onCreateView, so view is already inflated when
     * this returns it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return view;
    }

    /**
     * Read by the button click handlers, which can only run after create() below has assigned it.
     */
    AlertDialog alertDialog;
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_maintenance_dialog, null, false);

        maintenanceMessageText = view.findViewById(R.id.maintenance_message);
        maintenanceMessageText.setText(Application.preferences().getMaintenanceModeText());
        okButton = view.findViewById(R.id.maintenance_ok_button);
        okButton.setOnClickListener(v -> {
            BroadcastApplication.log().addUI(TAG, "OK", DebugLogLevel.INFO);
            // Dismisses first and then notifies, so the listener acts after the dialog is closing.
            alertDialog.dismiss();

            if (listener != null)
                listener.onOk();
        });

        statusLink = view.findViewById(R.id.maintenance_status_link);
        statusLink.setOnClickListener(v -> {
            BroadcastApplication.log().addUI(TAG, "Status Link", DebugLogLevel.INFO);
            alertDialog.dismiss();

            if (listener != null)
                listener.onShowStatus();
        });

        // The theme wrapper applies the dialogAnimation style to the built dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.dialogAnimation));
        builder.setView(view);

        // Show the keyboard and use a transparent, inset background
        alertDialog = builder.create();
        // getWindow() can return null, in which case the keyboard and background settings are
        // skipped and the dialog keeps its default window.
        if (alertDialog.getWindow() != null) {
            alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            // Colour 0 is fully transparent, and the 20dp inset, converted to pixels for this
            // screen, leaves a margin on every side of the layout's own background.
            ColorDrawable colorDrawable = new ColorDrawable(0);
            float insetSize = MathUtil.convertDpToPixel(20, Application.getContext());
            InsetDrawable insetDrawable = new InsetDrawable(colorDrawable, (int) insetSize);
            alertDialog.getWindow().setBackgroundDrawable(insetDrawable);
        }

        return alertDialog;
    }
}
