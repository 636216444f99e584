package com.galtario.iblib.tag;

import com.galtario.iblib.database.provider.ProviderHelper;
import com.galtario.iblib.util.LongUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Helper class for managing a tag selection
 */
public class TagSelection {
    HashSet<Object> selectedTracks = new HashSet<>();
    /**
     * Maps each tag ID to the option IDs chosen for it. hasSelection is true once any tag is set,
     * even with an empty option set.
     */
    HashMap<Object, HashSet<Object>> tags = new HashMap<>();
    boolean invert = false;
    boolean and = false;

    public boolean hasSelection() {
        return !tags.isEmpty();
    }

    /**
     * Stores the given set itself, not a copy, so later changes by the caller show through here.
     */
    public void setSelectedTracks(HashSet<Object> selectedTracks) {
        this.selectedTracks = selectedTracks;
    }

    /**
     * With tags chosen, the library's tracks that pass them (see generateFilteredList); otherwise
     * the tracks set with setSelectedTracks.
     */
    public HashSet<Object> getSelectedTracks() {
        if (!tags.isEmpty()) {
            return new HashSet<>(generateFilteredList(ProviderHelper.getTable("tracks").keySet().toArray()));
        }
        return selectedTracks;
    }

    /**
     * Returns the selection's own keys, so clearing it empties the selection.
     */
    public Set<Object> getTags() {
        return tags.keySet();
    }
    /**
     * Replaces any earlier options for the same tag. Duplicate option IDs collapse to one.
     */
    public void setTag(Long tagId, Object[] optionIds) {
        tags.put(tagId, new HashSet<>(Arrays.asList(optionIds)));
    }

    public boolean isInvert() {
        return invert;
    }

    public void setInvert(boolean invert) {
        this.invert = invert;
    }

    public boolean isAnd() {
        return and;
    }

    public void setAnd(boolean and) {
        this.and = and;
    }

    /**
     * Keeps the tracks that carry any chosen tag, or every chosen tag when and is set; invert keeps
     * the others instead.
     * @param trackIds the tracks to test
     * @return the tracks that pass, in the given order
     */
    public List<Object> generateFilteredList(Object[] trackIds) {
        // each tag's tracks as Longs, once, whatever type they were given in
        List<HashSet<Long>> tagTracks = new ArrayList<>();
        for (HashSet<Object> options : tags.values()) {
            HashSet<Long> ids = new HashSet<>();
            for (Object option : options) {
                ids.add(LongUtil.validateLong(option));
            }
            tagTracks.add(ids);
        }
        List<Object> result = new ArrayList<>();
        for (Object trackId : trackIds) {
            Long id = LongUtil.validateLong(trackId);
            int count = 0;
            for (HashSet<Long> ids : tagTracks) {
                if (ids.contains(id)) {
                    count++;
                }
            }
            if ((and ? count == tags.size() : count > 0) != invert) {
                result.add(trackId);
            }
        }
        return result;
    }

}
