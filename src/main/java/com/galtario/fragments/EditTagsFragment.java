/*
 * Shows the tags for the ContainerData passed in through the arguments and lets the user check or
 * uncheck them, then sends only the changes. onCreateView builds the first EditTagAdapter and
 * records its row count. notifyDataRefreshed rebuilds the adapter from the same ContainerData and
 * carries over any pending checks and unchecks. It only swaps the new adapter in when something
 * differs. The Save header button calls save, which passes the newly checked ids, the newly
 * unchecked ids and the adapter's tracks to the action listener, then pops the back stack.
 */
package com.galtario.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galtario.AnswersManager;
import com.galtario.R;
import com.galtario.adapters.EditTagAdapter;
import com.galtario.controls.FragmentHeader;
import com.galtario.iblib.Application;
import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.types.ContainerData;

import java.util.ArrayList;
import java.util.List;

public class EditTagsFragment extends BaseFragment {

    /**
     * Key under which newInstance stores the container and onCreateView reads it back;
     * putSerializable requires ContainerData to be Serializable, and the arguments Bundle is what
     * keeps it across fragment recreation.
     */
    public static final String BUNDLE_CONTAINER_DATA = "containerData";
    public static final String TAG = "EditTagsFragment";
    ImageButton cancelButton;
    EditTagAdapter editTagAdapter;
    RecyclerView recyclerView;
    View saveButton;
    View view;
    /**
     * Row count of the adapter built in onCreateView; notifyDataRefreshed compares each rebuilt
     * adapter against it, and no other line updates it.
     */
    int tagCount = 0;
    private ContainerData containerData;

    public static EditTagsFragment newInstance(ContainerData containerData) {
        EditTagsFragment fragment = new EditTagsFragment();
        Bundle args = new Bundle();
        args.putSerializable(BUNDLE_CONTAINER_DATA, containerData);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void notifyDataRefreshed(boolean notifyAdapter) {

        // Empty defaults make the merge loops below do nothing when no adapter existed yet.
        List<Long> newlyChecked = new ArrayList<>();
        List<Long> newlyUnchecked = new ArrayList<>();
        EditTagAdapter previousAdapter = editTagAdapter;
        if (editTagAdapter != null) {
            newlyChecked = editTagAdapter.getNewlyChecked();
            newlyUnchecked = editTagAdapter.getNewlyUnchecked();
        }

        editTagAdapter = new EditTagAdapter(actionListener, containerData);

        // Carry the pending tag changes over to the rebuilt adapter's selection
        List<Long> selected = editTagAdapter.getSelectedTags();
        // With selected [3, 5], newlyChecked [7] and newlyUnchecked [5], the two loops leave [3,
        // 7]; the contains checks stop an id from being added twice. remove is given a Long, so
        // the remove(Object) overload drops that id rather than treating it as an index.
        for (int i = 0; i < newlyChecked.size(); i++) {
            if (!selected.contains(newlyChecked.get(i))) {
                selected.add(newlyChecked.get(i));
            }
        }
        for (int i = 0; i < newlyUnchecked.size(); i++) {
            if (selected.contains(newlyUnchecked.get(i))) {
                selected.remove(newlyUnchecked.get(i));
            }
        }

        // The rebuilt adapter is installed when the row count differs from the recorded one or
        // when edits are pending; otherwise the previous instance is put back so the field keeps
        // pointing at the adapter the RecyclerView is showing.
        if ((tagCount != editTagAdapter.getItemCount()) || (!newlyChecked.isEmpty()) || (!newlyUnchecked.isEmpty())) {
            recyclerView.setAdapter(editTagAdapter);
        } else if (previousAdapter != null) {
            editTagAdapter = previousAdapter;
        }
    }

    @Override
    public void backAction() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getArguments() != null) {
            containerData = (ContainerData) getArguments().getSerializable(BUNDLE_CONTAINER_DATA);
        }

        view = inflater.inflate(R.layout.fragment_edit_tags, container, false);

        FragmentHeader fragmentHeader = view.findViewById(R.id.edit_tags_fragment_header);
        fragmentHeader.setListener((view, type) -> actionListener.headerAction(type));
        fragmentHeader.activateButton(getResources().getString(R.string.ib_save), view -> {
            Application.log().addUI(TAG, "Save", DebugLogLevel.INFO);
            AnswersManager.logEvent("tag_tracks", "tag_tracks", null);
            save();
        });
        recyclerView = (RecyclerView) view.findViewById(R.id.edit_tags_list_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        editTagAdapter = new EditTagAdapter(actionListener, containerData);

        recyclerView.setAdapter(editTagAdapter);

        tagCount = editTagAdapter.getItemCount();
        return view;
    }

    private void save() {
        // Only the difference from the starting selection is sent. If nothing was checked or
        // unchecked, tagTracks is skipped, but the screen still closes.
        List<Long> tags = editTagAdapter.getNewlyChecked();
        List<Long> removed = editTagAdapter.getNewlyUnchecked();

        if (!tags.isEmpty() || !removed.isEmpty()) {
            Application.log().addGeneral(TAG, "tagging " + tags.size() + " tags - untagging " + removed.size(), DebugLogLevel.INFO);
            actionListener.tagTracks(tags.toArray(), removed.toArray(), editTagAdapter.getTracks());
        }

        if (getActivity() != null) {
            // Any exception from popBackStack is logged and swallowed, which leaves this fragment
            // on screen instead of crashing.
            try {
                getActivity().getSupportFragmentManager().popBackStack();
            } catch (Exception ignore) {
                Application.log().addGeneral(TAG, "Unable to popBackStack on EditTagsFragment", DebugLogLevel.ERROR);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        AnswersManager.logEvent("show_view", "tag_tracks", null);
    }
}
