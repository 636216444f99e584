/*
 * Lists artists whose ids sit in adapterData, building on LibraryListAdapter's binding. After the
 * base class binds a row, each container row is titled with the artist's name looked up by id,
 * with no subtitle. The JsonQuery.ADD_MUSIC_ID row gets the learn-more and add-music strings
 * instead. Each row gets its own ContainerData promoted with its id and its multi-select state
 * from selectedIds. getSectionTitle returns the first letter of a nearby artist's name.
 */
package com.galtario.adapters;

import android.content.Context;

import androidx.annotation.NonNull;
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

public class ArtistListAdapter extends LibraryListAdapter {
    public final static String TAG = "ArtistListAdapter";

    public ArtistListAdapter(Context context,
                       List<Object> adapterData,
                       TagSelection tagSelection,
                       ContainerData containerData,
                       ContainerListAdapter.ContainerListAdapterListener containerListAdapterListener,
                       LibraryListAdapter.LibraryListListener libraryListListener) {

        super(context, adapterData, tagSelection, containerData, false, true, containerListAdapterListener, libraryListListener);
    }
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, Object object, int position) {
        super.onBindViewHolder(holder, object, position);

        if (holder instanceof ContainerListViewHolder) {
            ContainerListViewHolder containerListViewHolder = (ContainerListViewHolder) holder;
            String title;
            // Stays null for ordinary artists, so only the add-music row passes a subtitle to
            // load.
            String subtitle = null;


            // The normalized id is used both for the comparison and as the string key into the
            // artists table.
            Long validLong = LongUtil.validateLong(object);
            if (validLong == JsonQuery.ADD_MUSIC_ID) {
                title = Application.getContext().getResources().getString(R.string.ib_learn_more);
                subtitle = Application.getContext().getResources().getString(R.string.ib_add_music);

            } else {
                title = JsonLookup.getString("artists", validLong.toString(), Artist.Columns.NAME);
            }

            // Each row gets a ContainerData derived from the adapter's by promoting it with this
            // artist's id.
            containerListViewHolder.containerData = containerData.promote(validLong);
            containerListViewHolder.load(title, subtitle, tagSelection);
            // A row counts as selected only when selectedIds exists, is long enough for the
            // position and holds a non-null entry there.
            containerListViewHolder.updateMultiSelect(selectedIds != null &&  position < selectedIds.length && selectedIds[position] != null, false);

        }
    }

    @Override
    public String getSectionTitle(int position) {
        // Index used for the letter: positions 0 to 2 give 1, position 5 gives 4.
        int pos = Math.max(position-1,1);
        // The name is passed through deDeterminer with ignoreList and punctuationPattern before
        // lettering.
        String artistName = StringUtil.deDeterminer(JsonLookup.getString("artists", adapterData.get(pos).toString(), Artist.Columns.NAME), ignoreList, StringUtil.punctuationPattern);

        // An empty result gives an empty section title instead of an index error.
        if(!artistName.isEmpty()){
            return artistName.substring(0, 1).toUpperCase();
        } else {
            return "";
        }
    }
}
