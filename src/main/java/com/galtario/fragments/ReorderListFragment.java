/*
 * Shows a playlist or the jukebox queue as a draggable list and saves the new order. onCreateView
 * reads the ContainerData that newInstance stored in the arguments, loads the tracks and attaches
 * a ReorderTouchCallback to the adapter. For a jukebox the tracks come from the rotated queue, and
 * otherwise from JsonQuery. On save, the adapter's reordered array is split into a main list and a
 * play-next list and sent back through actionListener, after which the fragment navigates back.
 */
package com.galtario.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galtario.R;
import com.galtario.adapters.ReorderListAdapter;
import com.galtario.adapters.callbacks.ReorderTouchCallback;
import com.galtario.iblib.Application;
import com.galtario.iblib.database.provider.JsonQuery;
import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.types.ContainerData;
import com.galtario.iblib.types.ContainerType;
import com.galtario.iblib.util.LongUtil;

import java.util.ArrayList;
import java.util.List;

public class ReorderListFragment extends BaseFragment {

    public static final String TAG = "ReorderListFragment";
    /**
     * Argument key under which newInstance stores the ContainerData and onCreateView reads it
     * back.
     */
    public static final String BUNDLE_CONTAINER_DATA = "containerData";

    View view;

    ImageButton backButton;
    View saveView;

    protected RecyclerView recyclerView;
    protected RecyclerView.LayoutManager layoutManager;
    protected ReorderListAdapter adapter;

    ContainerData containerData;

    public static ReorderListFragment newInstance(ContainerData containerData) {
        ReorderListFragment fragment = new ReorderListFragment();
        Bundle args = new Bundle();
        args.putSerializable(BUNDLE_CONTAINER_DATA, containerData);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Holds the array loaded in onCreateView before any reordering.
     */
    Object[] originalTracks;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.view = inflater.inflate(R.layout.fragment_reorder_list, container, false);

        // containerData is used unguarded further down, so the fragment needs arguments from
        // newInstance.
        if (getArguments() != null) {
            containerData = (ContainerData) getArguments().getSerializable(BUNDLE_CONTAINER_DATA);
        }

        this.backButton = view.findViewById(R.id.reorder_list_back_button);
        this.backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Application.log().addUI(TAG, "backButton", DebugLogLevel.INFO);
                actionListener.navigateBack();
            }
        });

        this.saveView = view.findViewById(R.id.reorder_list_save_layout);
        this.saveView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The reordered array uses -1L to open the play-next section and -2L to close it.
                // For example, [7, -1, 3, 4, -2, 9] yields tracks [7, 9] and play-next [3, 4].
                Object[] newOrder = adapter.getReorderedData();
                List<Object> newTracksList = new ArrayList<>();
                List<Object> newPlayNextList = new ArrayList<>();
                boolean playNext = false;
                // Element 0 always goes to the main list without a marker check, which is why the
                // loop starts at 1.
                if (newOrder.length > 0) newTracksList.add(newOrder[0]);
                for (int i = 1; i < newOrder.length; i++) {
                    // equals(-1L) compares against a boxed Long, so only Long elements match a
                    // marker.
                    if (newOrder[i].equals(-1L)) {
                        playNext = true;
                    } else if (newOrder[i].equals(-2L)) {
                        playNext = false;
                    } else {
                        if (playNext) {
                            newPlayNextList.add(newOrder[i]);
                        } else {
                            newTracksList.add(newOrder[i]);
                        }
                    }
                }

                // A jukebox receives both lists. A playlist receives only the main list, converted
                // to Long, with its name looked up by id, so play-next entries are dropped for
                // playlists.
                if (containerData.getContainerType().equals(ContainerType.JUKEBOX)) {
                    actionListener.reorderJukebox(newTracksList.toArray(), newPlayNextList.toArray());
                } else {
                    String playlistName = JsonQuery.getPlaylistName(containerData.getContainerId().toString());
                    List<Long> listLong = new ArrayList<>();
                    for (Object object : newTracksList) {
                        listLong.add(LongUtil.validateLong(object));
                    }
                    actionListener.updatePlaylist(containerData.getContainerId(), listLong, playlistName);
                }
                actionListener.navigateBack();
            }
        });

        this.recyclerView = view.findViewById(R.id.reorder_list_recycler_view);
        recyclerView.setPadding(0, 0, 0, 0);
        recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(this.layoutManager);

        Object[] data;
        if (containerData.getContainerType().equals(ContainerType.JUKEBOX)) {
            // The jukebox order comes from the queue itself rather than from the library query.
            data = Application.queue().getRotatedQueue(true);
        } else {
            data = JsonQuery.getTracks(containerData,true,true);
        }
        this.originalTracks = data;
        if (containerData.getContainerType().equals(ContainerType.JUKEBOX)) {
            // The jukebox adapter is built with null instead of the loaded array; only playlists
            // pass their data in.
            adapter = new ReorderListAdapter(null);
        } else {
            adapter = new ReorderListAdapter(data);
        }
        recyclerView.setAdapter(adapter);

        // The helper is attached after setAdapter so drags act on the adapter set above.
        ItemTouchHelper.Callback callback = new ReorderTouchCallback(adapter);
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(callback);
        itemTouchHelper.attachToRecyclerView(recyclerView);

        return view;
    }

    /**
     * Refresh notices are ignored, so the list keeps the user's pending order until it is saved or
     * left.
     */
    @Override
    public void notifyDataRefreshed() {

    }
}
