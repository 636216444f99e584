/*
 * Shows a dialog that lets the user choose a playlist, or a playlist folder, for the current
 * selection, and then hands the choice to the activity's action listener. onCreateDialog reads the
 * container data from the arguments and decides whether folder mode applies. It resolves the IDs
 * to add into tracks and builds a list of row labels with a matching ID list. The click handler
 * uses tracks and both lists to create a new playlist or folder, or to append to an existing one.
 * Selections over ADD_LIMIT go through a confirmation dialog first.
 */
package com.galtario.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.InsetDrawable;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.galtario.AnswersManager;
import com.galtario.BroadcastApplication;
import com.galtario.R;
import com.galtario.adapters.SelectPlaylistAdapter;
import com.galtario.iblib.Application;
import com.galtario.iblib.database.provider.JsonLookup;
import com.galtario.iblib.database.provider.JsonQuery;
import com.galtario.iblib.database.table.Playlist;
import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.types.ContainerData;
import com.galtario.iblib.types.ContainerType;
import com.galtario.iblib.types.SystemPlaylistType;
import com.galtario.iblib.util.LongUtil;
import com.galtario.iblib.util.MathUtil;

import java.util.ArrayList;
import java.util.List;

public class AppendToPlaylistDialogFragment extends BaseDialogFragment {

    public static final String TAG = "AppendToPlaylistDialogFragment";

    AlertDialog alertDialog;

    public static final String BUNDLE_CONTAINER_DATA = "BUNDLE_CONTAINER_DATA";

    private ContainerData containerData;

    private ListView listView;
    private View view;
    private TextView headerText;

    /**
     * The limit test is strictly greater than, so 100 tracks are added directly, while 101 trigger
     * the confirmation dialog.
     */
    public static final Integer ADD_LIMIT = 100;


    /**
     * The container data travels as a serializable argument, which is the only way onCreateDialog
     * learns what is being added.
     */
    public static AppendToPlaylistDialogFragment newInstance(ContainerData containerData) {
        AppendToPlaylistDialogFragment fragment = new AppendToPlaylistDialogFragment();

        Bundle bundle = new Bundle();
        bundle.putSerializable(BUNDLE_CONTAINER_DATA, containerData);

        fragment.setArguments(bundle);

        return fragment;
    }

    /**
     * Holds the IDs handed to the action listener; in folder mode it holds the playlist's own
     * container ID instead of track IDs.
     */
    List<Long> tracks;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        if (getArguments() != null) {
            containerData = (ContainerData) getArguments().getSerializable(BUNDLE_CONTAINER_DATA);
        }

        if (containerData == null) {
            Application.log().addGeneral(TAG, "Container data is null", DebugLogLevel.WARN);
        }

        boolean folderMode = false;

        // Folder mode means nothing is selected and the container is a playlist, so the playlist
        // itself is being placed into a folder.
        if (containerData.getSelectedIds().isEmpty() && containerData.getSelectedTrackIds().isEmpty() && containerData.getContainerType().equals(ContainerType.PLAYLIST)) {
            folderMode = true;
        }

        AnswersManager.logEvent("show_view", "select_playlist", null);

