/*
 * Shows a modal prompt with a header, a text field filled with a default value, and OK and Cancel
 * buttons, and reports the result through an optional TextInputListener. newInstance packs the
 * four strings into the fragment arguments, onCreate reads them back into fields, and
 * onCreateDialog builds the view and AlertDialog from those fields, so the arguments must be set
 * before the fragment is created. Both buttons hide the soft keyboard and dismiss the dialog
 * before calling the listener, and onStop hides the keyboard again.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.galtario.BroadcastApplication;
import com.galtario.R;
import com.galtario.iblib.Application;
import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.util.MathUtil;

public class TextInputDialog extends BaseDialogFragment
{

    public static final String TAG = "TextInputDialog";
    public static final String BUNDLE_HEADER = "BUNDLE_HEADER";
    public static final String BUNDLE_DEFAULT_TEXT = "BUNDLE_DEFAULT_TEXT";
    public static final String BUNDLE_OK_TEXT = "BUNDLE_OK_TEXT";
    public static final String BUNDLE_CANCEL_TEXT = "BUNDLE_CANCEL_TEXT";

    /**
     * Optional; when null, a button press only closes the dialog. It is a plain field and is not
     * stored in the arguments, so a fragment recreated by the system starts without a listener.
     */
    private TextInputListener listener;

    /**
     * Kept in a field so the button handlers, which are created before the dialog exists, can
     * dismiss it; they only run after onCreateDialog has assigned it.
     */
    AlertDialog alertDialog;

    EditText inputText;
    Button cancelButton;
    Button okButton;

    String header;
    String inputDefault;
    String okText;
    String cancelText;

    public void setListener(TextInputListener listener)
    {
        this.listener = listener;
    }

    /**
     * Any of the four strings may be null. A null OK or Cancel text keeps the label from the
     * layout, and a null default leaves the field empty.
     */
    public static TextInputDialog newInstance(String header, String okText, String cancelText, String defaultText)
    {
        TextInputDialog fragment = new TextInputDialog();
        Bundle args = new Bundle();
        args.putString(TextInputDialog.BUNDLE_HEADER, header);
        args.putString(TextInputDialog.BUNDLE_OK_TEXT, okText);
        args.putString(TextInputDialog.BUNDLE_CANCEL_TEXT, cancelText);
        args.putString(TextInputDialog.BUNDLE_DEFAULT_TEXT, defaultText);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Without arguments all four fields stay null, which gives an empty header and field and
        // the layout's own button labels.
        if (getArguments() != null)
        {
            header = getArguments().getString(TextInputDialog.BUNDLE_HEADER);
            inputDefault = getArguments().getString(TextInputDialog.BUNDLE_DEFAULT_TEXT);
            okText = getArguments().getString(TextInputDialog.BUNDLE_OK_TEXT);
            cancelText = getArguments().getString(TextInputDialog.BUNDLE_CANCEL_TEXT);
        }
    }

    private View view;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_text_input_dialog, null);

        // Find Controls
        inputText = view.findViewById(R.id.text_input_edit_text);
        inputText.setText(inputDefault);

        cancelButton = view.findViewById(R.id.text_input_cancel_button);
        cancelButton.setOnClickListener(v -> {
            BroadcastApplication.log().addUI(TAG,"Cancel", DebugLogLevel.INFO);

            // The keyboard is hidden while the input view is still attached, and the listener is
            // called last, after the dialog is gone.
            actionListener.hideSoftKeyboard(inputText);
            alertDialog.dismiss();

            if (listener != null)
            {
                listener.onCancel();
            }
        });

        okButton = view.findViewById(R.id.text_input_ok_button);
        okButton.setOnClickListener(view ->
        {
            BroadcastApplication.log().addUI(TAG,"OK", DebugLogLevel.INFO);

            actionListener.hideSoftKeyboard(inputText);
            alertDialog.dismiss();

            if (listener != null)
            {
                // The text is passed exactly as typed, with no trimming; an empty field gives an
                // empty string.
                listener.onOk(inputText.getText().toString());
            }
        });

        // Set Header
        TextView headerTextView = view.findViewById(R.id.text_input_header);
        headerTextView.setText(header);
        // The layout's labels are replaced only when a text was supplied.
        if(okText != null) ((TextView)view.findViewById(R.id.text_input_ok_button)).setText(okText);
        if(cancelText != null) ((TextView)view.findViewById(R.id.text_input_cancel_button)).setText(cancelText);

        // Create Alert Dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.dialogAnimation));
        builder.setView(view);

        // Create Dialog
        alertDialog = builder.create();

        // The window background becomes transparent and is inset 20dp on every side, converted to
        // pixels for the screen density, so only the inflated layout shows, kept in from the
        // window edges.
        if (alertDialog.getWindow() != null)
        {
            ColorDrawable colorDrawable = new ColorDrawable(Color.TRANSPARENT);
            float px = MathUtil.convertDpToPixel(20, Application.getContext());
            InsetDrawable insetDrawable = new InsetDrawable(colorDrawable, (int) px);
            alertDialog.getWindow().setBackgroundDrawable(insetDrawable);
        }

        // Posted so that focus and the keyboard request run once the view is attached in the shown
        // dialog, not during creation.
        view.post(() -> {
            inputText.requestFocus();
            actionListener.showSoftKeyboard(inputText);
        });

        // Return Dialog
        return alertDialog;
    }

    @Override
    public void onStop()
    {
        // The keyboard is also hidden when the dialog leaves the screen without a button press,
        // for example when the host is stopped.
        super.onStop();

        // Hide any soft keyboard
        actionListener.hideSoftKeyboard(inputText);
    }

    /**
     * Exactly one of these methods is called for each button press, after the dialog has been
     * dismissed.
     */
    public interface TextInputListener
    {
        void onOk(String inputText);

        void onCancel();
    }
}
