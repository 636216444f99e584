package com.galtario.fragments;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galtario.AnswersManager;
import com.galtario.R;
import com.galtario.adapters.MessagesAdapter;
import com.galtario.controls.FragmentHeader;
import com.galtario.iblib.Application;
import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.messaging.Message;
import com.galtario.iblib.messaging.Messages;

import java.util.Date;

public class FeedbackFragment extends BaseFragment {
    public static final String TAG = "FeedbackFragment";
    MessagesAdapter adapter;
    ImageButton backButton;
    LinearLayoutManager layoutManager;
    EditText messageInput;
    RecyclerView recyclerView;
    TextView sendButton;
    View view;

    @Override
    public void notifyDataRefreshed(boolean requestLibrary) {
        // Relies on onCreateView having run, since adapter and recyclerView are assigned only
        // there.
        adapter.notifyDataSetChanged();
        recyclerView.scrollToPosition(0);
        flagRead();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_feedback, container, false);
        FragmentHeader fragmentHeader = view.findViewById(R.id.feedback_fragment_header);
        fragmentHeader.setListener((view, type) -> actionListener.headerAction(type));
        messageInput = view.findViewById(R.id.feedback_message_input_edit_text);
        // The draft is restored before the watcher is attached, so restoring it does not write
        // back to preferences.
        messageInput.setText(Application.preferences().getFeedbackInput());
        messageInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Persists on every change, including the clear() after sending, which stores an
                // empty draft.
                Application.preferences().setFeedbackInput(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Trimming means whitespace-only input such as "  " keeps the button disabled.
                enableSave(!s.toString().trim().isEmpty());
            }
        });
        sendButton = view.findViewById(R.id.feedback_send_button);
        sendButton.setOnClickListener(view -> {
            Application.log().addUI(TAG, "Send message", DebugLogLevel.INFO);
            Application.log().addReleaseType("PRODUCTION");
            Application.log().addPreferences();
            Application.log().addDevice("Application", Application.log().getDeviceInfo(), DebugLogLevel.INFO);
            // The message body is the untrimmed input text.
            Message message = new Message(-1L, Messages.IB_USER_ID, Application.preferences().getUserId(), new Date(), null, messageInput.getText().toString());
            actionListener.sendMessage(message);
            Messages.add(message);
            adapter.notifyDataSetChanged();
            // Clearing fires the watcher, which empties the saved draft and disables the send
            // button.
            messageInput.getText().clear();
        });
        sendButton.setGravity(Gravity.BOTTOM);
        // Has to follow the sendButton lookup above; it sets the initial enabled state from the
        // restored draft.
        enableSave(!messageInput.getText().toString().trim().isEmpty());
        layoutManager = new LinearLayoutManager(getActivity());
        // Reverse layout draws adapter position 0 at the bottom, so scrollToPosition(0) brings
        // that end of the list into view.
        layoutManager.setReverseLayout(true);
        recyclerView = view.findViewById(R.id.feedback_messages_recycler_view);
        recyclerView.setHasFixedSize(false);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new MessagesAdapter();
        recyclerView.setAdapter(adapter);
        recyclerView.post(() -> {
            recyclerView.scrollToPosition(0);
            flagRead();
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        AnswersManager.logEvent("show_view", "faq", null);
    }

    @Override
    public void backAction() {

    }

    private void flagRead() {
        // Looks only at the last element of the Messages list and sends a read report on each
        // refresh while that message still has no read date.
        if (!Messages.getMessages().isEmpty()) {
            Message message = (Message) Messages.getMessages().get(Messages.getMessages().size() - 1);
            if (message.getFromUserId() == Messages.IB_USER_ID && message.getDateRead() == null) {
                actionListener.readMessage(message.getId());
            }
        }
    }

    private void enableSave(boolean enabled) {
        sendButton.setEnabled(enabled);
        if (enabled) {
            sendButton.setAlpha(1.0f);
        } else {
            sendButton.setAlpha(0.5f);
        }
    }
}
