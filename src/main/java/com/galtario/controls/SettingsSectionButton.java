/*
 * A settings row with a label, an optional icon, optional value text, a list of active entries and
 * a notification badge. Its constructors inflate nothing. set must be called first, because it
 * inflates the layout and looks up the views that setValue, setActiveList and setHighlight use.
 * Clicks go to a SettingsSectionButtonListener, together with a touch pulse animation and a log
 * entry naming the label.
 */
package com.galtario.controls;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.galtario.R;
import com.galtario.TouchPulseAnimator;
import com.galtario.iblib.Application;
import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.util.MathUtil;

public class SettingsSectionButton extends RelativeLayout {

    public static String TAG = "SettingsSectionButton";

    TextView valueTextView;
    LinearLayout activeListLayout;
    String[] activeList = new String[]{};

    RelativeLayout notificationLayer;
    TextView notificationText;

    public SettingsSectionButton(Context context) {
        super(context);
    }

    public SettingsSectionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SettingsSectionButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void set(String label, Integer iconResource, String value, SettingsSectionButtonListener listener) {

        inflate(getContext(), R.layout.settings_section_button, this);

        TextView labelTextView = (TextView) findViewById(R.id.settings_section_button_label);
        labelTextView.setText(label);

        activeListLayout = (LinearLayout) findViewById(R.id.settings_section_active_list);

        if(iconResource != null)
        {
            ImageView icon = (ImageView)findViewById(R.id.settings_section_button_icon);
            Drawable drawable =  ResourcesCompat.getDrawable(getResources(),iconResource,icon.getContext().getTheme());
            icon.setBackground(drawable);
            icon.setVisibility(VISIBLE);
            ViewGroup.LayoutParams iconParams = icon.getLayoutParams();
            // The icon is made square from the setting_icon_size integer resource, read as dp and
            // converted to pixels for the current density.
            iconParams.height = (int)MathUtil.convertDpToPixel(getResources().getInteger(R.integer.setting_icon_size),getContext());
            iconParams.width = (int)MathUtil.convertDpToPixel(getResources().getInteger(R.integer.setting_icon_size),getContext());
            icon.setLayoutParams(iconParams);
        }

        // A value replaces the arrow. valueTextView is assigned only here, so setValue depends on
        // set having been given a non-null value.
        if (value != null) {
            valueTextView = (TextView) findViewById(R.id.settings_section_button_value);
            valueTextView.setText(value);
            valueTextView.setVisibility(VISIBLE);

            findViewById(R.id.settings_section_button_arrow).setVisibility(GONE);
        }

        // Without a listener, the row gets neither the touch animation nor a click handler.
        if (listener != null) {
            this.setOnTouchListener(new TouchPulseAnimator(this));
            this.setOnClickListener(view -> {
                // The label is read at click time, so the log shows the text the label holds at
                // that moment.
                Application.log().addUI(TAG,labelTextView.getText().toString(),DebugLogLevel.INFO);
                listener.onClick(view);
            });
        }

        notificationLayer = (RelativeLayout) findViewById(R.id.settings_section_notification_layer);
        notificationText = (TextView) findViewById(R.id.settings_section_notification_text);
    }

    public void setValue(String value) {
        valueTextView.setText(value);
    }

    public void setActiveList(String[] activeList) {

        this.activeList = activeList;
        // The list is rebuilt from scratch on each call, so no entries from an earlier call
        // remain.
        activeListLayout.removeAllViews();

        for (int i = 0; i < activeList.length; i++) {

            TextView textView = new TextView(getContext());
            textView.setTextAppearance(getContext(), R.style.setting_active);
            textView.setText(activeList[i]);

            // Only entries after the first get top padding, so three entries give two gaps of
            // inner_margin_small.
            if (i > 0) {
                textView.setPadding(0, (int) getContext().getResources().getDimension(R.dimen.inner_margin_small), 0, 0);
            }

            activeListLayout.addView(textView);
        }

        // An empty array hides the whole list area.
        if (activeList.length > 0) {
            activeListLayout.setVisibility(VISIBLE);
        } else {
            activeListLayout.setVisibility(GONE);
        }
    }

    /**
     * A null text hides the badge, and any other text shows it with that text. Visibility is
     * changed only when it differs from the current state.
     */
    public void setHighlight(String text) {
        if (text == null) {
            if (notificationLayer.getVisibility() != GONE) {
                notificationLayer.setVisibility(GONE);
            }
        } else {
            if (notificationLayer.getVisibility() != VISIBLE) {
                notificationLayer.setVisibility(VISIBLE);
            }
            notificationText.setText(text);
        }
    }

    public interface SettingsSectionButtonListener {
        void onClick(View v);
    }
}
