/*
 * Builds a selectable, sorted list of tags from the provider's "tags" table and tracks which ones
 * the user has chosen. The constructor reads every tag once and wraps each named entry in a
 * TagHolder. It marks the holders whose IDs are already in the given TagSelection, then sorts the
 * display list. Each bound row's TagBox listener adds its holder to, or removes it from, the
 * shared selected list that callers read through getSelectedTags.
 */
package com.galtario.adapters;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.galtario.adapters.holders.SelectLibraryTagsViewHolder;
import com.galtario.adapters.holders.TagHolder;
import com.galtario.adapters.holders.TagHolderComparator;
import com.galtario.controls.TagBox;
import com.galtario.iblib.database.JsonTable;
import com.galtario.iblib.database.provider.ProviderHelper;
import com.galtario.iblib.tag.TagSelection;
import com.galtario.iblib.util.LongUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SelectLibraryTagsAdapter extends RecyclerView.Adapter<SelectLibraryTagsViewHolder> {
   TagSelection tagSelection;
   List<TagHolder> tagHolderList = new ArrayList<>();
   /**
    * Chosen holders are kept in the order they were found or selected. This list is separate from
    * tagHolderList and is not sorted.
    */
   List<TagHolder> selectedTagHolders = new ArrayList<>();

   public SelectLibraryTagsAdapter(TagSelection tagSelection) {
      this.tagSelection = tagSelection;
      JsonTable jsonTagsTable = ProviderHelper.getTable("tags");

      for (Map.Entry<String, Object> entry : jsonTagsTable.entrySet()) {
         JsonTable tag = (JsonTable) jsonTagsTable.get(entry.getKey());
         if (tag == null) continue;

         Boolean archived = (Boolean) tag.get("archived");
         // A tag with no "archived" value counts as not archived.
         if (archived == null) {
            archived = false;
         }

         String tagName = (String) tag.get("name");
         // Tags with a null or empty name are left out of both lists.
         if (tagName == null || tagName.isEmpty()) continue;

         Object[] trackIds = (Object[]) tag.get("tracks");
            long tagId = LongUtil.validateLong(entry.getKey());
            TagHolder tagHolder = new TagHolder(tagId, archived, tagName, trackIds);
         // Tags already in the selection start checked and go into the selected list at once, so
         // getSelectedTags is correct before any row is touched.
         if (tagSelection.getTags().contains(tagId)) {
            tagHolder.setSelected(true);
            selectedTagHolders.add(tagHolder);
         }

         tagHolderList.add(tagHolder);
      }

      tagHolderList.sort(new TagHolderComparator());
   }

   /**
    * Returns the live list, which the row listeners keep changing as boxes are toggled.
    */
   public List<TagHolder> getSelectedTags() {
      return selectedTagHolders;
   }

   @NonNull
   @Override
   public SelectLibraryTagsViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
      TagBox tagBox = new TagBox(parent.getContext());

      return new SelectLibraryTagsViewHolder(tagBox);
   }

   @Override
   public void onBindViewHolder(@NonNull SelectLibraryTagsViewHolder holder, int position) {
      TagHolder item = tagHolderList.get(position);
      holder.setTagBox(item, new TagBox.TagBoxListener() {
         @Override
         public void onTagSelected(Object[] selectedId) {
            // This guard stops a holder from being added twice when a rebound box reports
            // selection again.
            if (!selectedTagHolders.contains(item)) {
               selectedTagHolders.add(item);
            }
         }

         @Override
         public void onTagUnSelected(Object[] unSelectedId) {
            selectedTagHolders.remove(item);
         }
      });
   }

   @Override
   public int getItemCount() {
      return tagHolderList.size();
   }
}
