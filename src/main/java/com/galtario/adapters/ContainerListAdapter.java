/*
 * Base RecyclerView adapter for container lists: it picks a holder layout per view type, keeps a
 * per-row multi-select array, and handles drag reordering for playlists and the jukebox queue.
 * Holders report drags and taps through containerListViewHolderListener, which updates selectedIds
 * and reports the selection state to the ContainerListAdapterListener. Playlist reordering works
 * on a separate reorderItems id list that enableReorder(true) snapshots from adapterData,
 * onItemMove swaps, saveReorder writes through JsonUpdate after each move, and
 * enableReorder(false) passes to the ActionListener. Subclasses fill in onBindViewHolder and
 * getSectionTitle, which do nothing here.
 */
package com.galtario.adapters;

import android.content.Context;
import android.content.res.Configuration;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.galtario.ActionListener;
import com.galtario.BroadcastApplication;
import com.galtario.R;
import com.galtario.adapters.holders.ContainerListViewHolder;
import com.galtario.adapters.holders.FooterViewHolder;
import com.galtario.adapters.holders.HeaderViewHolder;
import com.galtario.adapters.holders.NowPlayingViewHeader;
import com.galtario.adapters.holders.PlayNextItemViewHolder;
import com.galtario.adapters.holders.PlayNextViewHolder;
import com.galtario.adapters.holders.PlaylistHeaderViewHolder;
import com.galtario.adapters.holders.QueueHeaderViewHolder;
import com.galtario.adapters.holders.SectionViewHolder;
import com.galtario.adapters.holders.SorterViewHolder;
import com.galtario.iblib.Application;
import com.galtario.iblib.database.provider.JsonQuery;
import com.galtario.iblib.database.provider.JsonUpdate;
import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.tag.TagSelection;
import com.galtario.iblib.types.ContainerData;
import com.galtario.iblib.types.ContainerType;
import com.galtario.iblib.types.SystemPlaylistType;
import com.galtario.iblib.util.LongUtil;
import com.galtario.iblib.util.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import recyclerviewfastscroll.SectionTitleProvider;

@SuppressWarnings("unchecked")
public class ContainerListAdapter extends ObjectRecyclerListAdapter<RecyclerView.ViewHolder> implements SectionTitleProvider, ItemTouchHelperAdapter {
    public final static String TAG = "ContainerListAdapter";

    boolean isMoving;
    boolean isReordering = false;
    /**
     * Row ids, converted with LongUtil.validateLong, in the order the user has dragged them;
     * rebuilt from adapterData whenever reordering starts or the data changes while reordering.
     */
    List<Long> reorderItems = new ArrayList<>();
    /**
     * List last written by saveReorder; null means nothing has been written since reordering was
     * enabled, so saveReorder compares against adapterData instead.
     */
    List<Long> lastSavedReorder = null;
    boolean isReorderingTracks = false;

    protected final ContainerListAdapterListener listAdapterListener;

    /**
     * Parallel to adapterData by index: a null entry is an unselected row, otherwise the entry
     * holds the row's id or, for date-added and genre rows, its first filter argument.
     */
    Object[] selectedIds = null;
    Context context;
    /**
     * Leading words stripped before section titles are taken; filled in by the constructor.
     */
    String[] ignoreList;

    public int getFoundTracksCount() {
        return foundTracksCount;
    }

    protected int foundTracksCount;

    ContainerData containerData;
    final TagSelection tagSelection;

    ActionListener actionListener;

    public boolean isReordering() {
        return isReordering;
    }

    /**
     * Asks the listener to start dragging the given item.
     */
    public void startDragging(RecyclerView.ViewHolder viewHolder) {
        if (listAdapterListener != null) {
            listAdapterListener.onStartDragging(viewHolder);
        }
    }

