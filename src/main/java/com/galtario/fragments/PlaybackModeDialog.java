/*
 * Asks whether a play action should replace the queue or add to the play queue, and reports the
 * answer to a PlaybackModeListener. When the remember-decision checkbox is ticked, either button
 * also saves the matching play-queue mode and turns ask-on-add off in preferences, then calls the
 * listener and dismisses the dialog.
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

import com.galtario.BroadcastApplication;
import com.galtario.R;
import com.galtario.controls.TripleStateCheckbox;
import com.galtario.iblib.Application;
import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.util.MathUtil;

public class PlaybackModeDialog extends BaseDialogFragment {

    public static final String TAG = "PlaybackModeDialog";

    AlertDialog alertDialog;
    View view;
    TripleStateCheckbox rememberDecisionCheckbox;

    /**
     * Must be set through setListener before the dialog is shown, as both button handlers call it
     * directly.
     */
    private PlaybackModeListener listener;

    public interface PlaybackModeListener {
        void onReplaceQueue();

        void onAddToJukebox();
    }

    public void setListener(PlaybackModeListener listener) {
        this.listener = listener;
    }

    public PlaybackModeDialog() {
    }

    public static PlaybackModeDialog newInstance() {
        return new PlaybackModeDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        view = inflater.inflate(R.layout.fragment_playback_mode_dialog, null);

        Button buttonPlayNow = view.findViewById(R.id.playback_mode_play_now);
        buttonPlayNow.setOnClickListener(v -> {
            BroadcastApplication.log().addUI(TAG, "Play Now", DebugLogLevel.INFO);
            // Remembering Play Now stores replace mode as the default: the play queue is disabled
            // and ask-on-add is cleared, the same preference the settings screen's Ask on Add
            // switch reads.
            if(rememberDecisionCheckbox.isChecked()){
                Application.preferences().setPlayQueueEnabled(false);
                Application.preferences().setAskOnAdd(false);
            }
            // User chose Replace Queue mode
            listener.onReplaceQueue();
            alertDialog.dismiss();
        });

        Button buttonAddToJukebox = view.findViewById(R.id.playback_mode_add_to_jukebox);
        buttonAddToJukebox.setOnClickListener(v -> {
            BroadcastApplication.log().addUI(TAG, "Add to play queue", DebugLogLevel.INFO);
            // Remembering this choice stores append mode: the play queue is enabled and ask-on-add
            // is cleared.
            if(rememberDecisionCheckbox.isChecked()){
                Application.preferences().setPlayQueueEnabled(true);
                Application.preferences().setAskOnAdd(false);
            }
            // User chose Append mode - add to Play Queue
            listener.onAddToJukebox();
            alertDialog.dismiss();
        });

        // Bound after the click handlers are attached, which works because the handlers read it
        // only when a button is tapped.
        rememberDecisionCheckbox = view.findViewById(R.id.playback_mode_remember_decision);

        AlertDialog.Builder mBuilder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.dialogAnimation));
        mBuilder.setView(view);
        alertDialog = mBuilder.create();

        // Uses the same 20dp transparent inset as the similar-tracks dialog, but keeps the soft
        // keyboard hidden.
        if (alertDialog.getWindow() != null) {
            alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

            // Transparent background with a 20dp inset
            ColorDrawable dialogColor = new ColorDrawable(Color.TRANSPARENT);
            float insetInDp = 20.0f;
            int insetInPixels = (int) MathUtil.convertDpToPixel(insetInDp, Application.getContext());
            InsetDrawable insetDrawable = new InsetDrawable(dialogColor, insetInPixels);
            alertDialog.getWindow().setBackgroundDrawable(insetDrawable);
        }

        return alertDialog;
    }

}
