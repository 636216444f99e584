/*
 * Builds a checklist of every tag for a set of tracks and records which tags the user adds or
 * removes. The constructor picks the tracks (the explicit selection, else all tracks of the
 * container), scans the "tags" table, counts how many of those tracks each tag holds, and marks a
 * tag selected if it holds any and indeterminate if it holds some but not all. The row at position
 * 0 is bound as a create-tag row, and clicks on the other rows edit selectedTags and clear their
 * indeterminate state. Afterwards callers compare selectedTags with the savedSelectedTags snapshot
 * through getNewlyChecked and getNewlyUnchecked.
 */
package com.galtario.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.recyclerview.widget.RecyclerView;

import com.galtario.ActionListener;
import com.galtario.R;
import com.galtario.adapters.holders.TagHolder;
import com.galtario.adapters.holders.TagHolderComparator;
import com.galtario.adapters.holders.TagViewHolder;
import com.galtario.iblib.Application;
import com.galtario.iblib.database.JsonTable;
import com.galtario.iblib.database.provider.JsonQuery;
import com.galtario.iblib.database.provider.ProviderHelper;
import com.galtario.iblib.debug.DebugLogLevel;
import com.galtario.iblib.types.ContainerData;
import com.galtario.iblib.types.ContainerType;
import com.galtario.iblib.types.SortType;
import com.galtario.iblib.util.LongUtil;
import com.galtario.types.OptionType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EditTagAdapter extends RecyclerView.Adapter {

    public static final String TAG = "EditTagAdapter";
    ContainerData containerData;
    ActionListener actionListener;
    /**
     * The placeholder holder plus one holder per non-null tag row, sorted once in the constructor;
     * an index in this list is the adapter position.
     */
    private final List<TagHolder> tags = new ArrayList<>();
    /**
     * Ids currently checked; every add is guarded by contains, so an id appears at most once.
     */
    private final List<Long> selectedTags = new ArrayList<>();
    /**
     * Copy of selectedTags taken at the end of the constructor, the baseline both diff methods
     * compare against.
     */
    private final List<Long> savedSelectedTags;
    /**
     * Track ids the edit applies to; its length is the "every track" count that isIndeterminate
     * compares against.
     */
    private final Object[] tracks;
    /**
     * Per tag id, the number of matches found between that tag's track list and tracks; it is
     * filled only in the constructor.
     */
    private final HashMap<Long, Integer> tagCounts = new HashMap<>();
    /**
     * Tags that held only part of the tracks at the start; an id leaves on the first click on its
     * row or checkbox and is never added back.
     */
    private final List<Long> indeterminateTags = new ArrayList<>();
    View view;

    public EditTagAdapter(ActionListener actionListener, ContainerData containerData) {
        this.containerData = containerData;
        this.actionListener = actionListener;
        // Placeholder holder standing for the create-new-tag row.
        tags.add(new TagHolder());

        JsonTable tagTable = ProviderHelper.getTable("tags");

        // use the explicitly selected tracks if there are any
        if (!containerData.getSelectedTrackIds().isEmpty()) {
            tracks = containerData.getSelectedTrackIds().toArray(new Long[0]);
        }
        // otherwise use all tracks of the container
        else {
            tracks = JsonQuery.getTracks(this.containerData, null, true, true, false);
        }

        for (Map.Entry<String, Object> entry : tagTable.entrySet()) {
            JsonTable t = (JsonTable) tagTable.get(entry.getKey());
            if (t != null) {
                // A missing "archived" value is treated as false.
                Boolean a = (Boolean)t.get("archived");
                if (a == null){
                    a = false;
                }
                String n = (String) t.get("name");
                Object[] t1 = (Object[]) t.get("tracks");
                TagHolder holder = new TagHolder(LongUtil.validateLong(entry.getKey()), a,n, tracks);
                if (t1 != null) {
                    Object[] tt = tracks;
                    boolean trackFound = false;
                    // Compares each track against each track of the tag, so the work grows with
                    // tracks times tag tracks.
                    for (Object trackId : tt) {
                        for (Object tagTrackId : t1) {
                            if (LongUtil.validateLong(tagTrackId).equals(LongUtil.validateLong(trackId))) {
                                if (!selectedTags.contains(holder.id)) {
                                    selectedTags.add(holder.id);
                                }

                                // The first match stores 1 and each later match adds one.
                                if (tagCounts.containsKey(holder.id)) {
                                    Integer tagCount = tagCounts.get(holder.id);
                                    if (tagCount != null) {
                                        tagCounts.put(holder.id, tagCount + 1);
                                    }
                                } else {
                                    tagCounts.put(holder.id, 1);
                                }
                                // With a single track one match is enough, so both loops stop and
                                // the count stays at 1, equal to tracks.length, so the tag shows
                                // fully checked.
                                if (tracks.length == 1) {
                                    trackFound = true;
                                    break;
                                }
                            }
                        }
                        if (trackFound && tracks.length == 1) {
                            break;
                        }
                    }
                }

                tags.add(holder);
            }
        }
        tags.sort(new TagHolderComparator());
        // Example: with 3 tracks, a tag on 2 of them has count 2, not 3, so it is indeterminate; a
        // tag on all 3 has count 3 and is plainly checked.
        for (int i = 0; i < selectedTags.size(); i++) {
            if (isIndeterminate(selectedTags.get(i))) {
                indeterminateTags.add(selectedTags.get(i));
            }
        }
        // Must run after selectedTags is filled so the snapshot holds the starting selection.
        savedSelectedTags = new ArrayList<>(selectedTags);
    }

    /**
     * Returns the field itself, so the caller sees later click edits.
     */
    public List<TagHolder> getTags() {
        return tags;
    }

    public List<Long> getSelectedTags() {
        return selectedTags;
    }

    public List<Long> getSavedSelectedTags() {
        return savedSelectedTags;
    }

    public Object[] getTracks() {
        return tracks;
    }

    // create new views
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        view = LayoutInflater.from(parent.getContext()).inflate(R.layout.tag_item_view, parent, false);
        return new TagViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        TagViewHolder tagHolder = (TagViewHolder) holder;
        tagHolder.tagCheckbox.setText(tags.get(position).name);
        tagHolder.tagText.setText(tags.get(position).name);
        // Only position 0 is flagged as the create-new-tag row.
        tagHolder.setIsCreateNewTag(position == 0);

        Long tagId = tags.get(position).id;
        tagHolder.tagCheckbox.setLongClickable(true);
        tagHolder.tagCheckbox.setOnLongClickListener(v -> {
            Application.log().addUI(TAG, "Tag checkbox ", DebugLogLevel.INFO);
            OptionType[] optionTypes = {OptionType.DELETE_TAG};
            // A long press offers deleting this tag through a ContainerData that carries the tag
            // id.
            actionListener.showMoreOptions(optionTypes, new ContainerData(SortType.TAGS_ASC, ContainerType.TAGS, null, tagId, null, null));
            return true;
        });

        tagHolder.tagCheckbox.setOnClickListener(v -> {
            // Any click resolves the partial state, so from then on the row follows selectedTags
            // alone.
            indeterminateTags.remove(tagId);
            CheckBox box = (CheckBox) v;

            // Checked adds the id if absent; unchecked removes it.
            if (box.isChecked() && !selectedTags.contains(tagId)) {
                Application.log().addUI(TAG, "Selected Tag (checkbox): " + tagId, DebugLogLevel.INFO);

                if (!selectedTags.contains(tagId)) {
                    selectedTags.add(tagId);
                }

            } else if (!box.isChecked()){
                Application.log().addUI(TAG, "Deselected Tag (checkbox): " + tagId, DebugLogLevel.INFO);
                selectedTags.remove(tagId);
            }
        });

        // this sets up new tag
        if (position == 0) {
            // starts tag creation when clicking this row
            tagHolder.tagLayout.setOnClickListener(v -> {
                Application.log().addUI(TAG, "Add Tag", DebugLogLevel.INFO);
                actionListener.createTag();
            });
        } else {
            // shows the current selection state of the tag
            if (indeterminateTags.contains(tagId)) {
                // State -1 is used here for tags still in indeterminateTags.
                tagHolder.tagCheckbox.setState(-1);
            } else {
                tagHolder.tagCheckbox.setChecked(selectedTags.contains(tagId));
            }
            // this checks and selects tags when clicking the entire layout
            tagHolder.tagLayout.setOnClickListener(v -> {
                indeterminateTags.remove(tagId);
                Application.log().addUI(TAG, "Toggle Tag", DebugLogLevel.INFO);
                ((CheckBox) v.findViewById(R.id.tag_view_checkbox)).setChecked(!((CheckBox) v.findViewById(R.id.tag_view_checkbox)).isChecked());
                if (((CheckBox) v.findViewById(R.id.tag_view_checkbox)).isChecked() && !selectedTags.contains(tagId)) {
                    Application.log().addUI(TAG, "Selected Tag (text): " + tagId, DebugLogLevel.INFO);

                    if (!selectedTags.contains(tagId)) {
                        selectedTags.add(tagId);
                    }

                } else if (!((CheckBox) v.findViewById(R.id.tag_view_checkbox)).isChecked()){
                    Application.log().addUI(TAG, "Deselected Tag (text): " + tagId, DebugLogLevel.INFO);
                    selectedTags.remove(tagId);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return tags.size();
    }

    private boolean isIndeterminate(Long t) {
        // tagCounts never changes after construction, so this reports the starting state even
        // after clicks, which getNewlyChecked relies on.
        return (tagCounts.containsKey(t) && tagCounts.get(t) != null && tagCounts.get(t) != tracks.length);
    }

    public List<Long> getNewlyChecked() {
        // Reports selected tags that were not selected at the start. It also reports selected
        // tags that started indeterminate and are no longer indeterminate.
        List<Long> tracks = new ArrayList<>();
        for (int i = 0; i < selectedTags.size(); i++) {
            Long l = selectedTags.get(i);
            // Example: a tag on 2 of 3 tracks is clicked to checked; it is in savedSelectedTags,
            // but isIndeterminate is still true and it has left indeterminateTags, so it is
            // reported.
            if (!savedSelectedTags.contains(l) || (isIndeterminate(l) && !indeterminateTags.contains(l))){
                tracks.add(l);
            }
        }
        return tracks;
    }

    public List<Long> getNewlyUnchecked() {
        List<Long> tracks = new ArrayList<>();
        for (int i = 0; i < tags.size(); i++) {
            Long l = tags.get(i).id;
            // Walks every tag and reports those selected at the start but not now, including
            // partial tags the user unchecked.
            if (!selectedTags.contains(l) && savedSelectedTags.contains(l)) {
                tracks.add(l);
            }
        }
        return tracks;
    }

    @Override
    public long getItemId(int position) {
        // The item id is simply the adapter position.
        return position;
    }
}
