/*
 * Shows instructions for excluding the app from battery optimization. The static shouldShowTips
 * check lets callers decide whether to show the screen at all. onCreateView picks the instruction
 * text and the settings intent from the device vendor check and the SDK level. The header and the
 * skip button both leave the screen and then call the optional listener's onClose.
 */
package com.galtario.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.galtario.R;
import com.galtario.controls.FragmentHeader;
import com.galtario.iblib.Application;
import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.util.SystemUtil;

public class DozeTipsFragment extends BaseFragment {

    public static final String TAG = "DozeTipsFragment";

    View view;
    FragmentHeader fragmentHeader;
    Button openSettingsButton;
    Button skipButton;
    TextView dozeInstructionsTextView;

    /**
     * Optional; every use is guarded by a null check.
     */
    public DozeTipsFragmentListener listener;

    public interface DozeTipsFragmentListener {
        void onClose();
    }

    public void setListener(DozeTipsFragmentListener listener) {
        this.listener = listener;
    }

    /**
     * True only when all three conditions hold: the SDK is at or below R, the tips preference is
     * on, and the app is still subject to battery optimization. On any SDK above R it is always
     * false.
     */
    public static boolean shouldShowTips() {

        // Show only up to R, if tips are enabled and battery optimization is still active for the app
        if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.R && Application.preferences().getShowDozeTips() && !SystemUtil.isIgnoringBatteryOptimizations()) {
            return true;
        } else {
            return false;
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_doze_tips, container, false);

        // Header
        fragmentHeader = (FragmentHeader)view.findViewById(R.id.doze_fragment_header);
        // Back pops the activity's back stack directly, and other actions go to the host. In both
        // cases onClose is called afterwards, even when the activity is null.
        fragmentHeader.setListener((v, actionType) -> {
            if (actionType.equals(FragmentHeader.HeaderActionType.BACK)) {
                if (getActivity() != null) {
                    getActivity().getSupportFragmentManager().popBackStack();

                }
            } else {
                actionListener.headerAction(actionType);
            }

            if (listener != null) {
                listener.onClose();
            }

        });

        // View app settings button
        openSettingsButton = (Button)view.findViewById(R.id.doze_view_app_settings_button);

        // Skip button
        skipButton = (Button)view.findViewById(R.id.doze_skip_button);
        skipButton.setOnClickListener(v -> {

            // Skip sends a BACK action through the host instead of popping the stack itself, then
            // notifies the listener.
            actionListener.headerAction(FragmentHeader.HeaderActionType.BACK);
            if (listener != null) {
                listener.onClose();
            }

        });

        // Instructions
        dozeInstructionsTextView = (TextView) view.findViewById(R.id.doze_check_instructions);

        // Instructions for S11
        if (SystemUtil.isSamsungDevice() && android.os.Build.VERSION.SDK_INT == Build.VERSION_CODES.R) {
            dozeInstructionsTextView.setText(getResources().getText(R.string.ib_doze_instructions_s11));
            openSettingsButton.setOnClickListener(v -> {

                // Open the device settings
                Application.log().addUI(TAG, "openSettingsButton", DebugLogLevel.INFO);
                Intent intent = new Intent("android.settings.SETTINGS");
                // Only this branch adds the new-task and clear-top flags to the settings intent.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);

            });
        }
        // Instructions for S10
        else if (SystemUtil.isSamsungDevice() && android.os.Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
            dozeInstructionsTextView.setText(getResources().getText(R.string.ib_doze_instructions_s10));
            openSettingsButton.setOnClickListener(v -> {

                // Open the device settings
                Application.log().addUI(TAG, "openSettingsButton", DebugLogLevel.INFO);
                Intent intent = new Intent("android.settings.SETTINGS");
                startActivity(intent);

            });
        }
        // Instructions for R and later
        else if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            dozeInstructionsTextView.setText(getResources().getText(R.string.ib_doze_instructions_default));
            openSettingsButton.setOnClickListener(v -> {

                Application.log().addUI(TAG, "openSettingsButton", DebugLogLevel.INFO);
                // Opens the system app details page for the package named in the URI.
                Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:com.iBroadcast"));
                startActivity(intent);

            });
        }
        // Instructions for P and Q
        else if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Covers P and Q that failed the vendor check; R and above were taken by the branch
            // before it.
            dozeInstructionsTextView.setText(getResources().getText(R.string.ib_doze_instructions_9));
            openSettingsButton.setOnClickListener(v -> {

                // Open the device settings
                Application.log().addUI(TAG, "openSettingsButton", DebugLogLevel.INFO);
                Intent intent = new Intent("android.settings.SETTINGS");
                startActivity(intent);

            });
        }

        return view;
    }

    /**
     * No screen-specific back handling; the header and skip button handle leaving.
     */
    @Override
    public void backAction() {

    }

    /**
     * Nothing on this screen depends on refreshed data.
     */
    @Override
    public void notifyDataRefreshed(boolean success) {

    }
}
