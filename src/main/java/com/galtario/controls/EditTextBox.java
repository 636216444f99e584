/*
 * Combines a hint label, a text field and an edit button into one field that shows its framed
 * background only while the field has focus. Focus changes drive the isEditing flag. That flag
 * decides the background and whether a text change counts as a user edit for hasEdited. The edit
 * button focuses the field and asks the EditTextBoxListener to raise the soft keyboard. While the
 * control is disabled, the button and focus handlers return early and change nothing.
 */
package com.galtario.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.google.android.material.textfield.TextInputLayout;
import com.galtario.R;
import com.galtario.iblib.Application;
import com.galtario.iblib.debug.DebugLogLevel;

public class EditTextBox extends RelativeLayout {
    public static final String TAG = "EditTextBox";
    private TextView hintTextView;
    private EditText editTextBox;
    private ImageButton editTextButton;
    private TextInputLayout textInputLayout;
    private EditTextBoxListener listener;

    private boolean isEditing = false;
    /**
     * Set only by text changes made while the field has focus, and never cleared. A setText call
     * while the field is unfocused does not mark the box as edited.
     */
    private boolean hasEdited = false;

    public EditTextBox(Context context) {
        super(context);
        initContext(context);
    }

    public EditTextBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        initContext(context);
        // The one-argument constructor skips initAttributes, so the hint label keeps whatever the
        // layout file gives it.
        initAttributes(context, attrs);
    }

    public EditTextBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initContext(context);
        initAttributes(context, attrs);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Passed down to the inner field so it stops taking input. The click and focus handlers
        // also check isEnabled themselves.
        editTextBox.setEnabled(enabled);
    }

    public boolean hasEdited() {
        return hasEdited;
    }

    private void initContext(Context context) {
        inflate(context, R.layout.edit_text_box, this);


        hintTextView = findViewById(R.id.edit_text_box_hint);
        editTextBox = findViewById(R.id.edit_text_box);
        textInputLayout = findViewById(R.id.edit_text_box_input_layout);

        editTextButton = findViewById(R.id.edit_text_box_button);
        editTextButton.setOnClickListener(v -> {
            Application.log().addUI(TAG, "Edit Text", DebugLogLevel.INFO);
            if(!isEnabled())
                return;

            // Acts only when not already editing. The cursor goes to the end of the current text,
            // e.g. position 5 for "hello".
            if (!isEditing) {
                editTextBox.requestFocus();
                editTextBox.setSelection(editTextBox.getText().length());
                if (listener != null)
                    listener.onShowSoftKeyboard(v);
            }

        });

        editTextBox.setOnFocusChangeListener((v, hasFocus) -> {
            // While disabled, focus changes are ignored, so isEditing and the background keep
            // their last state.
            if(!isEnabled())
                return;

            // Logs the value once when focus leaves the field after editing, which marks the end
            // of an edit.
            if (isEditing && !hasFocus) {
                Application.log().addGeneral(TAG, "Changed TextBox value to: " + editTextBox.getText(), DebugLogLevel.INFO);
            }
            isEditing = hasFocus;

            updateBackground();
        });

        editTextBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (isEditing)
                    hasEdited = true;
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    private void initAttributes(Context context, AttributeSet attrs) {
        try (TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.EditTextBox, 0, 0)) {
            String label = ta.getString(R.styleable.EditTextBox_hint);
            if (label != null) {
                hintTextView.setText(label);
            } else {
                // With no hint attribute, the label is removed from the layout instead of showing
                // empty.
                hintTextView.setVisibility(GONE);
            }
        }
    }

    public void setText(String text) {
        editTextBox.setText(text);
    }

    public String getText() {
        return editTextBox.getText().toString();
    }

    public void setInputType(int inputType) {
        editTextBox.setInputType(inputType);
    }

    public void setListener(EditTextBoxListener listener) {
        this.listener = listener;
    }

    public boolean isEditing() {
        return isEditing;
    }

    private void updateBackground() {
        if (isEditing)
            textInputLayout.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.bg_edittext, getContext().getTheme()));
        else
            textInputLayout.setBackground(null);
    }


    public interface EditTextBoxListener {
        void onShowSoftKeyboard(View v);
    }
}
