/*
 * Binds the rows of a playlist list or playlist folder on top of ContainerListAdapter, where each
 * row is a playlist id and a header row stops after the base binding. Each bind looks up the
 * playlist name, folder flag and system-playlist type from the id. It then resets gravity and
 * visibility so recycled holders don't keep an earlier row's state, and stores a per-row
 * ContainerData on the holder. The cache, click and long-click listeners read that stored
 * ContainerData back, convert it with generateChildContainerData where needed, and pass it to
 * actionListener to open, play or show options. Multi-select keeps a selectedIds array indexed by
 * data position, which updateMultiSelect and selectAll size and fill.
 */
package com.galtario.adapters;

import android.content.Context;
import android.content.pm.ShortcutManager;
import android.view.Gravity;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.galtario.BroadcastApplication;
import com.galtario.adapters.holders.ContainerListViewHolder;
import com.galtario.adapters.holders.PlaylistHeaderViewHolder;
import com.galtario.controls.CacheButton;
import com.galtario.iblib.Application;
import com.galtario.iblib.R;
import com.galtario.iblib.cache.CacheState;
import com.galtario.iblib.cache.CacheStateItem;
import com.galtario.iblib.database.provider.JsonLookup;
import com.galtario.iblib.database.provider.JsonQuery;
import com.galtario.iblib.database.table.Playlist;
import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.tag.TagSelection;
import com.galtario.iblib.types.ContainerData;
import com.galtario.iblib.types.ContainerType;
import com.galtario.iblib.types.SystemPlaylistType;
import com.galtario.iblib.util.LongUtil;
import com.galtario.iblib.util.StringUtil;
import com.galtario.tasks.BookmarksCheckTask;
import com.galtario.types.OptionType;

import java.util.ArrayList;
import java.util.List;

/**
 * Playlist List Adapter
 */
public class PlaylistListAdapter extends ContainerListAdapter {

    /**
     * Log tag for every UI and general log entry this adapter writes.
     */
    public static final String TAG = "PlaylistListAdapter";

    /**
     * Constructor
     *
     * @param context           Context
     * @param adapterData       Data to display
     * @param tagSelection      Selected Tags
     * @param containerData     Container Data
     * @param actionListener    ContainerListAdapterListener
     */
    public PlaylistListAdapter(Context context, List<Object> adapterData, TagSelection tagSelection, ContainerData containerData, ContainerListAdapterListener actionListener) {
        // The first boolean passed up is true for any container type except PLAYLIST_FOLDER; the
        // second is always false.
        super(context, adapterData, tagSelection, containerData, !containerData.getContainerType().equals(ContainerType.PLAYLIST_FOLDER), false, actionListener);
    }

