/*
 * Shows the end-of-queue footer message, chosen from the player's repeat preference and whether
 * radio is on. The text only changes when generateText runs, so it has to be called again after
 * either preference changes.
 */
package com.galtario.adapters.holders;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galtario.R;
import com.galtario.iblib.Application;
import com.galtario.iblib.queue.RepeatState;

public class FooterViewHolder extends RecyclerView.ViewHolder {

    public static final String TAG = "FooterViewHolder";
    public TextView actionTextView;

    public FooterViewHolder(View view) {
        super(view);
        actionTextView = (TextView)view.findViewById(R.id.list_queue_footer);
    }

    public void generateText() {

        // The text starts empty, so a repeat id matching none of NONE, ONE or ALL with radio off
        // leaves the footer blank.
        String text = "";

        // With no repeat and radio on, the radio message is shown on its own.
        if (Application.preferences().getPlayerRepeat().equals(RepeatState.NONE.getId()) && Application.preferences().getUseRadio()) {
            text += itemView.getResources().getString(R.string.ib_end_of_queue_radio);
        } else {
            if (Application.preferences().getPlayerRepeat().equals(RepeatState.NONE.getId())) {
                text += itemView.getResources().getString(R.string.ib_end_of_queue);
            } else {
                if(Application.preferences().getPlayerRepeat().equals(RepeatState.ONE.getId())) {
                    text += itemView.getResources().getString(R.string.ib_end_of_queue_repeat_song);
                } else if(Application.preferences().getPlayerRepeat().equals(RepeatState.ALL.getId())) {
                    text += itemView.getResources().getString(R.string.ib_end_of_queue_repeat);
                }

                // When repeating, radio cannot continue the queue, so the radio-disabled message
                // is appended; for example, repeat ONE with radio on gives the repeat-song text
                // followed by the radio-disabled text.
                if (Application.preferences().getUseRadio()) {
                    text += itemView.getResources().getString(R.string.ib_end_of_queue_radio_disabled);
                }
            }
        }
        actionTextView.setText(text);
    }
}
