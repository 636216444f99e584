/*
 * Shows chat messages from the shared Messages store as bubbles. Each row holds both an incoming
 * and an outgoing layout, and only one of them is visible. The adapter keeps no list of its own:
 * count and items are read from Messages.getMessagesAdapter() on every call, so a change to that
 * store needs a matching notify call before the list is redrawn. Incoming rows show when the
 * message was sent, and outgoing rows show whether and when it was read, using format strings from
 * the application context. Unread outgoing messages get the primary colour and read ones a
 * greyscale colour.
 */
package com.galtario.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.galtario.R;
import com.galtario.iblib.Application;
import com.galtario.iblib.messaging.Message;
import com.galtario.iblib.messaging.Messages;
import com.galtario.iblib.util.ColorUtil;

public class MessagesAdapter extends RecyclerView.Adapter<MessagesAdapter.MessageViewHolder> {
    public static final String TAG = "MessagesAdapter";

    /**
     * Looks up both bubble variants once per view, so setMessage can switch between them without
     * further findViewById calls.
     */
    public static class MessageViewHolder extends RecyclerView.ViewHolder {

        LinearLayout linearLayoutIncoming;
        LinearLayout linearLayoutOutgoing;

        TextView textViewIncoming;
        TextView textViewOutgoing;

        TextView textViewTimestampIncoming;
        TextView textViewTimestampOutgoing;

        View view;

        public MessageViewHolder(View view){
            super(view);
            this.view = view;

            textViewIncoming = view.findViewById(R.id.chat_bubble_text_incoming);
            textViewOutgoing = this.view.findViewById(R.id.chat_bubble_text_outgoing);

            textViewTimestampIncoming = this.view.findViewById(R.id.chat_bubble_text_incoming_timestamp);
            textViewTimestampOutgoing = this.view.findViewById(R.id.chat_bubble_text_outgoing_timestamp);

            linearLayoutIncoming = this.view.findViewById(R.id.chat_bubble_text_incoming_layout);
            linearLayoutOutgoing = this.view.findViewById(R.id.chat_bubble_text_outgoing_layout);
        }

        /**
         * Sets the text, timestamp and colour for the side the message belongs to, then sets the
         * visibility of both layouts, because a recycled row may have shown the opposite
         * direction.
         */
        public void setMessage(Message message) {
            String messageText = message.getMessage();

            if (message.isInbound()){
                textViewIncoming.setText(messageText);
                // An incoming message without a send date shows no timestamp line at all.
                if (message.getDateSent() == null){
                    textViewTimestampIncoming.setVisibility(View.GONE);
                } else {
                    textViewTimestampIncoming.setVisibility(View.VISIBLE);
                    textViewTimestampIncoming.setText(getReadStatusText(message));
                    textViewTimestampIncoming.setTextColor(ColorUtil.getAttrColor(this.view.getContext(), R.attr.themeColorGreyscale));
                }

                linearLayoutIncoming.setVisibility(View.VISIBLE);
                linearLayoutOutgoing.setVisibility(View.GONE);
            } else {
                textViewOutgoing.setText(messageText);
                // Outgoing rows always show the timestamp line, with either the read time or the
                // not-read text; only its colour depends on the read date.
                textViewTimestampOutgoing.setText(getReadStatusText(message));
                if (message.getDateRead() != null){
                    textViewTimestampOutgoing.setTextColor(ColorUtil.getAttrColor(this.view.getContext(), R.attr.themeColorGreyscale));
                } else {
                    textViewTimestampOutgoing.setTextColor(ColorUtil.getAttrColor(this.view.getContext(), R.attr.themeColorPrimary));
                }

                linearLayoutIncoming.setVisibility(View.GONE);
                linearLayoutOutgoing.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Picks one of four strings: inbound with or without a sent date, and outbound with or
         * without a read date. The dated variants pass the date into String.format, so those
         * resources must hold a specifier that accepts it.
         */
        private String getReadStatusText(Message message) {
            if (message.isInbound()) {
                return message.getDateSent() != null ?
                        String.format(Application.getContext().getResources().getString(R.string.ib_message_incoming_sent),
                                message.getDateSent()) :
                        Application.getContext().getResources().getString(R.string.ib_message_incoming_sent_no_date);
            } else {
                return message.getDateRead() != null ?
                        String.format(Application.getContext().getResources().getString(R.string.ib_message_outgoing_read),
                                message.getDateRead()) :
                        Application.getContext().getResources().getString(R.string.ib_message_outgoing_not_read);
            }
        }
    }

    @NonNull
    @Override
    public MessagesAdapter.MessageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View rowView = inflater.inflate(R.layout.chat_bubble_layout, parent, false);
        return new MessagesAdapter.MessageViewHolder(rowView);
    }

    @Override
    public void onBindViewHolder(@NonNull MessagesAdapter.MessageViewHolder holder, int position) {
        // Each position maps directly to the same index in the store, with no header offset.
        holder.setMessage(Messages.getMessagesAdapter().get(position));
    }

    @Override
    public int getItemCount() {
        return Messages.getMessagesAdapter().size();
    }
}