    /**
     * Bind View Holder
     * @param holder        ContainerListViewHolder
     * @param adapterData   Adapter Data
     * @param position      Current View Holder position
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, Object adapterData, int position) {

        // base binding
        super.onBindViewHolder(holder, adapterData, position);

        // Header rows are fully bound by the base call, and the cast below would fail on them, so
        // they stop here.
        if (holder instanceof PlaylistHeaderViewHolder) {
            return;
        }

        // after the header, holder is the correct ContainerListViewHolder type
        ContainerListViewHolder viewHolder = (ContainerListViewHolder) holder;

        // get data
        Long id = LongUtil.validateLong(adapterData);
        // All three lookups work from the row id; componentDynamicTitle may be replaced below for
        // the create-new tile in tile mode.
        final boolean isPlaylistFolder = JsonLookup.isPlaylistFolder(id);
        String componentDynamicTitle = JsonLookup.getPlaylistNameFromId(id);
        boolean isSystemPlaylist = SystemPlaylistType.isSystemPlaylist(id);

        // Gravity is set on every branch because holders are recycled: a title centred for the
        // create-new tile would otherwise stay centred on the next playlist bound into the same
        // holder.
        if (isSystemPlaylist && BroadcastApplication.preferences().getTileMode()) {
            SystemPlaylistType systemPlaylistType = SystemPlaylistType.getById(id);
            if (systemPlaylistType != null && systemPlaylistType.equals(SystemPlaylistType.CREATE_NEW_PLAYLIST)) {
                componentDynamicTitle = Application.getContext().getResources().getString(R.string.playlist_new);
                viewHolder.titleTextView.setGravity(Gravity.CENTER_HORIZONTAL);
            } else {
                viewHolder.titleTextView.setGravity(Gravity.START);
            }
        } else {
            viewHolder.titleTextView.setGravity(Gravity.START);
        }

        // The per-row ContainerData is kept on the holder, so the listeners set below read the row
        // the holder is currently bound to when they fire.
        viewHolder.containerData = containerData.promote(id);

        // Load the view holder
        viewHolder.load(componentDynamicTitle, null, tagSelection);

        // Setup cache button / sub button views
        if (!BroadcastApplication.preferences().getTileMode() && id.longValue() != SystemPlaylistType.CREATE_NEW_PLAYLIST.getId() && id.longValue() != SystemPlaylistType.DOWNLOADED_SONGS.getId()) {

            if (viewHolder.cacheButton != null) {
                viewHolder.cacheButton.setListener(new CacheButton.CacheButtonListener() {
                    @Override
                    public void onCache() {
                        // The button is set to QUEUED when other items already wait in the cache
                        // queue, or to DOWNLOADING when the queue is empty, before the request is
                        // made; if cacheContainer returns false it falls back to NOT_CACHED.
                        Application.log().addUI(TAG, "Cache track", DebugLogLevel.INFO);

                        if (BroadcastApplication.cache().queueCount() > 0) {
                            viewHolder.setupCacheButton(new CacheStateItem(CacheState.QUEUED));
                        } else {
                            viewHolder.setupCacheButton(new CacheStateItem(CacheState.DOWNLOADING));
                        }
                        if (!actionListener.cacheContainer(viewHolder.containerData)) {
                            viewHolder.setupCacheButton(new CacheStateItem(CacheState.NOT_CACHED));
                        }
                    }

                    @Override
                    public void onRemove() {
                    }

                    @Override
                    public void onOptions() {
                        // A copy is typed PLAYLIST or PLAYLIST_FOLDER from the folder lookup made
                        // at bind time, so the dialog gets the right type without changing the
                        // holder's own ContainerData.
                        ContainerData containerData = viewHolder.containerData.copy();
                        if (isPlaylistFolder) {
                            containerData.setContainerType(ContainerType.PLAYLIST_FOLDER);
                        } else {
                            containerData.setContainerType(ContainerType.PLAYLIST);
                        }

                        PlaylistListAdapter.this.actionListener.showCacheOptionsDialog(containerData);
                    }

                    @Override
                    public void onPromptRemove() {
                        // Builds the same typed copy as onOptions and hands it to the
                        // downloaded-options dialog when a listener is set.
                        ContainerData containerData = viewHolder.containerData.copy();
                        if (isPlaylistFolder) {
                            containerData.setContainerType(ContainerType.PLAYLIST_FOLDER);
                        } else {
                            containerData.setContainerType(ContainerType.PLAYLIST);
                        }

                        if (actionListener != null)
                            actionListener.showDownloadedOptionsDialog(containerData);
                    }
                });
            }
        }

        // Title text view
        viewHolder.titleTextView.setText(componentDynamicTitle);

        // Hide the subtitle for the create new playlist item, otherwise show it again if it was hidden
        if (id.equals(SystemPlaylistType.CREATE_NEW_PLAYLIST.getId())) {
            // Because holders are recycled, the subtitle must be shown again explicitly once a
            // non-create row lands in a holder that hid it.
            viewHolder.subTitleTextView.setVisibility(View.GONE);
        } else if (viewHolder.subTitleTextView.getVisibility() == View.GONE) {
            viewHolder.subTitleTextView.setVisibility(View.VISIBLE);
        }

        // Hide share icon layout for system playlists
        if (isSystemPlaylist) {
            // The share layout is optional on the holder, so it is checked for null before hiding.
            if (viewHolder.shareIconLayout != null) {
                viewHolder.shareIconLayout.setVisibility(View.GONE);
            }

            // is system playlist
            SystemPlaylistType systemPlaylistType = SystemPlaylistType.getById(id);

            // ensure that system type was found
            if (systemPlaylistType != null) {

                // Artwork is shown and both text lines are hidden first; the switch below then
                // restores the info line only where it applies.
                viewHolder.artworkView.setVisibility(View.VISIBLE);
                viewHolder.additionalInfoTextView.setVisibility(View.GONE);
                viewHolder.subTitleTextView.setVisibility(View.GONE);

                // The size argument is 50 in tile mode and 20 in list mode.
                viewHolder.artworkView.setSystemImage(systemPlaylistType, Application.preferences().getTileMode() ? 50 : 20);

                // DOWNLOADED_SONGS, ALL_SONGS and TRASH get the info line back in list mode.
                // CREATE_NEW_PLAYLIST keeps it hidden in both modes, and any other system type
                // keeps the hidden state set above.
                switch (systemPlaylistType) {
                    case DOWNLOADED_SONGS:
                    case ALL_SONGS:
                    case TRASH:
                        if (!BroadcastApplication.preferences().getTileMode() && viewHolder.additionalInfoTextView.getVisibility() == View.GONE) {
                            viewHolder.additionalInfoTextView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case CREATE_NEW_PLAYLIST:
                        if (!BroadcastApplication.preferences().getTileMode()) {
                            // hide the additional info
                            viewHolder.additionalInfoTextView.setVisibility(View.GONE);
                        }
                }
            }
        } else {
            // User rows always show artwork; only plain playlists in list mode get the info line
            // restored, and folder rows leave its visibility unchanged.
            if (viewHolder.containerData.getContainerType().equals(ContainerType.PLAYLIST_FOLDER)) {
                viewHolder.artworkView.setVisibility(View.VISIBLE);
            } else {
                viewHolder.artworkView.setVisibility(View.VISIBLE);

                if (!BroadcastApplication.preferences().getTileMode() && viewHolder.additionalInfoTextView.getVisibility() == View.GONE) {
                    viewHolder.additionalInfoTextView.setVisibility(View.VISIBLE);
                }
            }
        }

        // Buttons are wired after containerData is assigned, because every listener reads it from
        // the holder.
        setupButtons(viewHolder, id);
        // Selection is looked up by data position, as onItemSelected stores it. The bounds check
        // covers an array built before the data changed.
        viewHolder.updateMultiSelect(selectedIds != null && position < selectedIds.length && selectedIds[position] != null, isSystemPlaylist);
    }

    /**
     * Setup buttons
     *
     * @param holder    ContainerListViewHolder
     * @param id        playlistId
     */
    private void setupButtons(final ContainerListViewHolder holder, Long id) {
        // While reordering, only user playlists show a drag handle, and the method returns before
        // any click or long-click listener is set.
        if (isReordering) {
            if (SystemPlaylistType.isSystemPlaylist(id)) {
                holder.reorderHandle.setVisibility(View.GONE);
            } else {
                holder.reorderHandle.setVisibility(View.VISIBLE);
            }

            return;
        }

        holder.reorderHandle.setVisibility(View.GONE);
        // A row tap opens the child form of the row's container, so a folder inside a playlist
        // list opens as a folder and a playlist inside a folder keeps the folder as parent.
        holder.view.setOnClickListener(view -> {
            ContainerData actualContainerData = generateChildContainerData(holder.containerData);
            Application.log().addUI(TAG, "item: " + actualContainerData.toString(), DebugLogLevel.INFO);
            actionListener.openContainer(actualContainerData, null);
        });

        // The create-new row has no options menu: long-click listeners left from a previous bind
        // of this holder are cleared, and an artwork tap opens the stored container as is, without
        // the child conversion.
        if (holder.containerData.getContainerId() == SystemPlaylistType.CREATE_NEW_PLAYLIST.getId()) {
            holder.view.setOnLongClickListener(null);
            holder.artworkView.setOnLongClickListener(null);

            holder.artworkView.setOnClickListener(view -> {
                Application.log().addUI(TAG, "artworkImageView", DebugLogLevel.INFO);
                actionListener.openContainer(holder.containerData, null);
            });
        } else {
            // The options are built when the long press happens, so the download or uncache entry
            // follows the cache state at that moment.
            holder.view.setOnLongClickListener(view -> {
                Application.log().addUI(TAG, "item options " + holder.containerData.toString(), DebugLogLevel.INFO);
                ContainerData actualContainerData = generateChildContainerData(holder.containerData);
                OptionType[] optionDialogFlags = generateOptionDialogFlags(id);
                actionListener.showMoreOptions(generateOptionDialogFlags(id), actualContainerData);
                return true;
            });

            holder.artworkView.setOnClickListener(view -> {
                Application.log().addUI(TAG, "artworkImageView", DebugLogLevel.INFO);
                ContainerData actualContainerData = generateChildContainerData(holder.containerData);

                // With smart pause on, a BookmarksCheckTask runs with the row's tracks. Its
                // callback shows the smart-pause dialog when it reports a bookmark id; otherwise
                // it plays the container with those tracks or opens it, depending on the
                // play-artwork preference.
                if (Application.preferences().getSmartPause()) {
                    BookmarksCheckTask task = new BookmarksCheckTask(actualContainerData, holder.getTracks(), (bookmarkId, bookmark, containerData) -> {
                        if (bookmarkId != null) {
                            actionListener.showSmartPauseDialog(actualContainerData, bookmarkId, bookmark, containerData);
                        } else {
                            if (Application.preferences().getPlayArtwork()) {
                                Application.log().addUI(TAG, "artworkImageView playContainer " + actualContainerData.toString(), DebugLogLevel.INFO);
                                actualContainerData.setTracks(holder.getTracks());
                                this.actionListener.playContainer(actualContainerData);
                            } else {
                                Application.log().addUI(TAG, "artworkImageView openContainer " + actualContainerData.toString(), DebugLogLevel.INFO);
                                actionListener.openContainer(actualContainerData, null);
                            }
                        }
                    });
                    task.execute();
                } else {
                    // Without smart pause, the result depends on getContainsExact (null counts as
                    // false) and on play-artwork. With both true, a playing player gets this
                    // container's tracks, while a stopped player only gets play(); with
                    // play-artwork alone the tracks are played; with play-artwork off the
                    // container is opened.
                    if (holder.getContainsExact() != null && holder.getContainsExact()) {
                        if (Application.preferences().getPlayArtwork()) {
                            Application.log().addUI(TAG, "artworkImageView playContainer " + actualContainerData.toString(), DebugLogLevel.INFO);

                            if (Application.player().isPlaying()) {
                                actualContainerData.setTracks(holder.getTracks());
                                actionListener.playContainer(actualContainerData);
                            } else {
                                actionListener.play();
                            }
                        } else {
                            Application.log().addUI(TAG, "artworkImageView openContainer " + actualContainerData.toString(), DebugLogLevel.INFO);
                            actionListener.openContainer(actualContainerData, null);
                        }
                    } else {
                        if (Application.preferences().getPlayArtwork()) {
                            Application.log().addUI(TAG, "artworkImageView playContainer " + actualContainerData.toString(), DebugLogLevel.INFO);
                            actualContainerData.setTracks(holder.getTracks());
                            actionListener.playContainer(actualContainerData);
                        } else {
                            Application.log().addUI(TAG, "artworkImageView openContainer " + actualContainerData.toString(), DebugLogLevel.INFO);
                            actionListener.openContainer(actualContainerData, null);
                        }
                    }
                }
            });

            holder.artworkView.setOnLongClickListener(view -> {
                Application.log().addUI(TAG, "artworkImageView options", DebugLogLevel.INFO);
                ContainerData actualContainerData = generateChildContainerData(holder.containerData);
                actionListener.showMoreOptions(generateOptionDialogFlags(id), actualContainerData);
                return true;
            });
        }

        // The cache button stays as it is in tile mode or when track download icons are enabled;
        // in list mode with icons off, it is hidden whenever present.
        if (Application.preferences().getTileMode() || Application.preferences().getShowTrackDownloadIcons()) {
            // nothing to do
        } else if (holder.cacheButton != null) {
            holder.cacheButton.setVisibility(View.GONE);
        }
    }

