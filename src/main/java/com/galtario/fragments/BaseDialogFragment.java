/*
 * Base class for the app's dialogs: it connects to the hosting activity's action listener when the
 * dialog is created and applies the app's window theme to the default dialog.
 */
package com.galtario.fragments;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.galtario.ActionListener;
import com.galtario.BroadcastApplication;
import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.util.SystemUtil;

public class BaseDialogFragment extends DialogFragment {

    public static final String TAG = "BaseDialogFragment";

    ActionListener actionListener;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If the activity is not an ActionListener, only a warning is logged, and actionListener
        // stays null for subclasses.
        if(getActivity() instanceof ActionListener) {
            actionListener = (ActionListener) getActivity();
        } else {
            BroadcastApplication.log().addGeneral(TAG, "BaseDialogFragment unable to find action listener", DebugLogLevel.WARN);
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Subclasses that build their own dialog without calling this method do not get the window
        // theme applied here.
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // Set the window theme if necessary
        SystemUtil.setWindowTheme(dialog.getWindow());

        return dialog;
    }

}
