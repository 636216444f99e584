/*
 * Shows a list of playlists on top of ContainerListFragment and adds a search bar, an options
 * button that turns drag reordering on and off, and multi-select helpers. Opening search keeps the
 * adapter's current item list in originalAdapterData. Each change to the search text cancels the
 * previous FilterPlaylistsTask and filters that kept list again. Clearing or closing the search
 * puts the kept list back. The reorder ItemTouchHelper is attached only while isSorting is true.
 * All listeners are wired in onCreateView and use the views it looks up, so they only work after
 * it has run.
 */
package com.galtario.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.galtario.R;
import com.galtario.adapters.ContainerListAdapter;
import com.galtario.adapters.PlaylistListAdapter;
import com.galtario.adapters.holders.ContainerListViewHolder;
import com.galtario.fragments.tasks.FilterPlaylistsTask;
import com.galtario.fragments.tasks.PlayPlaylistsTask;
import com.galtario.iblib.Application;
import com.galtario.iblib.database.provider.JsonLookup;
import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.types.ContainerData;
import com.galtario.iblib.types.ContainerType;
import com.galtario.iblib.util.LongUtil;
import com.galtario.iblib.util.SystemUtil;
import com.galtario.types.OptionType;

import java.util.List;

public class PlaylistListFragment extends ContainerListFragment {
    /**
     * True while touchHelper is attached and the adapter is in reorder mode. While it is true, the
     * options button shows a close icon and ends sorting instead of opening the options sheet.
     */
    boolean isSorting = false;
    /**
     * Last text taken from the search field. Empty means no filter is applied. Clear and close
     * reload originalAdapterData only when it is not empty.
     */
    String searchTerm = "";
    EditText searchEditText;
    ImageView optionsImageView;
    RelativeLayout searchButtonLayout;
    RelativeLayout optionsLayout;
    RelativeLayout closeSearchLayout;
    RelativeLayout searchHolderLayout;
    RelativeLayout searchTopPadding;
    ImageButton clearSearchButton;
    ImageButton playSearchButton;
    /**
     * The filter that is running, kept so that a newer keystroke, clear or close can cancel it
     * before its result replaces the adapter data.
     */
    FilterPlaylistsTask filterPlaylistsTask = null;
    /**
     * One callback and helper per fragment. Calling attachToRecyclerView(null) detaches the
     * helper, so it can be attached again later.
     */
    ItemTouchHelper.Callback callback = new ReorderTouchCallback();
    ItemTouchHelper touchHelper = new ItemTouchHelper(callback);
    /**
     * Taken from the adapter when search opens. Every filter starts from this list rather than
     * from the previous result, so deleting characters widens the results again.
     */
    protected List<Object> originalAdapterData;
    LinearLayout noSearchResultsLayout;
    TextView noSearchResultsTextView;
    RelativeLayout buttonLayout;
    RelativeLayout buttonLayoutPadding;

    /**
     * Stores containerData in the arguments under "containerData" as a Serializable, so it travels
     * with the fragment.
     */
    public static PlaylistListFragment newInstance(ContainerData containerData) {
        PlaylistListFragment fragment = new PlaylistListFragment();
        Bundle args = new Bundle();
        args.putSerializable("containerData", containerData);
        fragment.setArguments(args);
        return fragment;
    }

    public boolean isSorting() {
        return isSorting;
    }

