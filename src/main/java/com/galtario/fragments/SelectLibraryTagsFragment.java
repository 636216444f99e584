/*
 * Shows a wrapping grid of library tags for the caller's TagSelection and lets the user change its
 * invert and AND flags, which are written into the shared selection as soon as each checkbox is
 * tapped. The chosen tags are written back only in backAction, which rebuilds the selection from
 * the adapter and then hands it to the listener. onCreateView and onViewCreated must both have run
 * before backAction, because it needs the inflated view and the adapter they set.
 */
package com.galtario.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexWrap;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.galtario.R;
import com.galtario.adapters.SelectLibraryTagsAdapter;
import com.galtario.adapters.holders.TagHolder;
import com.galtario.controls.FragmentHeader;
import com.galtario.iblib.Application;
import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.tag.TagSelection;

public class SelectLibraryTagsFragment extends BaseFragment {

    public static final String TAG = "SelectLibraryTagsFragment";

    private View view;
    /**
     * May be null; backAction skips the callback in that case but still updates the selection.
     */
    private final SelectLibraryTagsListener listener;
    /**
     * Held by reference and changed in place by the checkbox handlers and by backAction, so the
     * caller's object reflects the edits even without the listener.
     */
    TagSelection tagSelection;

    AppCompatCheckBox invertButton;
    Button untagButton;
    AppCompatCheckBox andButton;

    RecyclerView recyclerView;

    SelectLibraryTagsAdapter adapter;

    public interface SelectLibraryTagsListener {
        void onSelected(TagSelection tagSelection);
    }

    public SelectLibraryTagsFragment(TagSelection tagSelection, SelectLibraryTagsListener listener) {
        this.listener = listener;
        this.tagSelection = tagSelection;
    }

    @Override
    public void backAction() {
        // Make the tag selection match this fragment
        tagSelection.getTags().clear();
        // Clearing first means tags the user deselected are dropped; each selected holder then
        // adds its id with its tracks.
        for(TagHolder tagHolder : adapter.getSelectedTags()) {
            tagSelection.setTag(tagHolder.id, tagHolder.tracks);
        }
        if(listener != null) {
            // Posting queues the callback on the view's message queue, so the listener runs after
            // backAction returns rather than inside it.
            view.post(new Runnable() {
                @Override
                public void run() {
                    listener.onSelected(tagSelection);
                }
            });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept in a field because backAction later posts the listener call through this view.
        view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_select_library_tag, null);

        FragmentHeader fragmentHeader = view.findViewById(R.id.select_tags_fragment_header);

        fragmentHeader.setListener((view, type) -> actionListener.headerAction(type));

        fragmentHeader.addImageButton(R.drawable.i_more_dots, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Application.log().addGeneral(TAG, "More Dots", DebugLogLevel.INFO);
            }
        });

        untagButton = view.findViewById(R.id.select_tags_action_untag_button);
        untagButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Application.log().addUI(TAG, "untagButton", DebugLogLevel.INFO);
            }
        });

        invertButton = view.findViewById(R.id.select_tags_action_invert_button);
        // Starts from the selection's current invert flag, so reopening the screen shows the value
        // last set.
        invertButton.setChecked(tagSelection.isInvert());
        invertButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Application.log().addUI(TAG, "invertButton: " + invertButton.isChecked(), DebugLogLevel.INFO);
                // Applied at once on every tap, not deferred to backAction like the tag list.
                tagSelection.setInvert(invertButton.isChecked());
            }
        });

        andButton = view.findViewById(R.id.select_tags_action_and_button);
        // Starts from the selection's current AND flag, for the same reason as the invert
        // checkbox.
        andButton.setChecked(tagSelection.isAnd());
        andButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Application.log().addUI(TAG, "andButton: " + andButton.isChecked(), DebugLogLevel.INFO);
                tagSelection.setAnd(andButton.isChecked());
            }
        });

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        recyclerView = view.findViewById(R.id.select_tags_recycler_view);
        // Row direction with wrapping lets tags of different widths flow left to right and
        // continue on new lines.
        FlexboxLayoutManager layoutManager = new FlexboxLayoutManager(getContext());
        layoutManager.setFlexDirection(FlexDirection.ROW);
        layoutManager.setFlexWrap(FlexWrap.WRAP);
        recyclerView.setLayoutManager(layoutManager);

        // Built from the same selection object; backAction later reads the user's choices back
        // through getSelectedTags.
        adapter = new SelectLibraryTagsAdapter(tagSelection);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void notifyDataRefreshed(boolean hasData) {
    }
}
