/*
 * Base RecyclerView holder that looks up the apps header and subheader text views once, so
 * subclasses such as AppItemViewHolder reuse them.
 */
package com.galtario.adapters.holders;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galtario.R;

public class AppViewHolder extends RecyclerView.ViewHolder {

    public TextView header, subheader;

    /**
     * Constructor
     * @param view The View
     */
    public AppViewHolder(View view) {
        super(view);
        // Either field is null when the inflated layout has no view with that id.
        header = (TextView)view.findViewById(R.id.apps_header_text);
        subheader = (TextView)view.findViewById(R.id.apps_subheader_text);
    }
}
