/*
 * A settings row holding a label, a description and a themed switch. Every constructor inflates
 * the row and looks up its views in init, so set can be called right after construction. set fills
 * the texts from string resource ids and attaches the click listener to the switch itself rather
 * than to the whole row.
 */
package com.galtario.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galtario.R;

public class SettingsSwitch extends LinearLayout {

    TextView labelTextView, descriptionTextView;
    SwitchThemed settingsSwitch;

    public SettingsSwitch(Context context) {
        super(context);
        init();
    }

    public SettingsSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SettingsSwitch(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.settings_switch, this);

        labelTextView = (TextView) findViewById(R.id.settings_switch_label);
        descriptionTextView = (TextView) findViewById(R.id.settings_switch_desc);
        settingsSwitch = (SwitchThemed) findViewById(R.id.settings_switch);
    }

    public void set(Integer label, Integer description, boolean checked, View.OnClickListener onClickListener) {

        // A null resource id hides the matching text view instead of leaving it empty.
        if (label != null) {
            labelTextView.setText(getResources().getText(label));
        } else {
            labelTextView.setVisibility(GONE);
        }

        if (description != null) {
            descriptionTextView.setText(getResources().getText(description));
        } else {
            descriptionTextView.setVisibility(GONE);
        }

        settingsSwitch.setChecked(checked);
        settingsSwitch.setOnClickListener(onClickListener);
    }
}
