/*
 * Runs the change-email screen. The current address is read from user preferences into the first
 * field, and the user types a new one. The change button passes both texts to ChangeEmailTask,
 * whose callback either navigates back and shows the returned message, or stays and shows the
 * returned message or a fixed fallback. Header actions and cancel are handed to actionListener,
 * and the refresh and back overrides do nothing here.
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
import com.galtario.iblib.api.task.ChangeEmailTask;
import com.galtario.iblib.debug.DebugLogLevel;

public class ChangeEmailFragment extends BaseFragment {

    // Tag
    public static final String TAG = "ChangeEmailFragment";

    // Components
    View view;
    ImageButton backButton;
    TextView previousEmailTextView;
    TextView newEmailTextView;
    Button changeEmailButton;
    Button cancelButton;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Inflate view
        view = inflater.inflate(R.layout.fragment_change_email, container, false);

        // Header
        FragmentHeader header = view.findViewById(R.id.change_email_fragment_header);
        // Header events are not handled here; each action is forwarded unchanged to
        // actionListener.
        header.setListener((view, headerAction) -> {
            actionListener.headerAction(headerAction);
        });

        previousEmailTextView = view.findViewById(R.id.change_email_previous);
        // The change button later reads this field's text, not the preference, as the previous
        // address.
        previousEmailTextView.setText(Application.preferences().getUserEmail());

        newEmailTextView = view.findViewById(R.id.change_email_new);

        changeEmailButton = view.findViewById(R.id.change_email_button);
        // Both fields are read at click time, and the analytics call receives the typed new
        // address before the task has reported any result.
        changeEmailButton.setOnClickListener(v -> {
            // Log
            Application.log().addUI(TAG, "Change Email", DebugLogLevel.INFO);

            // Hide soft keyboard
            actionListener.hideSoftKeyboard(null);

            // Track email change
            AnswersManager.logChangeEmail(newEmailTextView.getText().toString());

            // Use task
            ChangeEmailTask changeEmailTask = new ChangeEmailTask(previousEmailTextView.getText().toString(), newEmailTextView.getText().toString(), response -> {
                // Ok?
                if (response != null && response.isSuccess()) {
                    // Back
                    if (actionListener != null) {
                        // Success navigates back first, then shows the message only when it is
                        // non-null, so a success with a null message closes the screen with no
                        // snackbar.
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
                        // Reached both when the response is null and when a failed response
                        // carries no message.
                        SnackbarManager.show("Unable to change email", null, false);
                    }
                }
            });
            // The screen stays open after this call; navigation and messages happen only inside
            // the callback.
            changeEmailTask.execute();
        });

        cancelButton = view.findViewById(R.id.change_email_cancel_button);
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

    @Override
    public void notifyDataRefreshed(boolean success) {

    }

    /**
     * Left empty, unlike ChangePasswordFragment, whose backAction hides the soft keyboard.
     */
    @Override
    public void backAction() {

    }
}
