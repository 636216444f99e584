/*
 * Shows a confirmation dialog with either a yes/no pair or a single OK button, configured entirely
 * through Bundle arguments. The factories pack header, message, button texts and colours into the
 * arguments, and onCreate unpacks them with defaults. onCreateDialog then inflates the layout,
 * wires the buttons, chooses which button row is visible and builds the AlertDialog. Each button
 * clears fireDismissEvent before dismissing and then calls onOk or onCancel, so onDismiss reaches
 * the listener only when the dialog closes some other way. Unlike the arguments, the listener is
 * held only in a field set by setListener.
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
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;

import com.galtario.BroadcastApplication;
import com.galtario.R;
import com.galtario.iblib.Application;
import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.util.ColorUtil;
import com.galtario.iblib.util.MathUtil;
import com.galtario.iblib.util.SystemUtil;

public class ConfirmationDialogFragment extends BaseDialogFragment {

    // Tag
    public static final String TAG = "ConfirmationDialogFragment";

    // Bundles
    public static final String BUNDLE_HEADER = "BUNDLE_HEADER";
    public static final String BUNDLE_MESSAGE = "BUNDLE_MESSAGE";
    public static final String BUNDLE_OK_TEXT = "BUNDLE_OK_TEXT";
    /**
     * Colour values are handled like the R.attr defaults in onCreate: they are passed to
     * ColorUtil.getAttrColor together with the view context.
     */
    public static final String BUNDLE_OK_COLOR = "BUNDLE_OK_COLOR";
    public static final String BUNDLE_CANCEL_TEXT = "BUNDLE_CANCEL_TEXT";
    public static final String BUNDLE_CANCEL_COLOR = "BUNDLE_CANCEL_COLOR";
    /**
     * No factory sets this key, so a caller must put it into a Bundle given to
     * newInstance(Bundle); otherwise the size is 16, in the TextView default unit of sp.
     */
    public static final String BUNDLE_TEXT_SIZE = "BUNDLE_TEXT_SIZE";
    /**
     * Only the four-string factory sets this, and only when cancelText is null.
     */
    public static final String BUNDLE_HIDE_CANCEL = "BUNDLE_HIDE_CANCEL";

    // Listener
    private ConfirmationListener listener;
    /**
     * Starts true; every button clears it before dismissing, so closing by a button never also
     * fires onDismiss.
     */
    boolean fireDismissEvent = true;

    // Set listener
    public void setListener(ConfirmationListener listener) {
        this.listener = listener;
    }

    // Variables
    String header;
    String message;
    String okText;
    String cancelText;
    int okColor;
    int cancelColor;
    int textSize;
    boolean hideCancel;

    // Dialog
    AlertDialog alertDialog;

    // Components
    View view;
    Button cancelButton;
    Button yesNoOkButton;
    Button okButton;
    TextView messageTextView;

    // Callback
    public interface ConfirmationListener {
        /**
         * Called after the dialog is dismissed by either OK button.
         */
        public void onOk();

        /**
         * Called after the dialog is dismissed by the cancel button.
         */
        public void onCancel();

        /**
         * Called only when the dialog closes without a button press, for example by back or an
         * outside tap.
         */
        public void onDismiss();
    }

    // Factory
    public static ConfirmationDialogFragment newInstance(Bundle args) {
        ConfirmationDialogFragment fragment = new ConfirmationDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Sets no button texts, so the layout's own labels are kept, and hideCancel stays false,
     * giving the yes/no row.
     */
    public static ConfirmationDialogFragment newInstance(String header, String message) {
        ConfirmationDialogFragment fragment = new ConfirmationDialogFragment();
        Bundle args = new Bundle();
        args.putString(BUNDLE_HEADER, header);
        args.putString(BUNDLE_MESSAGE, message);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Passing a null cancelText stores a null label and also sets the hide flag. For example,
     * newInstance("Error", "Failed", "OK", null) shows the OK-only row and is not cancelable.
     */
    public static ConfirmationDialogFragment newInstance(String header, String message, String okText, String cancelText) {
        ConfirmationDialogFragment fragment = new ConfirmationDialogFragment();
        Bundle args = new Bundle();
        args.putString(BUNDLE_HEADER, header);
        args.putString(BUNDLE_MESSAGE, message);
        args.putString(BUNDLE_OK_TEXT, okText);
        args.putString(BUNDLE_CANCEL_TEXT, cancelText);
        if (cancelText == null) {
            args.putBoolean(BUNDLE_HIDE_CANCEL, true);
        }
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Unlike the four-string version, this never sets the hide flag, so a null cancelText still
     * gives the two-button row with the layout's default cancel label.
     */
    public static ConfirmationDialogFragment newInstance(String header, String message, String okText, String cancelText, int okColor, int cancelColor) {
        ConfirmationDialogFragment fragment = new ConfirmationDialogFragment();
        Bundle args = new Bundle();
        args.putString(BUNDLE_HEADER, header);
        args.putString(BUNDLE_MESSAGE, message);
        args.putString(BUNDLE_OK_TEXT, okText);
        args.putString(BUNDLE_CANCEL_TEXT, cancelText);
        args.putInt(BUNDLE_OK_COLOR, okColor);
        args.putInt(BUNDLE_CANCEL_COLOR, cancelColor);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Validate
        if (getArguments() == null) {
            // Without arguments the fields keep their Java defaults: null texts, zero colours,
            // zero text size and hideCancel false. onCreateDialog still builds the dialog from
            // those values.
            Application.log().addGeneral(TAG, "Arguments not available", DebugLogLevel.ERROR);
            return;
        }

        // Get bundle
        header = getArguments().getString(BUNDLE_HEADER);
        message = getArguments().getString(BUNDLE_MESSAGE);
        okText = getArguments().getString(BUNDLE_OK_TEXT);
        cancelText = getArguments().getString(BUNDLE_CANCEL_TEXT);
        // The defaults keep two buttons and use the theme's primary and body colours for OK and
        // cancel.
        hideCancel = getArguments().getBoolean(BUNDLE_HIDE_CANCEL, false);
        okColor = getArguments().getInt(BUNDLE_OK_COLOR, R.attr.themeColorPrimary);
        cancelColor = getArguments().getInt(BUNDLE_CANCEL_COLOR, R.attr.themeColorBody);
        textSize = getArguments().getInt(BUNDLE_TEXT_SIZE, 16);

        // Log
        Application.log().addGeneral(TAG, "Showing dialog - header:" + (header == null ? "null" : header) + " message: " + (message == null ? "null" : message), DebugLogLevel.INFO);
    }

    /**
     * The layout is inflated with a null parent because the AlertDialog built below becomes its
     * container.
     */
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {

        // Inflate view
        view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_confirmation_dialog, null);

        // Components
        cancelButton = view.findViewById(R.id.confirmation_yes_no_cancel_button);
        // The order matters: the flag is cleared before dismiss, so onDismiss skips
        // listener.onDismiss, and the listener then gets onCancel once.
        cancelButton.setOnClickListener(v -> {
            // Log
            BroadcastApplication.log().addUI(TAG, "Cancel", DebugLogLevel.INFO);

            // Cancel dismiss event
            fireDismissEvent = false;

            // Dismiss
            alertDialog.dismiss();

            // Fire listener
            if (listener != null) {
                listener.onCancel();
            }
        });
        cancelButton.setTextColor(ColorUtil.getAttrColor(view.getContext(), cancelColor));

        // OK button of the two-button row; okButton below is the single-button row's copy. Both
        // run the same click steps and call onOk.
        yesNoOkButton = view.findViewById(R.id.confirmation_yes_no_ok_button);
        yesNoOkButton.setOnClickListener(v -> {
            // Log
            BroadcastApplication.log().addUI(TAG, "Yes/No/OK", DebugLogLevel.INFO);

            // Cancel dismiss event
            fireDismissEvent = false;

            // Dismiss
            alertDialog.dismiss();

            // Fire listener
            if (listener != null) {
                listener.onOk();
            }
        });
        yesNoOkButton.setTextColor(ColorUtil.getAttrColor(view.getContext(), okColor));

        okButton = view.findViewById(R.id.confirmation_ok_button);
        okButton.setOnClickListener(v -> {
            // Log
            BroadcastApplication.log().addUI(TAG, "OK", DebugLogLevel.INFO);

            // Cancel dismiss event
            fireDismissEvent = false;

            // Dismiss
            alertDialog.dismiss();

            // Fire listener
            if (listener != null) {
                listener.onOk();
            }
        });
        okButton.setTextColor(ColorUtil.getAttrColor(view.getContext(), okColor));

        // Header
        TextView headerTextView = view.findViewById(R.id.confirmation_header);
        // A null header or message leaves the TextView empty.
        headerTextView.setText(header);

        // Message
        messageTextView = view.findViewById(R.id.confirmation_message);
        messageTextView.setText(message);
        messageTextView.setTextSize(textSize);

        // Text
        if (okText != null) {
            // Both OK buttons get the text, so whichever row is visible shows it; a null okText
            // keeps the layout labels.
            okButton.setText(okText);
            yesNoOkButton.setText(okText);
        }
        if (cancelText != null) {
            cancelButton.setText(cancelText);
        }

        // Hide cancel?
        if (hideCancel) {
            // OK-only mode shows just the single-button row, and setCancelable(false) stops back
            // and outside taps from closing the dialog.
            view.findViewById(R.id.confirmation_button_yes_no_layout).setVisibility(View.GONE);
            view.findViewById(R.id.confirmation_button_ok_layout).setVisibility(View.VISIBLE);

            // When hiding cancel (ok only version) it should never be cancelable
            setCancelable(false);
        } else {
            view.findViewById(R.id.confirmation_button_yes_no_layout).setVisibility(View.VISIBLE);
            view.findViewById(R.id.confirmation_button_ok_layout).setVisibility(View.GONE);
        }

        // Enhanced focus for TV devices
        if (SystemUtil.isTVDevice()) {
            // On TV devices each button gets the rounded TV background and a TvMenuFocusListener.
            okButton.setBackground(ResourcesCompat.getDrawable(Application.getContext().getResources(), R.drawable.btn_tv_rounded, okButton.getContext().getTheme()));
            okButton.setOnFocusChangeListener(new TvMenuFocusListener());

            yesNoOkButton.setBackground(ResourcesCompat.getDrawable(Application.getContext().getResources(), R.drawable.btn_tv_rounded, yesNoOkButton.getContext().getTheme()));
            yesNoOkButton.setOnFocusChangeListener(new TvMenuFocusListener());

            cancelButton.setBackground(ResourcesCompat.getDrawable(Application.getContext().getResources(), R.drawable.btn_tv_rounded, cancelButton.getContext().getTheme()));
            cancelButton.setOnFocusChangeListener(new TvMenuFocusListener());

            // Initial focus goes to the OK button of the visible row, so the D-pad starts on the
            // confirm action.
            if (hideCancel) {
                okButton.requestFocus();
            } else {
                yesNoOkButton.requestFocus();
            }
        }

        // Dialog
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.dialogAnimation));
        // The builder's context is wrapped with the dialogAnimation style, so the dialog uses that
        // theme.
        alertDialogBuilder.setView(view);
        alertDialog = alertDialogBuilder.create();

        // Show keyboard
        if (alertDialog.getWindow() != null) {
            // Asks for the soft keyboard to be shown when the dialog window gets focus.
            alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

            // The window background becomes a transparent drawable inset on every side by
            // MathUtil.convertDpToPixel(20), so only the inflated layout is drawn, with a margin
            // from the window edges.
            ColorDrawable colorDrawable = new ColorDrawable(Color.TRANSPARENT);
            float inset = MathUtil.convertDpToPixel(20, Application.getContext());
            InsetDrawable insetDrawable = new InsetDrawable(colorDrawable, (int) inset);
            alertDialog.getWindow().setBackgroundDrawable(insetDrawable);
        }

        // DialogFragment shows and dismisses this instance; the button handlers dismiss it through
        // the alertDialog field.
        return alertDialog;
    }

    @Override
    public void onViewCreated(final View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * The base class runs first, and the listener hears of the dismissal only while
     * fireDismissEvent is still true.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (listener != null && fireDismissEvent) {
            listener.onDismiss();
        }
    }

}
