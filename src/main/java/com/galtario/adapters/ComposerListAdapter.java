/*
 * Binds composer rows in a library list, turning each row's id into a display name looked up in
 * the artists table, with one reserved id shown as an add-music prompt instead. Each bound holder
 * gets its own ContainerData and a checked state read from selectedIds, and getSectionTitle builds
 * the fast-scroll letter from the same name lookup.
 */
package com.galtario.adapters;

import android.content.Context;

import androidx.recyclerview.widget.RecyclerView;

import com.galtario.R;
import com.galtario.adapters.holders.ContainerListViewHolder;
import com.galtario.iblib.Application;
import com.galtario.iblib.database.provider.JsonLookup;
import com.galtario.iblib.database.provider.JsonQuery;
import com.galtario.iblib.database.table.Artist;
import com.galtario.iblib.tag.TagSelection;
import com.galtario.iblib.types.ContainerData;
import com.galtario.iblib.util.LongUtil;
import com.galtario.iblib.util.StringUtil;

import java.util.List;

public class ComposerListAdapter extends LibraryListAdapter {
    public static final String TAG = "ComposerListAdapter";

    public ComposerListAdapter(Context context, List<Object> adapterData, TagSelection tagSelection, ContainerData containerData, ContainerListAdapterListener containerListAdapterListener, LibraryListListener libraryListListener) {
        super(context, adapterData, tagSelection, containerData, false, true, containerListAdapterListener, libraryListListener);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, Object adapterObject, int position) {
        super.onBindViewHolder(holder, adapterObject, position);
        if (holder instanceof ContainerListViewHolder) {
            ContainerListViewHolder viewHolder = (ContainerListViewHolder) holder;

            Long composerId = LongUtil.validateLong(adapterObject);

            String subtitle = null;

            String composer;
            // The reserved ADD_MUSIC_ID row is not an artist, so it shows fixed prompt strings
            // rather than a name lookup.
            if (composerId.longValue() == JsonQuery.ADD_MUSIC_ID) {
                composer = Application.getContext().getResources().getString(R.string.ib_learn_more);
                subtitle = Application.getContext().getResources().getString(R.string.ib_add_music);
            } else {
                composer = JsonLookup.getString("artists", composerId.toString(), Artist.Columns.NAME);
            }

            // The holder keeps its own ContainerData built from the list's data and this composer
            // id; onItemSelected reads it back to find the row's index.
            viewHolder.containerData = containerData.promote(composerId);

            viewHolder.load(composer, subtitle, tagSelection);

            // Checked only when selectedIds exists, reaches this position and holds a non-null
            // entry there.
            viewHolder.updateMultiSelect((selectedIds != null) && (position < selectedIds.length) && (selectedIds[position] != null), false);
        }
    }

    @Override
    public String getSectionTitle(int position) {
        String composer;
        // Shifts the position down by one but never below 1, so positions 0 and 1 both read item 1
        // and position 5 reads item 4.
        position = Math.max(position - 1, 1);

        composer = JsonLookup.getString("artists", adapterData.get(position).toString(), Artist.Columns.NAME);

        // Leading words listed in ignoreList are stripped first, so the letter comes from the
        // significant part of the name.
        composer = StringUtil.deDeterminer(composer, ignoreList, StringUtil.punctuationPattern);

        if (!composer.isEmpty()) {
            composer = composer.substring(0, 1).toUpperCase();
        } else {
            composer = "";
        }

        return composer;
    }
}