        view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_append_to_playlist_dialog, null);

        view.findViewById(R.id.select_playlist_cancel_button).setOnClickListener(view -> {
            BroadcastApplication.log().addUI(TAG, "Select Playlist - Cancel", DebugLogLevel.INFO);
            alertDialog.dismiss();
        });

        headerText = view.findViewById(R.id.select_playlist_header);
        if(folderMode)
        {
            headerText.setText(R.string.ib_select_folder);
        }

        listView = view.findViewById(R.id.select_playlist_list_view);

        tracks = new ArrayList<>();

        // Resolution order: explicit track selection first, then the container's own ID when it
        // has a parent container, then the folder ID, the combined queue, or a track query for the
        // container.
        if(!containerData.getSelectedTrackIds().isEmpty())
        {
            tracks = containerData.getSelectedTrackIds();
        } else if(containerData.getParentContainerId() != null)
        {
            tracks.add(containerData.getContainerId());
        } else {
            Object[] tracksSelected = null;

            if(folderMode)
            {
                tracksSelected = new Object[] {containerData.getContainerId()};
            } else if(containerData.getContainerType().equals(ContainerType.JUKEBOX))
            {
                tracksSelected = Application.queue().getCombinedQueue(false, false);
            } else {
                tracksSelected = JsonQuery.getTracks(containerData, null, true, true, true);
            }

            // Each raw entry from the query or queue is converted to Long before it is stored.
            for(Object track : tracksSelected)
            {
                tracks.add(LongUtil.validateLong(track));
            }
        }

        Object[] playlists = JsonQuery.getPlaylists(ContainerData.createPlaylistContainer(null), true,false, false);

        // numbers holds the visible row labels; ids is one shorter at the front, because row 0
        // (the "new" row) has no ID, so row n maps to ids[n - 1].
        List<String> numbers = new ArrayList<>();

        List<Long> ids = new ArrayList<>();

        if(folderMode)
        {
            numbers.add("Add to New Folder");
        } else {
            numbers.add("Add to New Playlist");

            // The recently used playlist is only offered outside folder mode and only when a
            // positive ID is stored.
            if(Application.preferences().getLastAccessedPlaylist() > 0) {
                String recentPlaylistName = JsonLookup.getPlaylistNameFromId(Application.preferences().getLastAccessedPlaylist());

                numbers.add(recentPlaylistName);
                ids.add(Application.preferences().getLastAccessedPlaylist());

                // Make a separator
                numbers.add("-sep-");
                // The separator gets ID 0 so that the click handler can recognise it and ignore
                // taps on it.
                ids.add(0L);
            }
        }

        for(Object playlist : playlists)
        {
            Long playlistID = LongUtil.validateLong(playlist);

            // System playlists are always excluded; folder mode keeps only folders and normal mode
            // keeps only non-folders.
            if(!SystemPlaylistType.isSystemPlaylist(playlistID) && (!folderMode || JsonLookup.isPlaylistFolder(LongUtil.validateLong(playlist))) && (folderMode || !JsonLookup.isPlaylistFolder(LongUtil.validateLong(playlist))))
            {
                numbers.add(JsonLookup.getString("playlists", playlistID.toString(), Playlist.Columns.NAME));
                ids.add(playlistID);
            }
        }

        SelectPlaylistAdapter adapter = new SelectPlaylistAdapter(view.getContext(), android.R.layout.simple_list_item_1, numbers);
        listView.setAdapter(adapter);

        boolean finalFolderMode = folderMode;
        listView.setOnItemClickListener((parent, view, position, id) -> {

            Application.log().addUI(TAG, "List adapter click position: " + position + " id: " + id, DebugLogLevel.INFO);

            // Row 0 always proceeds; any other row proceeds only when its ID is non-zero, so taps
            // on the separator do nothing. For example, with a recent playlist present, position 2
            // maps to ids[1] = 0 and is ignored.
            if(position == 0 || ids.get(position - 1) != 0) {

                if (position == 0) {
                    // We need to create a new playlist (or folder)
                    // Dismiss the current dialog
                    alertDialog.dismiss();

                    if (finalFolderMode) {
                        // In folder mode the first entry of tracks is the playlist being moved, so
                        // it is what the new-folder dialog receives.
                        actionListener.showCreateNewPlaylistFolderDialog(LongUtil.validateLong(tracks.get(0)));
                    } else {
                        actionListener.showCreateNewPlaylistDialog(tracks);
                    }
                } else {
                    // First check the limit
                    if (tracks.size() > ADD_LIMIT) {
                        // Show over-limit confirmation dialog
                        ConfirmationDialogFragment fragment = ConfirmationDialogFragment.newInstance("Add to Playlist",
                                getResources().getQuantityString(R.plurals.playlist_confirm_limit, tracks.size(), tracks.size()), "Yes", "No");

                        fragment.setListener(new ConfirmationDialogFragment.ConfirmationListener() {
                            @Override
                            public void onOk() {
                                // This callback still holds the tapped position and the tracks
                                // list, so confirming performs the same append as the under-limit
                                // branch.
                                Long playlistID = LongUtil.validateLong(ids.get(position - 1));

                                AnswersManager.logEvent("select_playlist", "add_to_playlist", null);
                                // The last argument tells the listener whether the source
                                // container is itself a playlist.
                                actionListener.appendPlaylist(playlistID, tracks, containerData.getContainerType().equals(ContainerType.PLAYLIST));
                                alertDialog.dismiss();
                            }

                            @Override
                            public void onCancel() {
                                BroadcastApplication.log().addUI(TAG, "Over-limit add to playlist dialog cancelled", DebugLogLevel.INFO);
                            }

                            @Override
                            public void onDismiss() {
                                BroadcastApplication.log().addUI(TAG, "Over-limit add to playlist dialog dismissed", DebugLogLevel.INFO);
                            }
                        });

                        fragment.show(getChildFragmentManager(), "ConfirmationDialogFragment");
                    } else {
                        Long playlistID = LongUtil.validateLong(ids.get(position - 1));

                        AnswersManager.logEvent("select_playlist", "add_to_playlist", null);
                        actionListener.appendPlaylist(playlistID, tracks, containerData.getContainerType().equals(ContainerType.PLAYLIST));
                        alertDialog.dismiss();
                    }
                }
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.dialogAnimation));
        builder.setView(view);

        alertDialog = builder.create();

        // The transparent background is inset by 10dp converted to pixels, which leaves a clear
        // margin around the custom layout.
        if(alertDialog.getWindow() != null)
        {
            ColorDrawable back = new ColorDrawable(Color.TRANSPARENT);
            float margin = MathUtil.convertDpToPixel(10f,Application.getContext());
            InsetDrawable inset = new InsetDrawable(back, (int) margin);
            alertDialog.getWindow().setBackgroundDrawable(inset);
        }

        return alertDialog;
    }
}
