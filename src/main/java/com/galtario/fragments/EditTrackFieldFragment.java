package com.galtario.fragments;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galtario.R;
import com.galtario.adapters.EditTrackAutoFillAdapter;
import com.galtario.controls.FragmentHeader;
import com.galtario.iblib.Application;
import com.galtario.iblib.debug.DebugLogLevel;

public class EditTrackFieldFragment extends BaseFragment implements EditTrackAutoFillAdapter.EditTrackAutoFillListener {

    public static final String TAG = "EditTrackFieldFragment";
    TextView chooseText;
    EditTrackAutoFillAdapter editTrackAutoFillAdapter;
    TextView enterText;
    FragmentHeader fragmentHeader;
    LinearLayoutManager layoutManager;
    LinearLayout linearLayout;
    /**
     * Chooses the header and prompt strings in onCreateView: 0 uses the album strings, 1 the
     * artist strings, and any other value leaves the layout's own texts; it is also handed to the
     * adapter.
     */
    Integer mode = 0;
    /**
     * Text being edited; the text watcher and onSelect keep it equal to the EditText, and it is
     * what Save passes to the listener.
     */
    String value;
    EditTrackFieldFragmentListener listener;
    RecyclerView recyclerView;
    EditText valueText;
    View view;

    public void setListener(EditTrackFieldFragmentListener listener) {
        this.listener = listener;
    }

    public static EditTrackFieldFragment newInstance(Integer mode, String value) {
        EditTrackFieldFragment fragment = new EditTrackFieldFragment();
        Bundle args = new Bundle();
        args.putInt("mode", mode);
        args.putString("value", value);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mode = getArguments().getInt("mode", 0);
            // The two-argument getString falls back to the given default when the key is absent or
            // maps to null, so value is non-null after this branch.
            value = getArguments().getString("value", "");
        }
        // Built here, before any view exists, so notifyDataRefreshed can always call update; with
        // no valueText yet it filters on empty text.
        editTrackAutoFillAdapter = new EditTrackAutoFillAdapter(mode);
        editTrackAutoFillAdapter.setListener(this);
    }

    @Override
    public void notifyDataRefreshed(boolean requestLibrary) {
        LinearLayout existingLayout = linearLayout;
        // Reveals the suggestions block only when it exists and is hidden; onCreateView sets it
        // GONE, so it first appears on the posted refresh.
        if (!(existingLayout == null || existingLayout.getVisibility() == View.VISIBLE)) {
            linearLayout.setVisibility(View.VISIBLE);
        }
        String text = valueText != null ? valueText.getText().toString() : "";
        editTrackAutoFillAdapter.update(text);
    }

    @Override
    public void backAction() {
        actionListener.hideSoftKeyboard(null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_edit_track_field, container, false);
        recyclerView = view.findViewById(R.id.edit_track_recycler_view);
        linearLayout = view.findViewById(R.id.edit_track_existing_layout);
        enterText = view.findViewById(R.id.track_edit_enter_text);
        chooseText = view.findViewById(R.id.track_edit_choose_text);
        fragmentHeader = view.findViewById(R.id.edit_track_fragment_header);
        fragmentHeader.setListener((headerView, type) -> actionListener.headerAction(type));
        fragmentHeader.activateButton(getResources().getString(R.string.ib_save), button -> {
            // Sends the value field rather than reading the EditText, which is equivalent because
            // the watcher and onSelect keep the two in step.
            Application.log().addUI(TAG, "Save: " + value, DebugLogLevel.INFO);
            EditTrackFieldFragmentListener editTrackFieldFragmentListener = listener;
            if (editTrackFieldFragmentListener != null) {
                editTrackFieldFragmentListener.onSave(value);
            }
            actionListener.hideSoftKeyboard(null);
            actionListener.navigateBackAction();
        });
        valueText = view.findViewById(R.id.edit_track_value);
        // The initial text is set before the watcher is attached, so filling the field does not
        // trigger a refresh.
        valueText.setText(value);
        valueText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // onSelect assigns value before calling setText, so the change it causes matches
                // value and is skipped here; the list is not re-filtered over the checkmark just
                // shown, while each typed character still refreshes.
                if (!editable.toString().equals(value)) {
                    value = editable.toString();
                    notifyDataRefreshed(false);
                }
            }
        });
        linearLayout.setVisibility(View.GONE);
        switch (mode) {
            case 0:
                fragmentHeader.setTitleText(getResources().getString(R.string.track_edit_album));
                enterText.setText(R.string.track_edit_enter_album);
                chooseText.setText(R.string.track_edit_choose_album);
                break;
            case 1:
                fragmentHeader.setTitleText(getResources().getString(R.string.track_edit_artist));
                enterText.setText(R.string.track_edit_enter_artist);
                chooseText.setText(R.string.track_edit_choose_artist);
                break;
        }
        recyclerView.setAdapter(editTrackAutoFillAdapter);
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        // post defers this until the view is attached, so focus, cursor placement and the keyboard
        // request act on a live view, followed by the first suggestion refresh.
        view.post(() -> {
            startEditingText(valueText);
            notifyDataRefreshed(false);
        });
        return view;
    }

    /**
     * Stores the chosen suggestion as the value and marks only that row's checkmark among the
     * holders found. Each visible row is matched by its holder's adapter position.
     */
    @Override
    public void onSelect(int position, String value, String info) {
        this.value = value;
        valueText.setText(value);
        // Only rows currently attached as children are visited; rows scrolled out of view are not
        // touched here.
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            EditTrackAutoFillAdapter.ViewHolder editTrackAutoFillAdapterViewHolder = (EditTrackAutoFillAdapter.ViewHolder) recyclerView.getChildViewHolder(recyclerView.getChildAt(i));
            if (editTrackAutoFillAdapterViewHolder != null) {
                if (editTrackAutoFillAdapterViewHolder.getAdapterPosition() == position) {
                    editTrackAutoFillAdapterViewHolder.checkmarkView.setVisibility(View.VISIBLE);
                } else {
                    editTrackAutoFillAdapterViewHolder.checkmarkView.setVisibility(View.GONE);
                }
            }
        }
        actionListener.hideSoftKeyboard(null);
    }

    public interface EditTrackFieldFragmentListener {
        void onSave(String str);
    }

    /**
     * The parameter is typed TextView but is cast to EditText for setSelection, so callers must
     * pass an EditText. The cursor goes after the last character; for example, "Abbey" puts it at
     * 5.
     */
    private void startEditingText(TextView editText) {
        editText.requestFocus();
        ((EditText) editText).setSelection(editText.getText().length());
        actionListener.showSoftKeyboard(null);
    }
}