    /**
     * Bridge from each holder back to this adapter; one instance is shared by every
     * ContainerListViewHolder and PlayNextItemViewHolder created here.
     */
    ContainerListViewHolder.ContainerListViewHolderListener containerListViewHolderListener = new ContainerListViewHolder.ContainerListViewHolderListener() {
        @Override
        public void onStartDragging(RecyclerView.ViewHolder viewHolder) {
            ContainerListAdapter.this.startDragging(viewHolder);
        }

        @Override
        public void onItemSelected(RecyclerView.ViewHolder viewHolder) {
            // Taps are logged and ignored until updateMultiSelect or selectAll has allocated the
            // array.
            if (selectedIds == null) {
                Application.log().addUI(TAG, "Attempting to multiselect item with null selectIds", DebugLogLevel.ERROR);
                return;
            }

            ContainerListViewHolder viewHolderCasted = (ContainerListViewHolder) viewHolder;
            ContainerData holderData = viewHolderCasted.containerData;
            Application.log().addUI(TAG, "onItemSelected: " + holderData, DebugLogLevel.INFO);

            int index;
            // Date-added and genre rows are located by their first filter argument; when item 1 is
            // a String the list stores ids as strings, so the id is searched in string form,
            // otherwise as the id object itself.
            if (holderData.getContainerType().equals(ContainerType.DATE_ADDED) || holderData.getContainerType().equals(ContainerType.GENRE)) {
                index = adapterData.indexOf(holderData.getFilterArgs().get(0));
            } else // Fix the index for DateList Adapter because ID are strings
            if (adapterData.size() > 1 && adapterData.get(1) instanceof String) {
                index = adapterData.indexOf(holderData.getContainerId().toString());
            } else {
                index = adapterData.indexOf(holderData.getContainerId());
            }

            // A second tap on the same row clears its entry; a row whose value is not found (index
            // -1) changes nothing, yet the listener is still told the current state.
            if ((index >= 0) && (index < selectedIds.length)) {
                if (selectedIds[index] == null) {
                    if (holderData.getContainerType().equals(ContainerType.DATE_ADDED) || holderData.getContainerType().equals(ContainerType.GENRE)){
                        selectedIds[index] = holderData.getFilterArgs().get(0);
                    }else {
                        selectedIds[index] = viewHolderCasted.containerData.getContainerId();
                    }
                } else {
                    selectedIds[index] = null;
                }
            }

            if (listAdapterListener != null) {
                listAdapterListener.onSelectStateUpdate(getMultiSelectionState());
            }
        }
    };

    public Object[] getSelectedIds() {
        return selectedIds;
    }

    /**
     * Allocates a fresh all-null array sized to the data only while the multi-select preference is
     * on; otherwise any earlier array stays as it was.
     */
    public void updateMultiSelect() {
        if (Application.preferences().isSelectingMultiple()) {
            selectedIds = new Object[adapterData.size()];
        }
    }

    /**
     * Cycles the selection: a partial selection (-1) is cleared, none (0) becomes all, and all (1)
     * is cleared; the listener then receives the new state.
     */
    public void selectAll() {
        int maybeSelectAll = getMultiSelectionState();

        if (maybeSelectAll == -1) {
            selectedIds = new Object[adapterData.size()];
            maybeSelectAll = 0;
        } else if (maybeSelectAll == 0) {
            for (Object adapterObject : adapterData) {
                Long id = LongUtil.validateLong(adapterObject);

                // Only items whose converted id is positive are marked.
                if (id > 0) {

                    int index;
                    // String-stored ids are searched in string form, and lastIndexOf takes the
                    // last match if a value repeats.
                    if (adapterObject instanceof String) // Fix the index for DateList Adapter because ID are strings
                    {
                        index = adapterData.lastIndexOf(id.toString());
                    } else {
                        index = adapterData.indexOf(id);
                    }


                    // With no array allocated nothing is marked, though state 1 is still reported.
                    if (index >= 0 && selectedIds != null) {
                        if (selectedIds[index] == null) {
                            selectedIds[index] = id;
                        }
                    }
                }
            }
            maybeSelectAll = 1;
        } else if (maybeSelectAll == 1) {
            selectedIds = new Object[adapterData.size()];
            maybeSelectAll = 0;
        }

        if (listAdapterListener != null) {
            listAdapterListener.onSelectStateUpdate(maybeSelectAll);
        }
    }

    /**
     * Returns 0 when the array is null or every entry is null, 1 when no entry is null (an empty
     * array counts), and -1 for a mix; for example entries [id, null, id] give -1.
     */
    protected int getMultiSelectionState() {
        if (selectedIds != null) {
            int maybeSelectAll = 0;
            boolean maybeNone = true;

            for (Object selectId : selectedIds) {
                if (selectId == null) {
                    maybeNone = false;
                } else {
                    maybeSelectAll = -1;
                }
            }

            if (maybeNone) {
                maybeSelectAll = 1;
            }
            return maybeSelectAll;
        } else {
            return 0;
        }
    }

