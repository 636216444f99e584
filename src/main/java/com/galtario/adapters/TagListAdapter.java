/*
 * Binds tag rows in a library list on top of LibraryListAdapter. It fills each container row with
 * the tag's name and selection state, and derives section titles from tag names.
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
import com.galtario.iblib.tag.TagSelection;
import com.galtario.iblib.types.ContainerData;
import com.galtario.iblib.util.LongUtil;
import com.galtario.iblib.util.StringUtil;

import java.util.List;

public class TagListAdapter extends LibraryListAdapter {

   public static final String TAG = "TagListAdapter";

   public TagListAdapter(Context context, List<Object> adapterData, TagSelection tagSelection, ContainerData containerData, ContainerListAdapter.ContainerListAdapterListener containerListAdapterListener, LibraryListListener libraryListListener) {
      super(context, adapterData, tagSelection, containerData, false, true, containerListAdapterListener, libraryListListener);
   }

   @Override
   public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, Object itemId, int position) {
      super.onBindViewHolder(holder, itemId, position);

      String title = null;
      String subtitle = null;
      // Only container rows are filled here, and other holders keep what the superclass bound.
      if (holder instanceof ContainerListViewHolder) {
         ContainerListViewHolder containerListViewHolder = (ContainerListViewHolder) holder;

         Long id = LongUtil.validateLong(itemId);

         // The add-music ID is a prompt row with a fixed title and a learn-more subtitle, not a
         // tag.
         if (id.longValue() == JsonQuery.ADD_MUSIC_ID) {
            subtitle = Application.getContext().getResources().getString(R.string.ib_learn_more);
            title = Application.getContext().getResources().getString(R.string.ib_add_music);

         } else {
            title = JsonLookup.getTagName(id);
         }
         // Each row gets its own container data, promoted with the tag's ID, before loading.
         containerListViewHolder.containerData = containerData.promote(id);

         containerListViewHolder.load(title, subtitle, tagSelection);

         // A row is checked when selectedIds has a non-null entry at its position. A null or
         // too-short array leaves it unchecked.
         boolean isChecked = selectedIds != null && position < selectedIds.length && selectedIds[position] != null;
         containerListViewHolder.updateMultiSelect(isChecked, false);
      }
   }

   @Override
   public String getSectionTitle(int position) {

      // Reads the item one before the given position, but never below index 1. Positions 0, 1 and
      // 2 all read index 1, and position 5 reads index 4.
      position = Math.max(position - 1, 1);

      Long id = LongUtil.validateLong(adapterData.get(position));

      String title = "";
      String tagName = JsonLookup.getTagName(id);

      // The title is the upper-cased first character of the name after deDeterminer with
      // ignoreList. A null name or an empty result gives an empty title.
      if (tagName != null) {
         tagName = StringUtil.deDeterminer(tagName, ignoreList, StringUtil.punctuationPattern);
         if (!tagName.isEmpty()) {
            title = tagName.substring(0, 1).toUpperCase();
         }
      }

      return title;
   }
}