    /**
     * Section Title
     * @param index     Index
     * @return String
     */
    @Override
    public String getSectionTitle(int index) {
        // The index is shifted back one row and clamped at 1: index 5 reads adapterData[4], while
        // indexes 0, 1 and 2 all read adapterData[1].
        index = Math.max(index - 1, 1);
        String playlistId = adapterData.get(index).toString();

        // System playlists get an empty section title, and so does a user playlist whose name is
        // empty after deDeterminer processes it with ignoreList and the punctuation pattern.
        boolean isSystemPlaylist = SystemPlaylistType.isSystemPlaylist(LongUtil.validateLong(playlistId));

        if (!isSystemPlaylist) {
            String playlistTitle = JsonLookup.getString("playlists", playlistId, Playlist.Columns.NAME);
            playlistTitle = StringUtil.deDeterminer(playlistTitle, ignoreList, StringUtil.punctuationPattern);

            if (!playlistTitle.isEmpty()) {
                // The section letter is the first character of the processed name, upper-cased.
                String firstCharacter = playlistTitle.substring(0, 1);
                return firstCharacter.toUpperCase();
            }
        }

        return "";
    }

    /**
     * Works on items.copy() and types it for opening as a child. In a PLAYLIST list, a child that
     * is a folder becomes PLAYLIST_FOLDER. In a PLAYLIST_FOLDER list, the child becomes a PLAYLIST
     * whose parent is this folder, so playlist 42 shown in folder 7 gets parent PLAYLIST_FOLDER 7.
     * In any other case the copy is returned as it came.
     */
    private ContainerData generateChildContainerData(ContainerData items) {
        ContainerData containerData = items.copy();

        if (this.containerData.getContainerType().equals(ContainerType.PLAYLIST) &&
                JsonLookup.isPlaylistFolder(containerData.getContainerId())) {
            // The child is a playlist folder
            containerData.setContainerType(ContainerType.PLAYLIST_FOLDER);
        } else if (this.containerData.getContainerType().equals(ContainerType.PLAYLIST_FOLDER)) {
            containerData.setParentContainerType(ContainerType.PLAYLIST_FOLDER);
            containerData.setParentContainerId(this.containerData.getContainerId());
            containerData.setContainerType(ContainerType.PLAYLIST);
        }

        return containerData;
    }