    public ContainerListAdapter(Context context, List<Object> containerData, TagSelection tagSelection, com.galtario.iblib.types.ContainerData dataInfo, boolean showHeader, boolean showFooter, ContainerListAdapterListener containerListAdapterListener) {
        super(containerData, showHeader, showFooter);
        this.context = context;
        this.containerData = dataInfo;
        this.listAdapterListener = containerListAdapterListener;
        this.tagSelection = tagSelection;

        // actionListener stays null unless the context implements ActionListener.
        if (context instanceof ActionListener) {
            actionListener = (ActionListener) context;
        }

        // The comma-separated preference replaces the default determiners; if reading or splitting
        // it throws, the defaults stay and the failure is only logged.
        ignoreList = StringUtil.determiners;

        try {
            ignoreList = Application.preferences().getIgnorePrefixList().split(",");
        } catch (Exception e) {
            Application.log().silentFail(e);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Type 1 is an ordinary row; the tile layout is used only when tile mode is on, the
        // adapter is not a SongListAdapter and the list is not a track list.
        if (viewType == 1) {
            //TILES for MYFILES
            if ((BroadcastApplication.preferences().getTileMode()) && !(this instanceof SongListAdapter) && !containerData.getContainerType().equals(ContainerType.TRACK_LIST)) {
                return new ContainerListViewHolder(LayoutInflater.from(context).inflate(R.layout.container_tile_item, parent, false), actionListener, containerListViewHolderListener, true);
            } else {
                return new ContainerListViewHolder(LayoutInflater.from(context).inflate(R.layout.container_list_item, parent, false), actionListener, containerListViewHolderListener, false);
            }
        } else if (viewType == 0) {
            // Type 0 is the header, chosen by container type: sectioned types first, then the
            // jukebox now-playing header, then playlists, where one with no container id gets
            // PlaylistHeaderViewHolder.
            if (containerData.typeHasSection()) {
                return new HeaderViewHolder(LayoutInflater.from(context).inflate(R.layout.container_section_list_header, parent, false), containerData);
            } else if (containerData.getContainerType().equals(ContainerType.JUKEBOX)) {
                return new NowPlayingViewHeader(LayoutInflater.from(context).inflate(R.layout.container_list_queue_now_playing, parent, false));
            } else if (containerData.getContainerType().equals(ContainerType.PLAYLIST)) {
                if (containerData.getContainerId() != null) {
                    return new HeaderViewHolder(LayoutInflater.from(context).inflate(R.layout.container_list_header, parent, false), containerData);
                } else {
                    return new PlaylistHeaderViewHolder(LayoutInflater.from(context).inflate(R.layout.container_list_playlist_header, parent, false));
                }
            } else {
                return new HeaderViewHolder(LayoutInflater.from(context).inflate(R.layout.container_list_header, parent, false), containerData);
            }
        } else if (viewType == 2) {
            return new SectionViewHolder(LayoutInflater.from(context).inflate(R.layout.container_list_section, parent, false), actionListener);
        } else if (viewType == 3) {
            return new PlayNextViewHolder(LayoutInflater.from(context).inflate(R.layout.container_list_up_next, parent, false));
        } else if (viewType == 4) {
            return new PlayNextItemViewHolder(LayoutInflater.from(context).inflate(R.layout.container_list_item, parent, false), actionListener, containerListViewHolderListener);
        } else if (viewType == 5) {
            return new QueueHeaderViewHolder(LayoutInflater.from(context).inflate(R.layout.container_list_queue_header, parent, false));
        } else if (viewType == 6) {
            return new NowPlayingViewHeader(LayoutInflater.from(context).inflate(R.layout.container_list_queue_now_playing, parent, false));
        } else if (viewType == 7) {
            return new FooterViewHolder(LayoutInflater.from(context).inflate(R.layout.container_list_queue_footer, parent, false));
        } else if (viewType == 8) {
            return new SorterViewHolder(LayoutInflater.from(context).inflate(R.layout.container_list_sorter, parent, false));
        } else { // Fallback for unknown view types
            return new ContainerListViewHolder(LayoutInflater.from(context).inflate(R.layout.container_list_item, parent, false), actionListener, containerListViewHolderListener, false);
        }
    }

    @Override
    public String getSectionTitle(int position) {
        return "";
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, Object adapterObject, int position) {
    }

    @SuppressWarnings("unused")
    public interface ContainerListAdapterListener {
        void onSelectStateUpdate(int state);

        void onStartDragging(RecyclerView.ViewHolder viewHolder);
    }

    @Override
    public void reQuery(ContainerData initialContentData, RequeryListener requeryListener) {
        // When the query returns null the current rows are kept, but requeryListener is notified
        // either way.
        Object[] data = JsonQuery.getContainer(initialContentData, false);

        if (data != null) {
            changeData(new ArrayList<>(Arrays.asList(data)));
        }

        requeryListener.onUpdated();
    }

    @Override
    public void changeData(List<Object> data) {
        super.changeData(data);
        // While reordering, the id snapshot is rebuilt from the new data so its indexes keep
        // matching adapterData.
        if (isReordering) {
            reorderItems = new ArrayList<>();
            for (int x = 0; x < data.size(); x++) {
                reorderItems.add(LongUtil.validateLong(data.get(x)));
            }
        }
    }

    public void enableReorderTracks(boolean reorderEnable) {
        isReorderingTracks = reorderEnable;
    }

    public void enableReorder(boolean reorderEnable) {
        isReordering = reorderEnable;
        if (reorderEnable) {
            lastSavedReorder = null;
            reorderItems = new ArrayList<>();
            for (int x = 0; x < adapterData.size(); x++) {
                reorderItems.add(LongUtil.validateLong(adapterData.get(x)));
            }
        } else {
            boolean didOrderChange = false;
            // Compares the dragged order with adapterData index by index; any mismatch counts as a
            // change.
            for (int i = 0; i < reorderItems.size(); i++) {
                if (!reorderItems.get(i).equals(LongUtil.validateLong(adapterData.get(i)))) {
                    didOrderChange = true;
                }
            }
            if (didOrderChange) {
                //Remove the first item and the last three
                reorderItems.remove(0);
                reorderItems.remove(reorderItems.size() - 1);
                reorderItems.remove(reorderItems.size() - 1);
                reorderItems.remove(reorderItems.size() - 1);
                actionListener.reorderPlaylists(reorderItems);
            }
        }
    }

    /**
     * Container types other than the three below are not moved at all.
     */
    @Override
    public void onItemMove(int fromPosition, int toPosition) {
        // For a playlist with no container id only reorderItems is swapped, not adapterData;
        // positions are shifted down one, so a move from 3 to 5 swaps entries 2 and 4, and each
        // accepted move is saved at once.
        if (containerData.getContainerType().equals(ContainerType.PLAYLIST) && containerData.getContainerId() == null) {
            if (toPosition < 2) {
                //Do not allow moving items to the header
            } else {
                Collections.swap(reorderItems, fromPosition - 1, toPosition - 1);
                notifyItemMoved(fromPosition, toPosition);
                saveReorder();
            }
        } else if (containerData.getContainerType().equals(ContainerType.PLAYLIST) && containerData.getContainerId() != null) {
            // Inside a playlist adapterData itself is swapped; in portrait both positions are
            // shifted down by one, in landscape they are used as given.
            if (BroadcastApplication.getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                Collections.swap(this.adapterData, fromPosition, toPosition);
            } else {
                Collections.swap(this.adapterData, fromPosition - 1, toPosition - 1);
            }
            notifyItemMoved(fromPosition, toPosition);
        } else if (containerData.getContainerType().equals(ContainerType.JUKEBOX)) {
            if ((toPosition > (this.adapterData.size() - 2))) {
                //Do not allow moving items to the header or the spacer
            } else if (Math.abs(fromPosition - toPosition) > 1) {
                //make sure that when making the move, It doesn't cross the spacer
                if (fromPosition > toPosition) {
                    // Steps one place at a time so every row in between shifts by one; moving from
                    // 5 to 2 swaps 5 with 4, 4 with 3, then 3 with 2, each with its own
                    // notifyItemMoved.
                    for (int i = fromPosition; i > toPosition; i--) {
                        Collections.swap(this.adapterData, i, i - 1);
                        notifyItemMoved(i, i - 1);
                    }
                } else {
                    for (int i = fromPosition; i < toPosition; i++) {
                        Collections.swap(this.adapterData, i, i + 1);
                        notifyItemMoved(i, i + 1);
                    }
                }
            } else {
                Collections.swap(this.adapterData, fromPosition, toPosition);
                notifyItemMoved(fromPosition, toPosition);
            }
        }
    }

    /**
     * Sends the current reorderItems order, minus system playlists, whenever it differs from the
     * last order sent, or from adapterData if none has been sent yet. This runs after every
     * accepted move.
     */
    private void saveReorder() {
        boolean didOrderChange = false;
        List<Long> finalReorderList = new ArrayList<>();
        for (int i = 0; i < reorderItems.size(); i++) {
            if (!reorderItems.get(i).equals(LongUtil.validateLong(adapterData.get(i)))) {
                didOrderChange = true;
            }
            // System playlists are left out of the written list but still count in the change
            // check above.
            if (!SystemPlaylistType.isSystemPlaylist(reorderItems.get(i))) {
                finalReorderList.add(reorderItems.get(i));
            }
        }
        // After a first write, the new list is compared with the one written; before then any
        // mismatch with adapterData triggers a write. Swapping a system playlist with its
        // neighbour leaves the filtered list unchanged, so it is written only if nothing has been
        // written yet.
        if (lastSavedReorder != null ? !finalReorderList.equals(lastSavedReorder) : didOrderChange) {
            JsonUpdate.reorderPlaylist(finalReorderList.toArray());
            lastSavedReorder = finalReorderList;
        }
    }
}
