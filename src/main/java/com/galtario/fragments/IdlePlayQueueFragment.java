/*
 * Builds a dialog with three buttons. Yes connects home audio with the stored device session id.
 * No records last-seen on the socket server's listener. Never switches the show-idle-dialog
 * preference off. Each button logs its choice under TAG, then dismisses the dialog. The dialog
 * uses the dialogAnimation style and a transparent background inset on every side.
 */
package com.galtario.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import com.galtario.R;
import com.galtario.iblib.Application;
import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.homeAudio.socket.Server;
import com.galtario.iblib.util.MathUtil;

public class IdlePlayQueueFragment extends BaseDialogFragment {
    public static final String TAG = "IdlePlayQueueFragment";
    private View view;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_idle_play_queue_dialog, null);

        // Each handler checks getDialog for null before dismissing, since it returns null if the
        // fragment is not hosting a shown dialog.
        Button yesButton = view.findViewById(R.id.idle_play_queue_yes);
        yesButton.setOnClickListener(view -> {
            Application.log().addUI(TAG, "Yes", DebugLogLevel.INFO);
            actionListener.connectHomeAudio(Application.preferences().getDeviceSessionId(), null);
            Dialog d = getDialog();
            if (d != null) {
                d.dismiss();
            }

        });

        Button dismissButton = view.findViewById(R.id.idle_play_queue_no);
        dismissButton.setOnClickListener(view -> {
            Application.log().addUI(TAG, "No", DebugLogLevel.INFO);
            // No only updates the listener's last-seen mark and leaves the show-idle preference
            // unchanged, unlike Never.
            Server.getListener().setLastSeen();
            Dialog d = getDialog();
            if (d != null) {
                d.dismiss();
            }
        });

        Button neverButton = view.findViewById(R.id.idle_play_queue_never);
        neverButton.setOnClickListener(view -> {
            Application.log().addUI(TAG, "Never", DebugLogLevel.INFO);
            Application.preferences().setShowIdleDialog(false);
            Dialog d = getDialog();
            if (d != null) {
                d.dismiss();
            }
        });

        // Wrapping the activity in a ContextThemeWrapper applies the dialogAnimation style to the
        // dialog the builder creates.
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.dialogAnimation));
        builder.setView(view);
        AlertDialog dialog = builder.create();
        if (dialog.getWindow() != null) {
            // Asks for the soft keyboard to be visible when the dialog window gains focus.
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            Drawable back = new ColorDrawable(Color.TRANSPARENT);
            // The 20 dp inset is converted to pixels and truncated to an int by the cast.
            // InsetDrawable applies this one value to all four sides, so the transparent
            // background keeps the content away from the window edges.
            float mWidth = MathUtil.convertDpToPixel(20, Application.getContext());
            InsetDrawable insetDrawable = new InsetDrawable(back, (int) mWidth);
            dialog.getWindow().setBackgroundDrawable(insetDrawable);
        }
        return dialog;
    }

}
