/*
 * Shows a dialog announcing that a newer app version is on the server. Each of its three buttons
 * logs the tap, notifies an optional listener and dismisses the dialog. shouldNotify compares the
 * installed version name with the stored server version, dot part by dot part, to decide whether
 * the dialog is due. It returns false when the server version equals the one stored as ignored.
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
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.galtario.R;
import com.galtario.iblib.Application;
import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.util.MathUtil;

public class NewVersionNotificationFragment extends BaseDialogFragment {

    public final static String TAG = "NewVersionNotificationFragment";

    private View view;
    /**
     * Optional; each button checks it for null, so the dialog still dismisses without a listener.
     */
    private NewVersionNotificationListener listener;

    public NewVersionNotificationFragment() {
        super();
    }

    public interface NewVersionNotificationListener {
        public void onGoToStore();
        public void onRemind();
        public void onIgnore();
    }

    public void setListener(NewVersionNotificationListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {

        // Inflated with no root because the AlertDialog supplies the container when the view is
        // set.
        view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_app_update_notification, null);

        Button goToStore = view.findViewById(R.id.new_version_go_to_store);
        goToStore.setOnClickListener((e) -> {

            Application.log().addUI(TAG, "Open Google Play Store", DebugLogLevel.INFO);

            if (listener != null) {
                listener.onGoToStore();
            }

            Dialog dialog = getDialog();

            if (dialog != null) {
                dialog.dismiss();
            }

        });

        Button remind = view.findViewById(R.id.new_version_remind);
        remind.setOnClickListener((e) -> {

            Application.log().addUI(TAG, "Remind", DebugLogLevel.INFO);

            if (listener != null) {
                listener.onRemind();
            }

            Dialog dialog = getDialog();

            if (dialog != null) {
                dialog.dismiss();
            }

        });

        Button ignore = view.findViewById(R.id.new_version_ignore);
        ignore.setOnClickListener((e) -> {

            Application.log().addUI(TAG, "Ignore", DebugLogLevel.INFO);

            if (listener != null) {
                listener.onIgnore();
            }

            Dialog dialog = getDialog();

            if (dialog != null) {
                dialog.dismiss();
            }

        });

        TextView newVersionText = view.findViewById(R.id.new_version_text);
        // The format string receives the server version first and the installed version second.
        newVersionText.setText(Application.getContext().getResources().getString(R.string.ib_new_version_text,
                Application.preferences().getServerAppVersion(),
                Application.getVersionName()));

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.dialogAnimation));
        alertDialog.setView(this.view);

        AlertDialog dialog = alertDialog.create();

        if (dialog.getWindow() != null) {

            dialog.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

            // A transparent background inset by 20dp on every side leaves a visible margin around
            // the custom layout.
            ColorDrawable zero = new ColorDrawable(Color.TRANSPARENT);

            float margin = MathUtil.convertDpToPixel(20, Application.getContext());
            InsetDrawable inset = new InsetDrawable(zero, (int) margin);

            dialog.getWindow().setBackgroundDrawable(inset);

        }

        return dialog;
    }

    /**
     * Parts are compared numerically from the left, and the first unequal part decides. For
     * example, installed "2.3.1" against server "2.4" is 3<4 at index 1, so true. "2.4" against
     * "2.4.1" is equal up to index 1, then the installed version lacks a part, so true. "2.4.1"
     * against "2.4" finishes equal, so false. An empty server version gives false.
     */
    public static boolean shouldNotify() {

        boolean result = false;

        try {

            if (!Application.preferences().getServerAppVersion().isEmpty()) {

                String[] current = Application.getVersionName().split("\\.");
                String[] server = Application.preferences().getServerAppVersion().split("\\.");

                for (int i = 0; i < server.length; i++) {

                    if (current.length > i) {

                        if (Integer.parseInt(current[i]) > Integer.parseInt(server[i])) {

                            // Current is greater than server, so should not notify
                            break;

                        } else if (Integer.parseInt(current[i]) < Integer.parseInt(server[i])) {

                            // Current is less than server, should notify
                            result = true;
                            break;

                        }

                    } else {
                        // Current version has fewer parts than the server version
                        result = true;
                    }

                }

            }

        } catch(Exception e) {
            // A non-numeric part makes parseInt throw before any result is set at that index, so
            // the result stays false.
            Application.log().addGeneral(TAG, "Unable to validate version " + e.getMessage(), DebugLogLevel.WARN);
        }

        // A newer version is still suppressed when it exactly matches the ignored version, so a
        // later server version shows the dialog again.
        return result && !Application.preferences().getIgnoreAppVersionNotification().equals(Application.preferences().getServerAppVersion());
    }
}
