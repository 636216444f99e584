/*
 * Runs the change-password screen. The change button passes the texts of its two password fields,
 * in layout order, to ChangePasswordTask. The task callback either navigates back and shows the
 * returned message, or stays and shows the returned message or a fixed fallback. Cancel and header
 * actions go to actionListener, and the back override only hides the soft keyboard.
 */
package com.galtario.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.galtario.AnswersManager;
import com.galtario.R;
import com.galtario.SnackbarManager;
import com.galtario.controls.FragmentHeader;
import com.galtario.iblib.Application;
import com.galtario.iblib.api.task.ChangePasswordTask;
import com.galtario.iblib.debug.DebugLogLevel;

public class ChangePasswordFragment extends BaseFragment {

    // Tag
    public static final String TAG = "ChangePasswordFragment";

    // Components
    View view;
    ImageButton backButton;
    TextView passwordTextView;
    TextView confirmPasswordTextView;
    Button changePasswordButton;
    Button cancelButton;

    /**
     * Only hides the soft keyboard; this method does not navigate anywhere itself.
     */
    @Override
    public void backAction() {
        // Hide keyboard
        actionListener.hideSoftKeyboard(null);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Inflate view
        view = inflater.inflate(R.layout.fragment_change_password, container, false);

        // Header
        FragmentHeader header = view.findViewById(R.id.change_password_fragment_header);
        // Header actions are forwarded unchanged to actionListener.
        header.setListener((view, headerAction) -> {
            actionListener.headerAction(headerAction);
        });

        // The field bound to change_password_previous is sent as the task's first argument, and
        // the one bound to change_password_new as its second.
        passwordTextView = view.findViewById(R.id.change_password_previous);
        confirmPasswordTextView = view.findViewById(R.id.change_password_new);

        changePasswordButton = view.findViewById(R.id.change_password_button);
        // The analytics event carries fixed strings only; none of the entered password text is
        // passed to it.
        changePasswordButton.setOnClickListener(v -> {
            // Log
            Application.log().addUI(TAG, "Change Password", DebugLogLevel.INFO);

            // Hide soft keyboard
            actionListener.hideSoftKeyboard(null);

            // Track password change
            AnswersManager.logEvent("change_password", "change_password", null);

            // Use change password task
            ChangePasswordTask changePasswordTask = new ChangePasswordTask(passwordTextView.getText().toString(), confirmPasswordTextView.getText().toString(), response -> {
                // Ok?
                if (response != null && response.isSuccess()) {
                    // Back
                    if (actionListener != null) {
                        // On success the screen closes before the message shows, and a null
                        // message means no snackbar at all.
                        actionListener.navigateBackAction();
                    }

                    // Show message
                    if (response.getMessage() != null) {
                        SnackbarManager.show(response.getMessage(), null, false);
                    }
                } else {
                    // Show message
                    if (response != null && response.getMessage() != null) {
                        SnackbarManager.show(response.getMessage(), null, false);
                    } else {
                        // Covers a null response as well as a failed response without a message.
                        SnackbarManager.show("Unable to change password", null, false);
                    }
                }
            });
            // Nothing else happens on click after this; the result is handled only in the
            // callback.
            changePasswordTask.execute();
        });

        cancelButton = view.findViewById(R.id.change_password_cancel_button);
        // Cancel never contacts the task; it just hides the keyboard and goes back.
        cancelButton.setOnClickListener(v -> {
            // Log
            Application.log().addUI(TAG, "Cancel", DebugLogLevel.INFO);

            // Hide soft keyboard
            actionListener.hideSoftKeyboard(null);

            // Back
            actionListener.navigateBackAction();
        });

        // Return
        return view;
    }

    /**
     * The override is empty; this screen does nothing on a data refresh.
     */
    @Override
    public void notifyDataRefreshed(boolean success) {

    }

}
