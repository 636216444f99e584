/*
 * Holds the views of a rounded selector item, namely a title, subtitle, description, a left and
 * right button and a progress bar, found by id in addition to the header views resolved by
 * AppViewHolder. detailsText is a plain string that callers store and read back through its getter
 * and setter.
 */
package com.galtario.adapters.holders;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;
import com.galtario.R;

/**
 * Rounded Selector Holder
 */
public class AppItemViewHolder extends AppViewHolder {

    public TextView title, subTitle, description;
    public MaterialButton leftButton, rightButton;
    public ProgressBar progressBar;

    /**
     * Not shown in any view here; it stays null until setDetailsText is called.
     */
    public String detailsText;

    /**
     * Constructor
     * @param view The View
     */
    public AppItemViewHolder(View view) {
        // The parent constructor resolves header and subheader first; findViewById returns null
        // for any id the inflated layout lacks, so every field may be null.
        super(view);
        title = (TextView) view.findViewById(R.id.rounded_selector_title);
        subTitle = (TextView)view.findViewById(R.id.rounded_selector_subtitle);
        description = (TextView)view.findViewById(R.id.rounded_selector_description);
        leftButton = (MaterialButton)view.findViewById(R.id.rounded_selector_left_button);
        rightButton = (MaterialButton)view.findViewById(R.id.rounded_selector_right_button);
        progressBar = (ProgressBar)view.findViewById(R.id.rounded_selector_progress);
    }

    /**
     * Returns the details
     * @return the details
     */
    public String getDetailsText() {
        return detailsText;
    }

    /**
     * Sets the details
     * @param details The details text to set
     */
    public void setDetailsText(String details) {
        this.detailsText = details;
    }

}
