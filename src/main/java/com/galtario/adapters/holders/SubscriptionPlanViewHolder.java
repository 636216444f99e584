/*
 * Holder for a subscription plan row that exposes its title view, separator view and item view
 * through getters. The two child views are looked up once, in the constructor.
 */
package com.galtario.adapters.holders;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galtario.R;

public class SubscriptionPlanViewHolder extends RecyclerView.ViewHolder {
    private TextView titleTextView;
    private View separator;

    public TextView getTitleTextView() {
        return titleTextView;
    }

    public View getSeparator() {
        return separator;
    }

    public View getView() {
        return itemView;
    }

    public SubscriptionPlanViewHolder(View itemView) {
        super(itemView);

        titleTextView = (TextView) itemView.findViewById(R.id.subscription_plan_title);
        // The separator is fetched as a plain View, so the layout may use any view type for it.
        separator = itemView.findViewById(R.id.subscription_plan_separator);
    }
}