    public void setSorting(boolean sorting) {
        isSorting = sorting;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base class builds the view. This method only looks up and wires the search, options
        // and padding controls inside it.
        View  view = super.onCreateView(inflater, container, savedInstanceState );

        noSearchResultsLayout = view.findViewById(R.id.list_container_no_results_layout);
        noSearchResultsTextView = view.findViewById(R.id.no_results_text);

        buttonLayoutPadding = view.findViewById(R.id.container_list_button_layout_padding);

        playSearchButton = view.findViewById(R.id.container_list_search_play_icon);
        clearSearchButton = view.findViewById(R.id.container_list_search_clear_icon);
        searchEditText = view.findViewById(R.id.container_list_search_text);
        searchEditText.setOnEditorActionListener((v, actionId, event) -> {
            // The log line covers done, go, send and Enter. The empty-term check below runs for
            // any editor action. Returning false leaves the event unconsumed.
            if (actionId == EditorInfo.IME_ACTION_DONE
                    || actionId == EditorInfo.IME_ACTION_GO
                    || actionId == EditorInfo.IME_ACTION_SEND
                    || (event != null
                    && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                Application.log().addGeneral("ContainerListFragment", "Done key pressed", DebugLogLevel.INFO);
            }
            if ( searchTerm.isEmpty() ) {
                closeSearchLayout();
            }
            return false;
        });
        searchHolderLayout = view.findViewById(R.id.container_list_search_holder);
        buttonLayout = view.findViewById(R.id.container_list_button_layout);
        closeSearchLayout = view.findViewById(R.id.container_list_search_cancel_layout);
        searchTopPadding = view.findViewById(R.id.container_list_search_top_padding);
        searchButtonLayout = view.findViewById(R.id.container_list_search_layout);

        optionsLayout = view.findViewById(R.id.container_list_options_layout);
        optionsImageView = view.findViewById(R.id.container_list_options);

        // The status bar height is used as the starting top padding until window insets arrive.
        // The cast requires the view's context to be an Activity.
        int barHeight =  SystemUtil.getStatusBarHeight(view.getContext(), ((Activity)view.getContext()).getWindow());
        searchTopPadding.getLayoutParams().height = barHeight;
        buttonLayoutPadding.getLayoutParams().height = barHeight;

        // Match the top padding to the stable top inset.
        view.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            @Override
            public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                // Despite its name, this holds the stable top inset. A value of 0 keeps the
                // status-bar height set above. The stable insets are consumed so child views do
                // not receive them.
                int bottomInset = insets.getStableInsetTop();

                if ( bottomInset > 0 ) {
                    searchTopPadding.getLayoutParams().height = bottomInset;
                    buttonLayoutPadding.getLayoutParams().height = bottomInset;
                }

                return insets.consumeStableInsets();
            }
        });

        // Show buttons unless this is a playlist folder
        if (!containerData.getContainerType().equals(ContainerType.PLAYLIST_FOLDER)) {
            searchButtonLayout.setVisibility(View.VISIBLE);
            optionsLayout.setVisibility(View.VISIBLE);
        }

        optionsLayout.setOnClickListener(v -> {  // Options
            Application.log().addUI("ContainerListFragment","options", DebugLogLevel.INFO);
            if ( isSorting ) {
                enablePlaylistSort( false);
            } else {

                // Offers reorder and reset-order choices in the options sheet. The sheet is handed
                // a new play-queue container.
                OptionType[] options = new OptionType[]{
                        OptionType.REORDER_PLAYLISTS,
                        OptionType.RESET_PLAYLIST_ORDER
                };

                // getActivity() is null once the fragment is detached, and then no sheet is shown.
                if ( getActivity() != null ) {
                    MoreOptionsFragment.newInstance( ContainerData.createPlayQueueContainer(), options).show(getActivity().getSupportFragmentManager(), "MoreOptionsFragment");
                }
            }
        });

        searchButtonLayout.setOnClickListener(v -> {  // Search
            Application.log().addUI("ContainerListFragment","open search", DebugLogLevel.INFO);

            // display search layout component
            searchHolderLayout.setVisibility(View.VISIBLE);
            // Set focus on search edit text
            SystemUtil.showSoftKeyboard(getActivity());

            searchEditText.requestFocus();

            // Disable other button while search is visible
            optionsLayout.setVisibility(View.GONE);

            // Save the original state of the data for searching back.
            originalAdapterData = ((PlaylistListAdapter) adapter).getAdapterArray();
        });

        closeSearchLayout.setOnClickListener(v ->  { // Close search
            Application.log().addUI("ContainerListFragment","close search", DebugLogLevel.INFO);
            closeSearchLayout();

        });

        playSearchButton.setOnClickListener(v -> { // Play search results
            Application.log().addUI("ContainerListFragment","play search", DebugLogLevel.INFO);
            // Plays whatever the adapter shows now, which is the filtered list. The task resolves
            // the tracks, stores them in containerData and passes it to addToJukebox.
            List<Object> data = ((PlaylistListAdapter) adapter).getAdapterArray();

            PlayPlaylistsTask task = new PlayPlaylistsTask(data, (tracks) -> {
                containerData.setTracks(tracks);
                actionListener.addToJukebox(containerData, true, true, false);
            });
            task.execute();

        });

        clearSearchButton.setOnClickListener(v -> { // Clears text from edit box
            Application.log().addUI("ContainerListFragment","clear search", DebugLogLevel.INFO);

            // Hide no search results layout
            noSearchResultsLayout.setVisibility(View.GONE);

            // A pending filter is cancelled first so that a late result cannot overwrite the list
            // restored below.
            if ( filterPlaylistsTask != null ) {
                filterPlaylistsTask.cancel();
            }

            // If we have a search term and have already searched then reload the original data.
            if ( !searchTerm.isEmpty() ) {
                ((PlaylistListAdapter) adapter).changeData(originalAdapterData);
            }

            // searchTerm is reset before setText(""), so onTextChanged sees equal text and does
            // not start a new filter.
            searchTerm = "";

            searchEditText.setText("");
            clearSearchButton.setVisibility(View.GONE);
            playSearchButton.setVisibility(View.GONE);

            // The keyboard is opened only if it is not already showing, then focus returns to the
            // field.
            if ( !SystemUtil.isKeyboardShowing(view, getActivity()) ) {
                SystemUtil.showSoftKeyboard(getActivity());
            }

            searchEditText.requestFocus();

        });

        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // This skips callbacks whose text already equals searchTerm, such as the
                // setText("") calls made after searchTerm is reset.
                if (!s.toString().equals(searchTerm)) {
                    searchTerm = s.toString();

                    if ( searchTerm.isEmpty() ) {
                        clearSearchButton.setVisibility(View.GONE);
                    } else {
                        clearSearchButton.setVisibility(View.VISIBLE);
                    }

                    if ( filterPlaylistsTask != null ) {
                        filterPlaylistsTask.cancel();
                    }

                    Application.log().addGeneral("ContainerListFragment", "Searching playlists: " + searchTerm, DebugLogLevel.INFO);

                    // The filter always works on the list kept at open time. Its callback returns
                    // early if the adapter is gone by the time it runs.
                    filterPlaylistsTask = new FilterPlaylistsTask(originalAdapterData, searchTerm, (list) -> {
                        if (adapter == null) {
                            Application.log().addGeneral("ContainerListFragment", "Adapter not available for filtering", DebugLogLevel.ERROR);
                            return;
                        }

                        ((PlaylistListAdapter) adapter).changeData(list);

                        // Only a non-empty term with no matches shows the message. For example,
                        // "jazz" with no hits hides the play button and shows the nothing-matched
                        // text containing "jazz". Any other result shows the play button.
                        if ( list.isEmpty() && !searchTerm.isEmpty() ) {
                            playSearchButton.setVisibility(View.GONE);

                            noSearchResultsTextView.setText(view.getContext().getResources().getString(R.string.ib_nothing_matched_search, searchTerm));
                            noSearchResultsLayout.setVisibility(View.VISIBLE);
                        } else {
                            playSearchButton.setVisibility(View.VISIBLE);
                            noSearchResultsLayout.setVisibility(View.GONE);
                        }
                    });
                    filterPlaylistsTask.execute();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        return view;
    }

    /**
     * Counts the adapter's items and subtracts one for each item whose id is a system playlist and
     * one for each id of 0 or below. For example, 5 items with one system id and one id of 0 give
     * 3.
     */
    public int getMultiSelectMax() {

        List<Object> data =((ContainerListAdapter) adapter).getAdapterArray();
        int invalidPlaylist = 0;

        for(int i = 0; i < data.size(); i++ ) {
            Long id = LongUtil.validateLong(data.get(i));
            if ( JsonLookup.isPlaylistSystem(id) ) {
                invalidPlaylist++;
            }

            if ( id <= 0 ) {
                invalidPlaylist++;
            }
        }

        return (data.size() - invalidPlaylist );
    }

    /**
     * Does nothing when the adapter is null. Otherwise it attaches or detaches the touch helper,
     * switches the adapter's reorder mode, sets isSorting, swaps the options icon, then calls
     * notifyDataRefreshed(false) in both cases.
     */
    public void enablePlaylistSort( boolean enable ) {
        // Playlist Sort
        if (adapter != null) {
            if (enable) {
                touchHelper.attachToRecyclerView(recyclerView);
                ((ContainerListAdapter)adapter).enableReorder(true);
                isSorting = true;

                // change the image to a close x
                optionsImageView.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_close, view.getContext().getTheme()));
            } else {
                touchHelper.attachToRecyclerView( null );
                ((ContainerListAdapter)adapter).enableReorder(false);
                isSorting = false;

                // change back to my options
                optionsImageView.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_more_dots_padded, view.getContext().getTheme()));
            }
            notifyDataRefreshed(false);
        }
    }

    @Override
    public void updateMultiSelect() {
        if (adapter != null) {
            ((PlaylistListAdapter)adapter).updateMultiSelect();
            // Notifies over the whole range so every row is rebound with the new selection state.
            adapter.notifyItemRangeChanged(0, adapter.getItemCount());
        }
    }

    @Override
    public void selectAll() {
        if ( adapter != null ) {
            ((PlaylistListAdapter)adapter).selectAll();
            adapter.notifyItemRangeChanged(0, adapter.getItemCount());
        }
    }

    /**
     * Uses the same order as the clear button: cancel the pending filter, then restore the kept
     * list. It also hides the search holder, shows the options button again and hides the
     * keyboard. searchTerm is reset before setText("") so the watcher does not filter again.
     */
    private void closeSearchLayout() {
        if ( filterPlaylistsTask != null ) {
            filterPlaylistsTask.cancel();
        }

        // If we have a search term and have already searched then reload the original data.
        if ( !searchTerm.isEmpty() ) {
            ((PlaylistListAdapter) adapter).changeData(originalAdapterData);
        }

        // Hide search layout component
        searchHolderLayout.setVisibility(View.GONE);
        // Enable other button while search is hidden
        optionsLayout.setVisibility(View.VISIBLE);

        // Hide soft keyboard
        actionListener.hideSoftKeyboard(searchEditText);

        searchTerm = "";
        searchEditText.setText("");
        clearSearchButton.setVisibility(View.GONE);
        playSearchButton.setVisibility(View.GONE);
    }

    // Reorder Touch callback
    public class ReorderTouchCallback extends ItemTouchHelper.Callback {

        @Override
        public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
            if (viewHolder instanceof ContainerListViewHolder) {
                if (((ContainerListViewHolder) viewHolder).reorderHandle.getVisibility() == View.VISIBLE) {
                    return makeMovementFlags(Application.preferences().getTileMode() ? ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT : ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
                }
            }

            return makeMovementFlags(0, 0);
        }

        @Override
        public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {

            // A move is passed to the adapter only when the target position is above 0 and below
            // itemCount - 3. This leaves out the first row and the last three rows; with 10 items,
            // targets 1 to 6 are accepted. It returns true even when the move is not passed on.
            if (target.getBindingAdapterPosition() > 0 && target.getBindingAdapterPosition() < adapter.getItemCount() - 3) {
                ((ContainerListAdapter) adapter)
                        .onItemMove(viewHolder.getBindingAdapterPosition(), target.getBindingAdapterPosition());
            }

            return true;
        }

        @Override
        public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
            // Do nothing
        }
    }
}