    /**
     * Generate option dialog flags
     *
     * @param playlistId    Playlist ID
     * @return OptionType[]
     */
    private OptionType[] generateOptionDialogFlags(Long playlistId) {
        // Starts empty, so CREATE_NEW_PLAYLIST, a system id with no matching type, or a system
        // type the switch does not name returns no options; the first two also log a warning.
        OptionType[] optionDialogFlags = new OptionType[]{};

        if (SystemPlaylistType.isSystemPlaylist(playlistId)) {
            SystemPlaylistType systemPlaylistType = SystemPlaylistType.getById(playlistId);
            if (systemPlaylistType != null && !systemPlaylistType.equals(SystemPlaylistType.CREATE_NEW_PLAYLIST)) {
                // DOWNLOADED_SONGS, ALL_SONGS and TRASH each return a fixed list without
                // consulting the cache or shortcut support.
                switch (systemPlaylistType) {
                    case DOWNLOADED_SONGS:
                        return new OptionType[]{
                                OptionType.PLAY,
                                OptionType.SHUFFLE_PLAY,
                                OptionType.PLAY_NEXT,
                                OptionType.ADD_TO_QUEUE,
                                OptionType.CLEAR_DOWNLOADED_TRACKS,
                                OptionType.PIN_PLAYLIST_TO_HOME};
                    case ALL_SONGS:
                        return new OptionType[]{
                                OptionType.PLAY,
                                OptionType.SHUFFLE_PLAY,
                                OptionType.DOWNLOAD_ALL_TRACKS,
                                OptionType.PIN_PLAYLIST_TO_HOME};
                    case TRASH:
                        return new OptionType[]{
                                OptionType.RESTORE_TRACKS,
                                OptionType.EMPTY_TRASH};
                }
            } else {
                Application.log().addGeneral(TAG, "playlist type is system but unable to find type", DebugLogLevel.WARN);
            }
        } else {
            // User playlists build the list in display order: the four play entries, then cache,
            // sharing and tags for non-folders, then folder membership and rename. Artwork,
            // multi-select and trash follow for non-folders, then delete, and pin when supported.
            // A plain playlist outside a folder, with pinning supported, gets 14 entries; a folder
            // at top level gets 7.
            boolean isPlaylistFolder = JsonLookup.isPlaylistFolder(playlistId);

            List<OptionType> optionDialogFlagsArray = new ArrayList<>();
            optionDialogFlagsArray.add(OptionType.PLAY);
            optionDialogFlagsArray.add(OptionType.SHUFFLE_PLAY);
            optionDialogFlagsArray.add(OptionType.PLAY_NEXT);
            optionDialogFlagsArray.add(OptionType.ADD_TO_QUEUE);

            if (!isPlaylistFolder) {
                // Tracks are queried on each call, so the cache entry reflects the state when the
                // menu opens: UNCACHE_CONTAINER when the state for those tracks is CACHED,
                // DOWNLOAD_ALL_TRACKS otherwise.
                Object[] playlistTracks = JsonQuery.getTracks(ContainerData.createPlaylistContainer(playlistId), null, false, true, false);

                // get cache state, apply state
                optionDialogFlagsArray.add(Application.cache().getState(playlistTracks).equals(CacheState.CACHED) ? OptionType.UNCACHE_CONTAINER : OptionType.DOWNLOAD_ALL_TRACKS);
                optionDialogFlagsArray.add(OptionType.SHARING_OPTIONS);
                optionDialogFlagsArray.add(OptionType.EDIT_TAGS);
            }

            // Inside a folder every row, folder or not, offers REMOVE_FROM_FOLDER; elsewhere only
            // non-folders offer ADD_TO_FOLDER.
            if (containerData.getContainerType().equals(ContainerType.PLAYLIST_FOLDER)) {
                optionDialogFlagsArray.add(OptionType.REMOVE_FROM_FOLDER);
            } else if (!JsonLookup.isPlaylistFolder(playlistId)) {
                optionDialogFlagsArray.add(OptionType.ADD_TO_FOLDER);
            }

            optionDialogFlagsArray.add(OptionType.RENAME_PLAYLIST);

            if (!isPlaylistFolder) {
                optionDialogFlagsArray.add(OptionType.CHANGE_ARTWORK);
                optionDialogFlagsArray.add(OptionType.MULTI_SELECT_OPTION_START_SELECTING);
                optionDialogFlagsArray.add(OptionType.TRASH);
            }
            optionDialogFlagsArray.add(OptionType.DELETE_PLAYLIST);

            // if pinned shortcuts are supported
            ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);
            // PIN_PLAYLIST_TO_HOME is added only when ShortcutManager reports that pinned
            // shortcuts can be requested.
            if (shortcutManager.isRequestPinShortcutSupported()) {
                optionDialogFlagsArray.add(OptionType.PIN_PLAYLIST_TO_HOME);
            }

            optionDialogFlags = optionDialogFlagsArray.toArray(new OptionType[0]);
        }

