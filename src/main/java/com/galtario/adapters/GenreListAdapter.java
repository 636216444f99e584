/*
 * Genre list built on LibraryListAdapter. After the base binding, each container row gets a fresh
 * ContainerData whose filter args hold the genre string, plus a title, an optional subtitle and
 * its multi-select state. The ADD_MUSIC_ID entry is shown with the add-music and learn-more
 * strings and carries that id. Fast-scroll section titles use the first letter of a genre after
 * deDeterminer strips leading words from ignoreList and punctuation.
 */
package com.galtario.adapters;

import android.content.Context;

import androidx.recyclerview.widget.RecyclerView;

import com.galtario.R;
import com.galtario.adapters.holders.ContainerListViewHolder;
import com.galtario.iblib.Application;
import com.galtario.iblib.database.provider.JsonQuery;
import com.galtario.iblib.tag.TagSelection;
import com.galtario.iblib.types.ContainerData;
import com.galtario.iblib.util.StringUtil;

import java.util.List;

public class GenreListAdapter extends LibraryListAdapter {

    public static final String TAG = "GenreListAdapter";

    public GenreListAdapter(Context context, List<Object> dataSource, TagSelection tagSelection, ContainerData readData, ContainerListAdapter.ContainerListAdapterListener containerListAdapterListener, LibraryListAdapter.LibraryListListener libraryListListener) {
        super(context, dataSource, tagSelection, readData, false, true, containerListAdapterListener, libraryListListener);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, Object data, int position) {
        super.onBindViewHolder(holder, data, position);

        if (holder instanceof ContainerListViewHolder) {
            ContainerListViewHolder containerListViewHolder = (ContainerListViewHolder) holder;

            String curData = data.toString();
            String title = curData;
            String subTitle = null;
            ContainerData readData;

            // Entries are compared as strings, so the special id is matched in its string form.
            if (curData.equals(String.valueOf(JsonQuery.ADD_MUSIC_ID))) {
                subTitle = Application.getContext().getResources().getString(R.string.ib_learn_more);
                title = Application.getContext().getResources().getString(R.string.ib_add_music);
                readData = new ContainerData(containerData.getSortType(), containerData.getContainerType(), null, (long) JsonQuery.ADD_MUSIC_ID, null, containerData.getSearchTerms());
            } else {
                // A normal genre row carries no id; the genre string added next is its filter.
                readData = new ContainerData(containerData.getSortType(), containerData.getContainerType(), null, null, null, containerData.getSearchTerms());
            }
            // Both cases filter on the row's own string.
            readData.getFilterArgs().add(curData);
            containerListViewHolder.containerData = readData.copy();

            containerListViewHolder.load(title, subTitle, tagSelection);

            // A row shows as selected only if selectedIds is present, long enough, and holds a
            // non-null entry at this position.
            containerListViewHolder.updateMultiSelect((selectedIds != null && position < selectedIds.length && selectedIds[position] != null), false);
        }

    }

    @Override
    public String getSectionTitle(int position) {
        // Shifts back one and floors at 1: positions 0, 1 and 2 all read entry 1, and position 5
        // reads entry 4.
        position = Math.max(position - 1, 1);
        String curData = adapterData.get(position).toString();
        curData = StringUtil.deDeterminer(curData, ignoreList, StringUtil.punctuationPattern);
        // A genre that strips down to nothing gets an empty title.
        if (!curData.isEmpty()) {
            return curData.substring(0, 1).toUpperCase();
        }
        return "";
    }
}