        return optionDialogFlags;
    }

    @Override
    public void updateMultiSelect(){
        if(Application.preferences().isSelectingMultiple()) {
            // The selection array is rebuilt only while multi-select is active. It has a slot for
            // every row, as onItemSelected indexes it by data position.
            selectedIds = new Object[adapterData.size()];
        }
    }

    @Override
    public int getMultiSelectMax() {
        // The maximum is the row count minus one for each row JsonLookup flags as system, and
        // minus one for each row whose id is zero or less; selectAll likewise selects only
        // positive ids.
        int systemCount = 0;
        for (int x = 0; x < adapterData.size(); x++) {
            Long id = LongUtil.validateLong(adapterData.get(x));
            if (JsonLookup.isPlaylistSystem(id)) {
                systemCount++;
            }
            if (id <= 0) {
                systemCount++;
            }
        }
        return adapterData.size() - systemCount;
    }

    @Override
    public void selectAll() {
        // Cycles on the current state: -1 builds an empty array and reports 0; 0 fills each
        // positive id into its row's slot and reports 1; 1 clears the array and reports 0. Case 0
        // indexes selectedIds by row, so the array must be at least as long as adapterData; from
        // state 0, ids [-3, 5, 9] give [null, 5, 9].
        int state = getMultiSelectionState();
        switch (state) {
            case -1:
                selectedIds = new Object[adapterData.size()];
                state = 0;
                break;
            case 0:
                // Only positive ids are selected, each in its row's slot. Entries already set are kept.
                for (int x = 0; x < adapterData.size(); x++) {
                    Long id = LongUtil.validateLong(adapterData.get(x));
                    if (id > 0) {
                        if (selectedIds[x] == null) {
                            selectedIds[x] = id;
                        }
                    }
                }
                state = 1;
                break;
            case 1:
                selectedIds = new Object[adapterData.size()];
                state = 0;
                break;
        }
        // The new state is reported only when a listener is set.
        if (listAdapterListener != null) {
            listAdapterListener.onSelectStateUpdate(state);
        }
    }
}
